// Dragging tracks onto playlists: track rows become draggable (the dragged set is the selection
// when the row is part of it); dropping on a playlist of the sidebar tree adds every track to it
// (POST /tracks/{id}/playlists/{playlistId}).
(function () {
  'use strict';

  var TYPE = 'application/x-diggo-tracks';

  function t(key, fallback) { return (window.DiggoI18n && window.DiggoI18n[key]) || fallback; }

  function playlistIdOf(link) {
    try { return new URL(link.href, window.location.origin).searchParams.get('playlist'); } catch (e) { return null; }
  }

  function dropTarget(el) {
    var link = el.closest && el.closest('#playlist-tree li.playlist-node:not(.playlist-all):not(.playlist-smart) > a.playlist-link');
    return link && playlistIdOf(link) ? link : null;
  }

  document.addEventListener('mouseover', function (e) {
    var row = e.target.closest && e.target.closest('tr.track-row[data-track-id]');
    if (row && !row.hasAttribute('draggable')) row.setAttribute('draggable', 'true');
  });

  document.addEventListener('dragstart', function (e) {
    var row = e.target.closest && e.target.closest('tr.track-row[data-track-id]');
    if (!row) return;
    var id = row.dataset.trackId;
    var sel = window.DiggoTrackSelection ? window.DiggoTrackSelection.ids() : [];
    var ids = sel.indexOf(id) >= 0 ? sel : [id];
    e.dataTransfer.setData(TYPE, JSON.stringify(ids));
    e.dataTransfer.setData('text/plain', ids.join(','));
    e.dataTransfer.effectAllowed = 'copyMove';
    document.body.classList.add('is-dragging-tracks');
  });

  document.addEventListener('dragend', function () {
    document.body.classList.remove('is-dragging-tracks');
    document.querySelectorAll('.is-drop-target').forEach(function (el) { el.classList.remove('is-drop-target'); });
  });

  document.addEventListener('dragover', function (e) {
    var link = dropTarget(e.target);
    if (!link || e.dataTransfer.types.indexOf(TYPE) < 0) return;
    e.preventDefault();
    e.dataTransfer.dropEffect = 'copy';
    link.classList.add('is-drop-target');
  });

  document.addEventListener('dragleave', function (e) {
    var link = dropTarget(e.target);
    if (link) link.classList.remove('is-drop-target');
  });

  document.addEventListener('drop', function (e) {
    var link = dropTarget(e.target);
    if (!link) return;
    var raw = e.dataTransfer.getData(TYPE);
    if (!raw) return;
    e.preventDefault();
    link.classList.remove('is-drop-target');
    var ids = JSON.parse(raw);
    var pid = playlistIdOf(link);
    var ok = 0, failed = 0, lastError = '';
    var chain = Promise.resolve();
    ids.forEach(function (id) {
      chain = chain.then(function () {
        return fetch('/tracks/' + encodeURIComponent(id) + '/playlists/' + encodeURIComponent(pid), { method: 'POST' })
          .then(function (r) {
            if (r.ok) { ok++; return; }
            failed++;
            return r.text().then(function (m) { lastError = m; });
          })
          .catch(function () { failed++; });
      });
    });
    chain.then(function () {
      var name = (link.textContent || '').replace(/\(\d+\)\s*$/, '').trim();
      var count = link.querySelector('.track-count');
      if (count && ok) {
        var n = parseInt(count.textContent.replace(/[^\d]/g, ''), 10);
        if (!isNaN(n)) count.textContent = '(' + (n + ok) + ')';
      }
      if (window.DiggoToast) {
        window.DiggoToast.show(failed ? (lastError || t('error.generic', 'Something went wrong.')) : name + ' · +' + ok,
          { tone: failed ? 'error' : 'success' });
      }
    });
  });
})();
