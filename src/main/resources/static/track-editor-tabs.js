// Track editor tabs and the per-tab controls that feed the save: tab switching ([data-tab] /
// [data-panel], [data-te-goto-tab]); the Playlists tab (filter, membership checkboxes marked
// data-change add/remove, "new playlist" which POSTs /tracks/editor/playlists/create and appends
// the returned row as a pending add); the Cover tab (file or URL sent to /tracks/editor/artwork,
// which answers {artworkId, previewUrl}; clear and reset).
(function () {
  'use strict';

  function t(key, fallback) { return (window.DiggoI18n && window.DiggoI18n[key]) || fallback; }

  function show(code) {
    var body = document.getElementById('te-body');
    if (!body) return;
    body.querySelectorAll('.te-tab[data-tab]').forEach(function (tab) {
      var on = tab.getAttribute('data-tab') === code;
      tab.classList.toggle('is-active', on);
      tab.setAttribute('aria-selected', on ? 'true' : 'false');
    });
    body.querySelectorAll('.te-panel[data-panel]').forEach(function (panel) {
      var on = panel.getAttribute('data-panel') === code;
      panel.hidden = !on;
      // Lazy panels load when first shown.
      if (on && panel.hasAttribute('hx-get') && !panel.dataset.loaded && window.htmx) {
        panel.dataset.loaded = '1';
        htmx.trigger(panel, 'revealed');
      }
    });
    document.dispatchEvent(new CustomEvent('diggo:trackEditorTab', { detail: { tab: code } }));
  }

  function active() {
    var tab = document.querySelector('#te-body .te-tab.is-active');
    return tab ? tab.getAttribute('data-tab') : null;
  }

  // ---- playlists ----

  function syncRow(row) {
    var box = row.querySelector('input[type="checkbox"]');
    if (!box) return;
    var was = box.getAttribute('data-checked') === 'true';
    var change = box.checked === was ? '' : (box.checked ? 'add' : 'remove');
    // A mixed membership ("partial") that is ticked adds the missing titles.
    if (box.getAttribute('data-checked') === 'partial') change = box.checked ? 'add' : 'remove';
    row.setAttribute('data-change', change);
    if (change) box.setAttribute('name', 'playlists.' + change); else box.removeAttribute('name');
    if (window.DiggoTrackEditor) window.DiggoTrackEditor.refreshSave();
  }

  function filterPlaylists(input) {
    var list = document.getElementById('te-pl-list');
    if (!list) return;
    var q = input.value.trim().toLowerCase();
    var shown = 0;
    list.querySelectorAll('.te-pl-row').forEach(function (row) {
      var name = (row.textContent + ' ' + (row.getAttribute('data-pl-path') || '')).toLowerCase();
      var on = !q || name.indexOf(q) >= 0;
      row.hidden = !on;
      if (on) shown++;
    });
    var empty = document.querySelector('#te-body [data-pl-empty]');
    if (empty) empty.hidden = shown > 0 || !q;
  }

  // ---- cover ----

  function coverField() { return document.querySelector('#te-form .te-field[data-kind="cover"]'); }

  function coverStatus(field, text) {
    var s = field.querySelector('[data-cover-status]');
    if (s) s.textContent = text || '';
  }

  function setCover(field, status, artworkId, previewUrl) {
    field.setAttribute('data-status', status);
    field.classList.toggle('te-field--modified', status === 'MODIFIED');
    field.classList.toggle('te-field--cleared', status === 'CLEARED');
    if (artworkId) field.setAttribute('data-artwork-id', artworkId); else field.removeAttribute('data-artwork-id');
    var preview = field.querySelector('[data-cover-preview]');
    if (preview) {
      if (status === 'MODIFIED' && previewUrl) {
        preview.innerHTML = '';
        var img = document.createElement('img');
        img.className = 'te-cover-preview__img';
        img.alt = '';
        img.src = previewUrl;
        preview.appendChild(img);
      } else if (status === 'CLEARED') {
        preview.innerHTML = '<span class="te-cover-preview__none"></span>';
        preview.firstChild.textContent = t('js.track_editor.cover_none', '—');
      } else {
        var orig = field.querySelector('template[data-cover-orig]');
        preview.innerHTML = orig ? orig.innerHTML : '';
      }
    }
    var reset = field.querySelector('[data-action="reset"]');
    if (reset) reset.hidden = status === 'UNCHANGED';
    if (window.DiggoTrackEditor) window.DiggoTrackEditor.refreshSave();
  }

  function uploadCover(field, data) {
    coverStatus(field, '…');
    return fetch('/tracks/editor/artwork', { method: 'POST', body: data })
      .then(function (r) { return r.json().then(function (b) { return { ok: r.ok, body: b }; }); })
      .then(function (res) {
        if (!res.ok) { coverStatus(field, res.body && res.body.error); return; }
        coverStatus(field, '');
        setCover(field, 'MODIFIED', res.body.artworkId, res.body.previewUrl);
      })
      .catch(function () { coverStatus(field, t('error.generic', 'Something went wrong.')); });
  }

  function coverFromUrl(url) {
    var field = coverField();
    if (!field || !url) return;
    var data = new FormData();
    data.append('url', url);
    show('cover');
    return uploadCover(field, data);
  }

  document.addEventListener('click', function (e) {
    var el = e.target;
    if (!el.closest || !el.closest('#te-body')) return;
    var tab = el.closest('.te-tab[data-tab]');
    if (tab) { show(tab.getAttribute('data-tab')); return; }
    var go = el.closest('[data-te-goto-tab]');
    if (go) { show(go.getAttribute('data-te-goto-tab')); return; }
    var action = el.closest('[data-action]');
    if (!action) return;
    var name = action.getAttribute('data-action');
    if (name === 'playlist-new') {
      var form = document.querySelector('#te-body [data-pl-new-form]');
      if (form) { form.hidden = false; var n = form.querySelector('[data-pl-new-name]'); if (n) n.focus(); }
      action.hidden = true;
    } else if (name === 'playlist-new-cancel') {
      var f = document.querySelector('#te-body [data-pl-new-form]');
      if (f) f.hidden = true;
      var open = document.querySelector('#te-body [data-action="playlist-new"]');
      if (open) open.hidden = false;
    }
    var cover = action.closest('.te-field[data-kind="cover"]');
    if (!cover) return;
    if (name === 'pick-file') {
      var file = cover.querySelector('[data-cover-file]');
      if (file) file.click();
    } else if (name === 'use-url') {
      var url = cover.querySelector('[data-cover-url]');
      if (url && url.value.trim()) coverFromUrl(url.value.trim());
    } else if (name === 'clear') {
      e.stopImmediatePropagation();
      setCover(cover, 'CLEARED', null, null);
    } else if (name === 'reset') {
      setCover(cover, 'UNCHANGED', null, null);
    }
  }, true);

  document.addEventListener('change', function (e) {
    var el = e.target;
    if (!el.closest) return;
    var row = el.closest('#te-pl-list .te-pl-row');
    if (row && el.type === 'checkbox') { syncRow(row); return; }
    if (el.matches('[data-cover-file]') && el.files && el.files[0]) {
      var data = new FormData();
      data.append('file', el.files[0]);
      uploadCover(el.closest('.te-field[data-kind="cover"]'), data);
      el.value = '';
    }
  });

  document.addEventListener('input', function (e) {
    if (e.target.matches && e.target.matches('#te-body [data-pl-filter]')) filterPlaylists(e.target);
  });

  document.addEventListener('keydown', function (e) {
    if (e.key !== 'Enter' || !e.target.matches) return;
    if (e.target.matches('#te-body [data-pl-new-name]')) {
      e.preventDefault();
      var btn = document.querySelector('#te-body [data-action="playlist-create"]');
      if (btn) btn.click();
    } else if (e.target.matches('#te-body [data-cover-url]')) {
      e.preventDefault();
      coverFromUrl(e.target.value.trim());
    } else if (e.target.matches('#te-body [data-pl-filter]')) {
      e.preventDefault();
    }
  });

  // The create button posts the name and the opened ids.
  document.addEventListener('htmx:configRequest', function (e) {
    if (e.detail.path !== '/tracks/editor/playlists/create') return;
    var name = document.querySelector('#te-body [data-pl-new-name]');
    e.detail.parameters.name = name ? name.value.trim() : '';
    e.detail.parameters.ids = window.DiggoTrackEditor ? window.DiggoTrackEditor.ids().join(',') : '';
  });

  document.addEventListener('htmx:afterSwap', function (e) {
    if (!e.detail.target || e.detail.target.id !== 'te-pl-list') return;
    var rows = e.detail.target.querySelectorAll('.te-pl-row');
    var row = rows[rows.length - 1];
    if (row) {
      var box = row.querySelector('input[type="checkbox"]');
      if (box) { box.checked = true; syncRow(row); row.setAttribute('data-change', 'add'); }
      row.scrollIntoView({ block: 'nearest' });
    }
    var name = document.querySelector('#te-body [data-pl-new-name]');
    if (name) name.value = '';
    var none = document.querySelector('#te-body [data-pl-none]');
    if (none) none.hidden = true;
    if (window.DiggoTrackEditor) window.DiggoTrackEditor.refreshSave();
  });

  document.addEventListener('htmx:beforeSwap', function (e) {
    var elt = e.detail.requestConfig && e.detail.requestConfig.elt;
    if (!elt || !elt.matches || !elt.matches('[data-action="playlist-create"]')) return;
    if (e.detail.xhr.status >= 400) {
      e.detail.shouldSwap = false;
      if (window.DiggoAlert) window.DiggoAlert.show(e.detail.xhr.responseText || t('error.generic', 'Something went wrong.'));
    }
  });

  window.DiggoTrackEditorTabs = { show: show, active: active, coverFromUrl: coverFromUrl };
})();
