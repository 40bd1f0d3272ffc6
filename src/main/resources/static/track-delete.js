// Deleting a selection of tracks: GET /tracks/delete-box describes it (count, missing, playlists,
// trashDir, filePath / folder, title), a dialog offers "move the files to the trash" or (where the
// library soft-deletes its rows) "remove from the library, keep the files", then POST
// /tracks/delete (ids, mode) answers
// {deleted, failed, ...}; the deleted rows leave the table.
(function () {
  'use strict';

  function t(key, fallback) { return (window.DiggoI18n && window.DiggoI18n[key]) || fallback; }

  function dialog() {
    var d = document.getElementById('track-delete-dialog');
    if (d) return d;
    d = document.createElement('dialog');
    d.id = 'track-delete-dialog';
    d.className = 'playlist-move-dialog track-delete-dialog';
    d.innerHTML = '<h2 data-del-title></h2><p data-del-body></p><p class="track-delete-path" data-del-path></p>' +
      '<div class="playlist-move-dialog-footer">' +
      '<button type="button" class="btn-cancel" data-del-mode="">' + '</button>' +
      '<button type="button" class="btn-secondary" data-del-mode="library"></button>' +
      '<button type="button" class="btn-primary tool-btn--danger" data-del-mode="trash"></button></div>';
    d.querySelector('[data-del-mode=""]').textContent = t('js.delete.cancel', 'Cancel');
    d.querySelector('[data-del-mode="library"]').textContent = t('js.delete.library', 'Remove from library, keep file');
    // Only a library that keeps its own rows (SOFT_DELETE) can drop a track and keep its file; a
    // folder library would list the file again at its next scan.
    d.querySelector('[data-del-mode="library"]').hidden =
      (document.body.getAttribute('data-library-caps') || '').split(',').indexOf('SOFT_DELETE') < 0;
    d.querySelector('[data-del-mode="trash"]').textContent = t('js.delete.trash', 'Move to trash');
    document.body.appendChild(d);
    return d;
  }

  function ask(box) {
    return new Promise(function (resolve) {
      var d = dialog();
      d.querySelector('[data-del-title]').textContent = box.title || (box.count + ' ×');
      var lines = [];
      lines.push(t('js.delete.count', '{0} track(s)').replace('{0}', box.count));
      if (box.playlists) lines.push(t('js.delete.playlists', 'in {0} playlist(s)').replace('{0}', box.playlists));
      d.querySelector('[data-del-body]').textContent = lines.join(' · ');
      d.querySelector('[data-del-path]').textContent = box.filePath || box.folder || box.trashDir || window.DiggoTrashDir || '';
      function done(e) {
        var b = e.target.closest('[data-del-mode]');
        if (!b) return;
        d.removeEventListener('click', done);
        d.close();
        resolve(b.getAttribute('data-del-mode') || null);
      }
      d.addEventListener('click', done);
      d.addEventListener('cancel', function () { d.removeEventListener('click', done); resolve(null); }, { once: true });
      d.showModal();
    });
  }

  function removeRows(ids) {
    ids.forEach(function (id) {
      document.querySelectorAll('tr.track-row[data-track-id="' + CSS.escape(id) + '"]').forEach(function (tr) { tr.remove(); });
    });
  }

  function open(ids) {
    if (!ids || !ids.length) return Promise.resolve(null);
    var q = new URLSearchParams();
    q.set('ids', ids.join(','));
    return fetch('/tracks/delete-box?' + q.toString())
      .then(function (r) { return r.ok ? r.json() : r.text().then(function (m) { throw new Error(m); }); })
      .then(function (box) { return ask(box); })
      .then(function (mode) {
        if (!mode) return null;
        var body = new URLSearchParams();
        body.set('ids', ids.join(','));
        body.set('mode', mode);
        return fetch('/tracks/delete', { method: 'POST', headers: { 'Content-Type': 'application/x-www-form-urlencoded' }, body: body.toString() })
          .then(function (r) { return r.ok ? r.json() : r.text().then(function (m) { throw new Error(m); }); })
          .then(function (res) {
            removeRows(res.deleted || []);
            if (window.DiggoTrackSelection) window.DiggoTrackSelection.clear();
            if (window.DiggoToast) {
              var failed = (res.failed || []).length;
              window.DiggoToast.show((res.deleted || []).length + ' / ' + res.requested + (failed ? ' · ' + failed + ' ✗' : ''),
                { tone: failed ? 'warning' : 'success' });
            }
            return res;
          });
      })
      .catch(function (err) {
        if (window.DiggoAlert) window.DiggoAlert.show(err.message || t('error.generic', 'Something went wrong.'));
        return null;
      });
  }

  window.DiggoTrackDelete = { open: open };
})();
