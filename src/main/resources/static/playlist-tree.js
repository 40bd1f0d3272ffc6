// Playlist tree of the tracks page (#playlist-tree): opening folders (their children load through
// the toggle's own hx-get), creating playlists and folders (#playlist-create-dialog, POST
// /playlists or /playlists/folders with name + parentId), renaming (POST /playlists/{id}/rename),
// moving (.playlist-move-to → #playlist-move-dialog, POST /playlists/{id}/move with parentId)
// and reordering by drag and drop (POST /playlists/{id}/move with parentId + beforeId). Each
// write answers with a redirect to the node's tracks page, which is then shown. A right-click
// on the tree offers these actions, and a playlist's export preview, when no other menu took the
// event.
(function () {
  'use strict';
  if (window.DiggoPlaylistTree) return;

  var TYPE = 'application/x-diggo-playlist';

  function t(key, fallback) { return (window.DiggoI18n && window.DiggoI18n[key]) || fallback; }
  function tree() { return document.getElementById('playlist-tree'); }

  // ---- node helpers ----

  function nodeId(li) {
    if (!li) return null;
    if (li.classList.contains('playlist-folder')) {
      var toggle = li.querySelector(':scope > .folder-toggle');
      var m = toggle && /\/playlists\/([^/]+)\/children/.exec(toggle.getAttribute('hx-get') || '');
      return m ? decodeURIComponent(m[1]) : null;
    }
    var link = li.querySelector(':scope > a.playlist-link');
    if (!link) return null;
    try { return new URL(link.href, window.location.origin).searchParams.get('playlist'); } catch (e) { return null; }
  }

  function nodeName(li) {
    var el = li.querySelector(':scope > .folder-toggle, :scope > a.playlist-link');
    if (!el) return '';
    var clone = el.cloneNode(true);
    clone.querySelectorAll('.track-count, .folder-arrow').forEach(function (n) { n.remove(); });
    return clone.textContent.trim();
  }

  function parentFolder(li) {
    var ul = li.parentElement;
    var folder = ul && ul.closest('li.playlist-folder');
    return folder && tree().contains(folder) ? folder : null;
  }

  function isUserNode(li) {
    return li && !li.classList.contains('playlist-all') && !li.closest('.catalog-tree') && !!nodeId(li);
  }

  function post(url, data) {
    var body = new URLSearchParams();
    Object.keys(data).forEach(function (k) { if (data[k] !== null && data[k] !== undefined) body.set(k, data[k]); });
    return fetch(url, { method: 'POST', headers: { 'Content-Type': 'application/x-www-form-urlencoded' }, body: body.toString() })
      .then(function (r) {
        if (!r.ok) return r.text().then(function (msg) { throw new Error(msg || String(r.status)); });
        return r;
      });
  }

  function fail(err) {
    if (window.DiggoAlert) window.DiggoAlert.show((err && err.message) || t('error.generic', 'Something went wrong.'));
  }

  function go(response) {
    window.location.href = response && response.redirected ? response.url : window.location.href;
  }

  // ---- folders ----

  // A folder of a folder library (FilesystemSidebarIds: filesystem:scan:… and filesystem:dir:…)
  // holds tracks: a click that opens it lists them (/tracks?folder=…).
  var BROWSE_FOLDER = /^filesystem:(scan|dir):/;

  document.addEventListener('click', function (e) {
    var toggle = e.target.closest && e.target.closest('#playlist-tree .folder-toggle[hx-get^="/playlists/"]');
    if (!toggle || typeof window.toggleFolder !== 'function') return;
    window.toggleFolder(toggle);
    var id = nodeId(toggle.closest('li.playlist-folder'));
    if (e.isTrusted && toggle.classList.contains('open') && BROWSE_FOLDER.test(id || '')) {
      window.location.href = '/tracks?folder=' + encodeURIComponent(id);
    }
  });

  // The tree's data-expanded folders (the selection's path) are opened as htmx loads their
  // toggles; the selected folder is marked active. A toggle is opened once, so a folder closed by
  // hand stays closed.
  function restoreExpanded(scope) {
    var root = tree();
    if (!root || !scope.querySelectorAll) return;
    var ids = (root.getAttribute('data-expanded') || '').split(' ');
    var folder = new URLSearchParams(window.location.search).get('folder');
    scope.querySelectorAll('#playlist-tree .folder-toggle[hx-get^="/playlists/"]:not([data-restored])').forEach(function (toggle) {
      toggle.setAttribute('data-restored', '');
      var li = toggle.closest('li.playlist-folder');
      var id = nodeId(li);
      if (id && id === folder) li.classList.add('active');
      if (id && ids.indexOf(id) >= 0 && !toggle.classList.contains('open')) window.htmx.trigger(toggle, 'click');
    });
  }
  document.addEventListener('htmx:load', function (e) {
    setTimeout(function () { restoreExpanded(e.target); }, 0);
  });

  // ---- create / rename ----

  function askName(opts) {
    var d = document.getElementById('playlist-create-dialog');
    if (!d) {
      var v = window.prompt(opts.title || '', opts.value || '');
      return Promise.resolve(v && v.trim() ? v.trim() : null);
    }
    return new Promise(function (resolve) {
      var title = d.querySelector('[data-create-title]');
      var intent = d.querySelector('[data-create-intent]');
      var input = d.querySelector('[data-create-name]');
      var confirm = d.querySelector('[data-create-confirm]');
      if (title) title.textContent = opts.title || '';
      if (intent) intent.textContent = opts.intent || '';
      input.value = opts.value || '';
      var settled = false;
      function finish(value) {
        if (settled) return;
        settled = true;
        confirm.removeEventListener('click', onConfirm);
        input.removeEventListener('keydown', onKey);
        d.removeEventListener('close', onClose);
        if (d.open) d.close();
        resolve(value);
      }
      function onConfirm() { var v = input.value.trim(); if (v) finish(v); else input.focus(); }
      function onKey(ev) { if (ev.key === 'Enter') { ev.preventDefault(); onConfirm(); } }
      function onClose() { finish(null); }
      confirm.addEventListener('click', onConfirm);
      input.addEventListener('keydown', onKey);
      d.addEventListener('close', onClose);
      d.showModal();
      input.focus();
      input.select();
    });
  }

  function create(kind, parentId, parentName) {
    var d = document.getElementById('playlist-create-dialog');
    var folder = kind === 'folder';
    var title = d ? d.getAttribute(folder ? 'data-title-folder' : 'data-title-playlist') : '';
    var intentTpl = d ? d.getAttribute(parentId
      ? (folder ? 'data-create-intent-folder' : 'data-create-intent-playlist')
      : (folder ? 'data-create-intent-root-folder' : 'data-create-intent-root-playlist')) : '';
    return askName({ title: title, intent: (intentTpl || '').replace('{0}', parentName || '') }).then(function (name) {
      if (!name) return;
      return post(folder ? '/playlists/folders' : '/playlists', { name: name, parentId: parentId || '' }).then(go);
    }).catch(fail);
  }

  function rename(li) {
    var id = nodeId(li);
    if (!id) return;
    return askName({ title: nodeName(li), value: nodeName(li) }).then(function (name) {
      if (!name || name === nodeName(li)) return;
      return post('/playlists/' + encodeURIComponent(id) + '/rename', { name: name }).then(go);
    }).catch(fail);
  }

  // ---- move ----

  function folderTargets(excludeId) {
    var out = [];
    var root = tree();
    if (!root) return out;
    root.querySelectorAll('li.playlist-folder').forEach(function (li) {
      if (li.closest('.catalog-tree')) return;
      var id = nodeId(li);
      if (!id || id === excludeId) return;
      // A folder cannot move into itself or its own children.
      var anc = li;
      while (anc) { if (nodeId(anc) === excludeId) return; anc = parentFolder(anc); }
      var path = [];
      var p = li;
      while (p) { path.unshift(nodeName(p)); p = parentFolder(p); }
      out.push({ id: id, label: path.join(' / ') });
    });
    return out;
  }

  function openMove(id, name) {
    var d = document.getElementById('playlist-move-dialog');
    if (!d || !id) return;
    var heading = d.querySelector('h2');
    var tpl = d.getAttribute('data-title-template');
    if (heading && tpl) heading.textContent = tpl.replace('{0}', name || '');
    var host = d.querySelector('[data-move-targets]');
    host.innerHTML = '';
    var targets = [{ id: '', label: d.getAttribute('data-root-label') || '/' }].concat(folderTargets(id));
    targets.forEach(function (target) {
      var b = document.createElement('button');
      b.type = 'button';
      b.className = 'playlist-move-target';
      b.innerHTML = '<i class="fa-solid fa-folder" aria-hidden="true"></i> ';
      b.appendChild(document.createTextNode(target.label));
      b.addEventListener('click', function () {
        d.close();
        post('/playlists/' + encodeURIComponent(id) + '/move', { parentId: target.id }).then(go).catch(fail);
      });
      host.appendChild(b);
    });
    d.showModal();
  }

  document.addEventListener('click', function (e) {
    var btn = e.target.closest && e.target.closest('.playlist-move-to[data-move-id]');
    if (!btn) return;
    e.preventDefault();
    openMove(btn.getAttribute('data-move-id'), btn.getAttribute('data-move-name'));
  });

  // ---- drag to reorder / move ----

  document.addEventListener('mouseover', function (e) {
    var li = e.target.closest && e.target.closest('#playlist-tree li.playlist-node, #playlist-tree li.playlist-folder');
    if (li && isUserNode(li) && !li.hasAttribute('draggable')) li.setAttribute('draggable', 'true');
  });

  var dragged = null;

  document.addEventListener('dragstart', function (e) {
    var li = e.target.closest && e.target.closest('#playlist-tree li[draggable="true"]');
    if (!li || !isUserNode(li)) return;
    e.stopPropagation();
    dragged = li;
    e.dataTransfer.setData(TYPE, nodeId(li));
    e.dataTransfer.effectAllowed = 'move';
    li.classList.add('is-dragging');
  });

  function clearMarks() {
    document.querySelectorAll('#playlist-tree .drop-before, #playlist-tree .drop-into').forEach(function (el) {
      el.classList.remove('drop-before', 'drop-into');
    });
  }

  function dropSpot(e) {
    var li = e.target.closest && e.target.closest('#playlist-tree li.playlist-node, #playlist-tree li.playlist-folder');
    if (!li || !isUserNode(li) || li === dragged || (dragged && dragged.contains(li))) return null;
    var into = li.classList.contains('playlist-folder') && e.target.closest('.folder-toggle') &&
      e.offsetY > (e.target.closest('.folder-toggle').offsetHeight / 3);
    return { li: li, into: !!into };
  }

  document.addEventListener('dragover', function (e) {
    if (!dragged || e.dataTransfer.types.indexOf(TYPE) < 0) return;
    var spot = dropSpot(e);
    clearMarks();
    if (!spot) return;
    e.preventDefault();
    spot.li.classList.add(spot.into ? 'drop-into' : 'drop-before');
  });

  document.addEventListener('drop', function (e) {
    if (!dragged || e.dataTransfer.types.indexOf(TYPE) < 0) return;
    var spot = dropSpot(e);
    clearMarks();
    if (!spot) return;
    e.preventDefault();
    var id = e.dataTransfer.getData(TYPE);
    var data;
    if (spot.into) {
      data = { parentId: nodeId(spot.li) };
    } else {
      var parent = parentFolder(spot.li);
      data = { parentId: parent ? nodeId(parent) : '', beforeId: nodeId(spot.li) };
    }
    var ul = spot.li.parentElement;
    if (!spot.into && ul) ul.insertBefore(dragged, spot.li);
    post('/playlists/' + encodeURIComponent(id) + '/move', data)
      .then(function () { if (spot.into) window.location.reload(); })
      .catch(function (err) { fail(err); window.location.reload(); });
  });

  document.addEventListener('dragend', function () {
    if (dragged) dragged.classList.remove('is-dragging');
    dragged = null;
    clearMarks();
  });

  // ---- tree menu ----

  // The export preview opens in the tracks page's #export-dialog (shown once the swap settles).
  function exportPreview(id) {
    htmx.ajax('GET', '/playlists/' + encodeURIComponent(id) + '/export/preview',
      { target: '#export-dialog-body', swap: 'innerHTML', select: 'unset' });
  }

  function closeMenu() {
    var m = document.getElementById('playlist-tree-menu');
    if (m) m.remove();
  }

  function menuItem(menu, label, fn) {
    var b = document.createElement('button');
    b.type = 'button';
    b.className = 'diggo-cm-item';
    b.setAttribute('role', 'menuitem');
    b.textContent = label;
    b.addEventListener('click', function () { closeMenu(); fn(); });
    menu.appendChild(b);
  }

  document.addEventListener('contextmenu', function (e) {
    var root = tree();
    if (!root || !root.contains(e.target) || e.defaultPrevented) return;
    var li = e.target.closest('li.playlist-node, li.playlist-folder');
    if (li && !isUserNode(li)) li = null;
    if (e.target.closest('.catalog-tree')) return;
    e.preventDefault();
    closeMenu();
    var menu = document.createElement('div');
    menu.id = 'playlist-tree-menu';
    menu.className = 'diggo-cm';
    menu.setAttribute('role', 'menu');
    menu.style.position = 'fixed';
    menu.style.left = e.clientX + 'px';
    menu.style.top = e.clientY + 'px';
    menu.style.zIndex = '1000';
    var folder = li && li.classList.contains('playlist-folder') ? li : null;
    var parent = folder || (li ? parentFolder(li) : null);
    var d = document.getElementById('playlist-create-dialog');
    menuItem(menu, (d && d.getAttribute('data-title-playlist')) || t('js.playlist.new', 'New playlist'), function () {
      create('playlist', parent ? nodeId(parent) : '', parent ? nodeName(parent) : '');
    });
    menuItem(menu, (d && d.getAttribute('data-title-folder')) || t('js.playlist.new_folder', 'New folder'), function () {
      create('folder', parent ? nodeId(parent) : '', parent ? nodeName(parent) : '');
    });
    if (li) {
      menuItem(menu, t('js.playlist.rename', 'Rename…'), function () { rename(li); });
      menuItem(menu, (document.querySelector('#playlist-move-dialog h2') || {}).textContent || t('js.playlist.move', 'Move to…'),
        function () { openMove(nodeId(li), nodeName(li)); });
      if (!folder) menuItem(menu, t('js.cm.export', 'Export…'), function () { exportPreview(nodeId(li)); });
      if (!folder && typeof window.confirmDeletePlaylist === 'function') {
        menuItem(menu, t('js.playlist.delete', 'Delete'), function () { window.confirmDeletePlaylist(nodeId(li), nodeName(li)); });
      }
    }
    document.body.appendChild(menu);
  });

  document.addEventListener('mousedown', function (e) {
    if (!e.target.closest || !e.target.closest('#playlist-tree-menu')) closeMenu();
  });
  document.addEventListener('keydown', function (e) { if (e.key === 'Escape') closeMenu(); });

  window.DiggoPlaylistTree = { create: create, rename: rename, move: openMove };
})();
