// Per-track context menu of the tracks tables (right-click on a track row): play, edit, find
// similar tracks, show the file, remove from the playlist shown, delete. When several rows are
// selected and the clicked one is among them, the menu acts on the whole selection.
// The track view's Analyse button ([data-analyze-all], hx-post /tracks/{id}/analyze-all) shows
// the run's progress from /tracks/{id}/analyze-all/progress until the answer replaces the view.
(function () {
  'use strict';

  function t(key, fallback) { return (window.DiggoI18n && window.DiggoI18n[key]) || fallback; }

  function close() {
    var m = document.getElementById('track-actions-menu');
    if (m) m.remove();
  }

  function targetIds(row) {
    var id = row.dataset.trackId;
    var sel = window.DiggoTrackSelection ? window.DiggoTrackSelection.ids() : [];
    return sel.indexOf(id) >= 0 ? sel : [id];
  }

  function item(menu, label, icon, fn) {
    var b = document.createElement('button');
    b.type = 'button';
    b.className = 'diggo-cm-item';
    b.setAttribute('role', 'menuitem');
    b.innerHTML = '<i class="fa-solid ' + icon + '" aria-hidden="true"></i> ';
    b.appendChild(document.createTextNode(label));
    b.addEventListener('click', function () { close(); fn(); });
    menu.appendChild(b);
  }

  function post(url, data) {
    var body = new URLSearchParams(data || {});
    return fetch(url, { method: 'POST', headers: { 'Content-Type': 'application/x-www-form-urlencoded' }, body: body.toString() });
  }

  function open(row, x, y) {
    close();
    var ids = targetIds(row);
    var menu = document.createElement('div');
    menu.id = 'track-actions-menu';
    menu.className = 'diggo-cm';
    menu.setAttribute('role', 'menu');
    menu.style.position = 'fixed';
    menu.style.left = x + 'px';
    menu.style.top = y + 'px';
    menu.style.zIndex = '1000';
    var playBtn = row.querySelector('[data-row-play]');
    if (playBtn && ids.length === 1) item(menu, t('js.player.play_pause', 'Play'), 'fa-play', function () { playBtn.click(); });
    if (window.DiggoTrackEditor) item(menu, t('js.track.edit', 'Edit'), 'fa-pen', function () { window.DiggoTrackEditor.open(ids); });
    if (ids.length === 1) {
      item(menu, t('js.track.similar', 'Similar tracks'), 'fa-wand-magic-sparkles', function () {
        window.location.href = '/tracks/similar/' + encodeURIComponent(ids[0]);
      });
    }
    item(menu, t('js.track.reveal', 'Show file'), 'fa-folder-open', function () {
      post('/tracks/reveal', { ids: ids.join(',') })
        .then(function (r) { return r.json().catch(function () { return {}; }); })
        .then(function (b) { if (b.message && window.DiggoToast) window.DiggoToast.show(b.message, { tone: 'error' }); });
    });
    var wrap = row.closest('.tracks-table-wrap[data-playlist-id]');
    if (wrap) {
      item(menu, t('js.track.remove_from_playlist', 'Remove from playlist'), 'fa-minus', function () {
        post('/playlists/' + encodeURIComponent(wrap.getAttribute('data-playlist-id')) + '/tracks/remove', { ids: ids.join(',') })
          .then(function (r) { return r.ok ? r.json() : { deleted: [] }; })
          .then(function (b) {
            (b.deleted || []).forEach(function (id) {
              var tr = document.getElementById('track-' + id);
              if (tr) tr.remove();
            });
          });
      });
    }
    if (window.DiggoTrackDelete) item(menu, t('js.track.delete', 'Delete'), 'fa-trash', function () { window.DiggoTrackDelete.open(ids); });
    document.body.appendChild(menu);
    var r = menu.getBoundingClientRect();
    if (r.right > window.innerWidth) menu.style.left = Math.max(4, window.innerWidth - r.width - 4) + 'px';
    if (r.bottom > window.innerHeight) menu.style.top = Math.max(4, window.innerHeight - r.height - 4) + 'px';
  }

  document.addEventListener('contextmenu', function (e) {
    var row = e.target.closest && e.target.closest('tr.track-row[data-track-id]');
    if (!row || e.target.closest('input, textarea')) return;
    e.preventDefault();
    open(row, e.clientX, e.clientY);
  });
  document.addEventListener('mousedown', function (e) {
    if (!e.target.closest || !e.target.closest('#track-actions-menu')) close();
  });
  document.addEventListener('keydown', function (e) { if (e.key === 'Escape') close(); });
  window.addEventListener('scroll', close, true);

  document.addEventListener('htmx:beforeRequest', function (e) {
    var btn = e.detail.elt;
    if (!btn || !btn.matches || !btn.matches('#track-view [data-analyze-all]')) return;
    var view = btn.closest('#track-view');
    var bar = view.querySelector('.track-analyze-progress');
    btn.disabled = true;
    if (!bar) return;
    bar.hidden = false;
    var es = new EventSource('/tracks/' + encodeURIComponent(view.getAttribute('data-track-id')) + '/analyze-all/progress');
    es.addEventListener('progress', function (ev) {
      // Stays indeterminate until a step reports how far it is.
      try { var pct = JSON.parse(ev.data).percent; if (pct > 0) bar.value = pct; } catch (err) { /* keeps the last value */ }
    });
    ['done', 'error'].forEach(function (name) { es.addEventListener(name, function () { es.close(); }); });
    btn.addEventListener('htmx:afterRequest', function () { es.close(); });
  });

  window.DiggoTrackActions = { open: open, close: close };
})();
