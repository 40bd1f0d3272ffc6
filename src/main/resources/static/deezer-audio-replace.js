/* Replace a track's audio with a Deezer version (deezer/_candidates.jte): the
 * .deezer-versions-replace-form posts /deezer/versions/{trackId}/replace through htmx. While it
 * runs, the busy overlay follows GET /deezer/versions/replace/progress (SSE "progress", then
 * "done" or "error", each {phase, index, total, title, error?}). The answer's
 * diggoLowBitrateReplaced event ({trackId, label, oldBitRate, newBitRate, message}) is shown as a
 * toast; a refusal (plain text) as an error toast. */
(function () {
  'use strict';
  var source = null;

  function t(key, fallback) {
    return (window.DiggoI18n && window.DiggoI18n[key]) || fallback;
  }
  function replaceForm(evt) {
    var elt = evt.detail && evt.detail.elt;
    return elt && elt.closest ? elt.closest('form.deezer-versions-replace-form') : null;
  }
  function stop() {
    if (source) source.close();
    source = null;
  }

  function follow() {
    stop();
    if (typeof EventSource === 'undefined') return;
    source = new EventSource('/deezer/versions/replace/progress');
    source.addEventListener('progress', function (e) {
      var p;
      try { p = JSON.parse(e.data); } catch (err) { return; }
      if (window.DiggoBusy && p.total > 0) window.DiggoBusy.progress(p.index, p.total, p.title || '');
    });
    source.addEventListener('done', stop);
    source.addEventListener('error', stop);
  }

  document.addEventListener('htmx:beforeRequest', function (evt) {
    var form = replaceForm(evt);
    if (!form) return;
    form.querySelectorAll('button').forEach(function (b) { b.disabled = true; });
    if (window.DiggoBusy) window.DiggoBusy.show(t('js.deezer_replace.running', 'Replacing the audio\u2026'), 0);
    follow();
  });

  document.addEventListener('htmx:afterRequest', function (evt) {
    var form = replaceForm(evt);
    if (!form) return;
    stop();
    if (window.DiggoBusy) window.DiggoBusy.hide();
    form.querySelectorAll('button').forEach(function (b) { b.disabled = false; });
    var xhr = evt.detail.xhr;
    if (xhr && xhr.status >= 400 && window.DiggoToast) {
      window.DiggoToast.show(xhr.responseText || t('js.deezer_replace.failed', 'The audio could not be replaced.'),
        { tone: 'danger' });
    }
  });

  document.addEventListener('diggoLowBitrateReplaced', function (evt) {
    var d = evt.detail || {};
    // The low-bitrate pages announce the replace with their own wording.
    if (document.querySelector('[data-low-bitrate-track-id]') && window.DiggoLowBitrateDeezerMessages) return;
    if (!window.DiggoToast) return;
    var text = d.message || t('js.deezer_replace.done', 'Audio replaced.');
    if (d.oldBitRate != null && d.newBitRate != null) text += ' (' + d.oldBitRate + ' \u2192 ' + d.newBitRate + ' kbps)';
    window.DiggoToast.show(text, { tone: 'success' });
  });
})();
