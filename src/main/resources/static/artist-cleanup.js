/* Artist duplicates (cleanup/artists_index.jte).
 * Opening the page groups the artists first: a plain click on a link to /cleanup/artists follows
 * GET /cleanup/artists/progress (SSE "phase" {phase, index, total} for the passes "key", "fuzzy"
 * and "article", then "done" or "error") in the busy overlay, then opens the page with from=scan,
 * which reuses what the grouping found. */
(function () {
  'use strict';
  var PAGE = '/cleanup/artists';
  var PHASES = ['key', 'fuzzy', 'article'];

  function t(key, fallback) {
    return (window.DiggoI18n && window.DiggoI18n[key]) || fallback;
  }

  function groupThenOpen(url) {
    if (typeof EventSource === 'undefined') { window.location.href = url; return; }
    var target = new URL(url, window.location.origin);
    target.searchParams.set('from', 'scan');
    if (window.DiggoBusy) window.DiggoBusy.show(t('js.artists.grouping', 'Grouping similar artist names\u2026'), 0);
    var es = new EventSource(PAGE + '/progress');
    var finished = false;
    function open(href) {
      if (finished) return;
      finished = true;
      es.close();
      window.location.href = href;
    }
    es.addEventListener('phase', function (e) {
      var p;
      try { p = JSON.parse(e.data); } catch (err) { return; }
      var pass = PHASES.indexOf(p.phase);
      // The three passes share one bar: each fills a third of it.
      if (window.DiggoBusy && pass >= 0 && p.total > 0) {
        window.DiggoBusy.progress(pass * p.total + p.index, PHASES.length * p.total, '');
      }
    });
    es.addEventListener('done', function () { open(target.pathname + target.search); });
    // A failed grouping still opens the page: it groups again on a plain load.
    es.addEventListener('error', function () { open(url); });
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
    groupThenOpen(url.pathname + url.search);
  }, true);
})();
