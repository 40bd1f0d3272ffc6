/* "Needs rename" and "outside root" report pages: each row's .btn-row-rename posts
 * /tracks/{id}/fix-path?from=cleanup and htmx deletes the row on success. The answer carries
 * the diggoTrackRenamed event ({label}), shown as a toast; a refusal (400, plain text) is shown
 * as an error toast and the row stays. */
(function () {
  'use strict';
  // Loaded by page templates: a boosted navigation may run it again.
  if (window.__diggoCleanupRowRename) return;
  window.__diggoCleanupRowRename = true;
  function t(key, fallback) {
    return (window.DiggoI18n && window.DiggoI18n[key]) || fallback;
  }
  function fromRowButton(evt) {
    var elt = evt.detail && evt.detail.elt;
    return elt && elt.classList && elt.classList.contains('btn-row-rename') ? elt : null;
  }

  document.addEventListener('htmx:beforeRequest', function (evt) {
    var btn = fromRowButton(evt);
    if (btn) btn.disabled = true;
  });
  document.addEventListener('htmx:afterRequest', function (evt) {
    var btn = fromRowButton(evt);
    if (!btn) return;
    btn.disabled = false;
    var xhr = evt.detail.xhr;
    if (xhr && xhr.status >= 400 && window.DiggoToast) {
      window.DiggoToast.show(xhr.responseText || t('js.cleanup.rename_failed', 'The file could not be renamed.'),
        { tone: 'danger' });
    }
  });
  document.addEventListener('diggoTrackRenamed', function (evt) {
    var label = evt.detail && evt.detail.label;
    if (!window.DiggoToast) return;
    window.DiggoToast.show(label
      ? t('js.cleanup.row_renamed', 'Renamed: {0}').replace('{0}', label)
      : t('js.cleanup.row_renamed_plain', 'File renamed.'), { tone: 'success' });
  });
})();
