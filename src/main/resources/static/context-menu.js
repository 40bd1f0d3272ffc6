/* Right-click menus, drawn in #diggo-context-menu (layout partial _context_menu_host).
 * Built in:
 *   [data-cm="playlist"]        open, rename, export, delete          (sidebar <li>)
 *   [data-cm="playlist-folder"] new playlist, new folder, rename, delete
 *   [data-cm="fs-folder"]       open, reveal in the file manager (data-cm-folder)
 *   [data-cm-folder]            reveal that folder in the file manager
 * The node id is read from data-playlist-id (else data-id); its name from the link text.
 * Other scripts add menus with DiggoContextMenu.register(selector, el => items) and can open
 * one with DiggoContextMenu.open(x, y, items); an item is {label, icon, danger, href | run}. */
(function () {
  'use strict';
  var providers = [];

  function t(key, fallback) {
    return (window.DiggoI18n && window.DiggoI18n[key]) || fallback;
  }
  function host() { return document.getElementById('diggo-context-menu'); }

  function close() {
    var m = host();
    if (!m || m.hidden) return;
    m.hidden = true;
    m.setAttribute('aria-hidden', 'true');
    m.innerHTML = '';
  }

  function open(x, y, items) {
    var m = host();
    if (!m || !items || !items.length) return false;
    m.innerHTML = '';
    items.forEach(function (item) {
      if (item === '-') {
        var sep = document.createElement('div');
        sep.className = 'diggo-cm-sep';
        sep.setAttribute('role', 'separator');
        m.appendChild(sep);
        return;
      }
      var el = document.createElement(item.href ? 'a' : 'button');
      el.className = 'diggo-cm-item' + (item.danger ? ' is-danger' : '');
      el.setAttribute('role', 'menuitem');
      if (item.href) el.href = item.href; else el.type = 'button';
      if (item.icon) {
        var i = document.createElement('i');
        i.className = 'fa-solid ' + item.icon;
        i.setAttribute('aria-hidden', 'true');
        el.appendChild(i);
      }
      el.appendChild(document.createTextNode(item.label));
      el.addEventListener('click', function (e) {
        if (item.run) { e.preventDefault(); close(); item.run(); } else { close(); }
      });
      m.appendChild(el);
    });
    m.hidden = false;
    m.setAttribute('aria-hidden', 'false');
    m.style.left = '0px';
    m.style.top = '0px';
    var w = m.offsetWidth;
    var h = m.offsetHeight;
    m.style.left = Math.max(4, Math.min(x, window.innerWidth - w - 4)) + 'px';
    m.style.top = Math.max(4, Math.min(y, window.innerHeight - h - 4)) + 'px';
    var first = m.querySelector('.diggo-cm-item');
    if (first) first.focus();
    return true;
  }

  function askName(message, value) {
    return new Promise(function (resolve) {
      var dlg = document.createElement('dialog');
      dlg.className = 'diggo-confirm-dialog';
      var f = document.createElement('form');
      f.method = 'dialog';
      var label = document.createElement('label');
      label.className = 'diggo-confirm-body';
      label.textContent = message;
      var input = document.createElement('input');
      input.type = 'text';
      input.className = 'field-input';
      input.value = value || '';
      input.required = true;
      label.appendChild(input);
      var actions = document.createElement('div');
      actions.className = 'diggo-confirm-actions';
      var cancel = document.createElement('button');
      cancel.type = 'button';
      cancel.className = 'btn-secondary';
      cancel.textContent = t('js.confirm.cancel', 'Cancel');
      var ok = document.createElement('button');
      ok.type = 'submit';
      ok.className = 'btn-primary';
      ok.textContent = t('js.confirm.ok', 'OK');
      actions.appendChild(cancel);
      actions.appendChild(ok);
      f.appendChild(label);
      f.appendChild(actions);
      dlg.appendChild(f);
      var result = null;
      cancel.addEventListener('click', function () { dlg.close(); });
      f.addEventListener('submit', function () { result = input.value.trim() || null; });
      dlg.addEventListener('close', function () { dlg.remove(); resolve(result); });
      document.body.appendChild(dlg);
      dlg.showModal();
      input.select();
    });
  }

  // Posts a form and follows the server's redirect to the changed node.
  function post(url, fields) {
    var body = new URLSearchParams();
    Object.keys(fields).forEach(function (k) { if (fields[k] != null) body.set(k, fields[k]); });
    return fetch(url, { method: 'POST', body: body }).then(function (r) {
      if (!r.ok) return r.text().then(function (msg) { if (window.DiggoAlert) window.DiggoAlert.show(msg); });
      window.location.href = r.redirected ? r.url : window.location.href;
    }).catch(function (err) { if (window.DiggoAlert) window.DiggoAlert.show(String(err)); });
  }

  function nodeInfo(el) {
    var link = el.querySelector('a.playlist-link, a[href]');
    var nameEl = el.querySelector('.playlist-name') || link;
    return {
      id: el.getAttribute('data-playlist-id') || el.getAttribute('data-id'),
      name: nameEl ? nameEl.textContent.trim() : '',
      href: link ? link.getAttribute('href') : null,
      folder: el.getAttribute('data-cm-folder')
    };
  }

  function revealItem(path) {
    return { label: t('js.cm.reveal', 'Show in file manager'), icon: 'fa-folder-open',
      run: function () { if (window.DiggoOpenFolder) window.DiggoOpenFolder(path); } };
  }

  function builtin(el) {
    var kind = el.getAttribute('data-cm');
    var n = nodeInfo(el);
    var items = [];
    if (kind === 'playlist' && n.id) {
      if (n.href) items.push({ label: t('js.cm.open', 'Open'), icon: 'fa-list', href: n.href });
      items.push({ label: t('js.cm.rename', 'Rename…'), icon: 'fa-pen', run: function () {
        askName(t('js.cm.rename_prompt', 'New name'), n.name).then(function (name) {
          if (name) post('/playlists/' + encodeURIComponent(n.id) + '/rename', { name: name });
        });
      } });
      items.push({ label: t('js.cm.export', 'Export…'), icon: 'fa-file-export',
        href: '/playlists/' + encodeURIComponent(n.id) + '/export' });
      items.push('-');
      items.push({ label: t('js.cm.delete', 'Delete'), icon: 'fa-trash', danger: true, run: function () {
        if (typeof window.confirmDeletePlaylist === 'function') window.confirmDeletePlaylist(n.id, n.name);
      } });
    } else if (kind === 'playlist-folder' && n.id) {
      items.push({ label: t('js.cm.new_playlist', 'New playlist…'), icon: 'fa-plus', run: function () {
        askName(t('js.cm.new_playlist_prompt', 'Playlist name'), '').then(function (name) {
          if (name) post('/playlists', { name: name, parentId: n.id });
        });
      } });
      items.push({ label: t('js.cm.new_folder', 'New folder…'), icon: 'fa-folder-plus', run: function () {
        askName(t('js.cm.new_folder_prompt', 'Folder name'), '').then(function (name) {
          if (name) post('/playlists/folders', { name: name, parentId: n.id });
        });
      } });
      items.push({ label: t('js.cm.rename', 'Rename…'), icon: 'fa-pen', run: function () {
        askName(t('js.cm.rename_prompt', 'New name'), n.name).then(function (name) {
          if (name) post('/playlists/' + encodeURIComponent(n.id) + '/rename', { name: name });
        });
      } });
      items.push('-');
      items.push({ label: t('js.cm.delete', 'Delete'), icon: 'fa-trash', danger: true, run: function () {
        if (typeof window.confirmDeletePlaylist === 'function') window.confirmDeletePlaylist(n.id, n.name);
      } });
    } else if (kind === 'fs-folder') {
      if (n.href) items.push({ label: t('js.cm.open', 'Open'), icon: 'fa-list', href: n.href });
      if (n.folder) items.push(revealItem(n.folder));
    } else if (el.hasAttribute('data-cm-folder')) {
      items.push(revealItem(el.getAttribute('data-cm-folder')));
    }
    return items;
  }

  window.DiggoContextMenu = {
    open: open,
    close: close,
    register: function (selector, build) { providers.push({ selector: selector, build: build }); }
  };

  document.addEventListener('contextmenu', function (e) {
    if (!e.target.closest) return;
    for (var i = providers.length - 1; i >= 0; i--) {
      var hit = e.target.closest(providers[i].selector);
      if (hit) {
        var items = providers[i].build(hit, e);
        if (items && items.length && open(e.clientX, e.clientY, items)) { e.preventDefault(); return; }
      }
    }
    var el = e.target.closest('[data-cm], [data-cm-folder]');
    if (!el) { close(); return; }
    if (open(e.clientX, e.clientY, builtin(el))) e.preventDefault();
  });

  document.addEventListener('click', function (e) {
    var m = host();
    if (m && !m.hidden && !m.contains(e.target)) close();
  });
  document.addEventListener('keydown', function (e) {
    var m = host();
    if (!m || m.hidden) return;
    if (e.key === 'Escape') { close(); return; }
    if (e.key === 'ArrowDown' || e.key === 'ArrowUp') {
      e.preventDefault();
      var items = Array.prototype.slice.call(m.querySelectorAll('.diggo-cm-item'));
      var idx = items.indexOf(document.activeElement);
      var next = items[(idx + (e.key === 'ArrowDown' ? 1 : -1) + items.length) % items.length];
      if (next) next.focus();
    }
  });
  window.addEventListener('scroll', close, true);
  window.addEventListener('resize', close);
  document.addEventListener('htmx:beforeSwap', close);
})();
