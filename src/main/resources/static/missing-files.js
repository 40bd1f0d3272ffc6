/* Missing files (cleanup/missing_files.jte).
 * - Opening the page scans the search folders first: a plain click on a link to
 *   /cleanup/missing-files follows GET /cleanup/missing-files/progress (SSE "root"
 *   {root, index, total}, then "done" or "error") in the busy overlay, then opens the page with
 *   from=scan, which reuses what the scan found.
 * - "Choose anywhere" (form.choose-anywhere): a typed or picked path is checked
 *   (HEAD /audio-file?path=...); when the file exists its play button [data-choose-play] is
 *   shown with that preview URL, otherwise .choose-anywhere-missing. */
(function () {
  'use strict';
  var PAGE = '/cleanup/missing-files';
  var timer = null;

  function t(key, fallback) {
    return (window.DiggoI18n && window.DiggoI18n[key]) || fallback;
  }

  function scanThenOpen(url) {
    if (typeof EventSource === 'undefined') { window.location.href = url; return; }
    var target = new URL(url, window.location.origin);
    target.searchParams.set('from', 'scan');
    if (window.DiggoBusy) window.DiggoBusy.show(t('js.missing_files.scanning', 'Looking for the moved files\u2026'), 0);
    var es = new EventSource(PAGE + '/progress');
    var finished = false;
    function go() {
      if (finished) return;
      finished = true;
      es.close();
      window.location.href = target.pathname + target.search;
    }
    es.addEventListener('root', function (e) {
      var p;
      try { p = JSON.parse(e.data); } catch (err) { return; }
      if (window.DiggoBusy && p.total > 0) window.DiggoBusy.progress(p.index, p.total, p.root || '');
    });
    es.addEventListener('done', go);
    // A failed scan still opens the page: it scans again on a plain load.
    es.addEventListener('error', function () {
      if (finished) return;
      finished = true;
      es.close();
      window.location.href = url;
    });
  }

  document.addEventListener('click', function (e) {
    if (e.defaultPrevented || e.button !== 0 || e.metaKey || e.ctrlKey || e.shiftKey || e.altKey) return;
    var a = e.target.closest && e.target.closest('a[href]');
    if (!a || (a.target && a.target !== '_self')) return;
    var url;
    try { url = new URL(a.getAttribute('href'), window.location.origin); } catch (err) { return; }
    if (url.origin !== window.location.origin || url.pathname !== PAGE || url.searchParams.get('from') === 'scan') return;
    e.preventDefault();
    e.stopPropagation();
    scanThenOpen(url.pathname + url.search);
  }, true);

  function checkPath(form) {
    var input = form.querySelector('input[name="target"]');
    var play = form.querySelector('[data-choose-play]');
    var missing = form.querySelector('.choose-anywhere-missing');
    var path = input ? input.value.trim() : '';
    if (play) play.hidden = true;
    if (missing) missing.hidden = true;
    if (!path) return;
    var url = '/audio-file?path=' + encodeURIComponent(path);
    fetch(url, { method: 'HEAD' }).then(function (r) {
      if (input.value.trim() !== path) return;
      if (r.ok) {
        if (play) {
          play.setAttribute('data-preview-url', url);
          play.setAttribute('data-preview-source', 'local');
          play.setAttribute('data-preview-title', form.getAttribute('data-preview-title') || '');
          play.setAttribute('data-preview-artist', form.getAttribute('data-preview-artist') || '');
          play.hidden = false;
        }
      } else if (missing) {
        missing.hidden = false;
      }
    }).catch(function () {});
  }

  function onPathInput(e) {
    var form = e.target.closest && e.target.closest('form.choose-anywhere');
    if (!form || e.target.name !== 'target') return;
    clearTimeout(timer);
    timer = setTimeout(function () { checkPath(form); }, 300);
  }
  document.addEventListener('input', onPathInput);
  document.addEventListener('change', onPathInput);
})();
