/* diggoEmptyPlaylist (HX-Trigger when removing a track emptied a playlist and empty playlists
 * are purged, {id, name, message}): asks whether to delete the playlist, then
 * DELETE /playlists/{id} and drops it from the sidebar. */
(function () {
  'use strict';
  function t(key, fallback) {
    return (window.DiggoI18n && window.DiggoI18n[key]) || fallback;
  }

  function ask(d) {
    if (!d || !d.id || !window.DiggoConfirm) return;
    window.DiggoConfirm.ask({
      message: d.message || d.name,
      danger: true,
      confirmLabel: t('js.confirm.delete', 'Delete')
    }).then(function (ok) {
      if (!ok) return;
      fetch('/playlists/' + encodeURIComponent(d.id), { method: 'DELETE' }).then(function (r) {
        if (!r.ok) throw new Error(String(r.status));
        document.querySelectorAll('[data-playlist-id="' + CSS.escape(d.id) + '"]').forEach(function (el) {
          el.remove();
        });
        var params = new URLSearchParams(window.location.search);
        if (params.get('playlist') === d.id) window.location.href = '/tracks';
      }).catch(function () {
        if (window.DiggoAlert) window.DiggoAlert.show(t('js.playlist.delete_failed', ''));
      });
    });
  }

  document.addEventListener('diggoEmptyPlaylist', function (evt) { ask(evt.detail); });

  // The bulk removal is posted with fetch, which htmx does not see: read its HX-Trigger header.
  var nativeFetch = window.fetch;
  if (nativeFetch) {
    window.fetch = function () {
      return nativeFetch.apply(this, arguments).then(function (response) {
        var raw = response && response.headers && response.headers.get('HX-Trigger');
        if (raw && raw.indexOf('diggoEmptyPlaylist') >= 0) {
          try { ask(JSON.parse(raw).diggoEmptyPlaylist); } catch (e) { /* not a JSON trigger */ }
        }
        return response;
      });
    };
  }
})();
