/* Rename apply with progress: submitting a form posting /cleanup/rename/apply shows the busy
 * overlay and follows GET /cleanup/rename/apply/progress (SSE events "file" and "done", each
 * {phase, index, total, filename, title, location?, error?}) until the page answers with its
 * redirect. */
(function () {
  'use strict';
  var source = null;

  function t(key, fallback) {
    return (window.DiggoI18n && window.DiggoI18n[key]) || fallback;
  }

  function follow() {
    if (source) source.close();
    if (typeof EventSource === 'undefined') return;
    source = new EventSource('/cleanup/rename/apply/progress');
    function update(e) {
      var p;
      try { p = JSON.parse(e.data); } catch (err) { return; }
      if (window.DiggoBusy && p.total > 0) {
        window.DiggoBusy.progress(p.index, p.total, p.filename || p.title || '');
      }
    }
    source.addEventListener('file', update);
    source.addEventListener('done', function (e) {
      update(e);
      source.close();
      source = null;
    });
    source.onerror = function () {
      if (source) source.close();
      source = null;
    };
  }

  function isApplyForm(form) {
    var action = form && form.getAttribute && form.getAttribute('action');
    return !!action && /\/cleanup\/rename\/apply$/.test(action) &&
      (form.getAttribute('method') || '').toLowerCase() === 'post';
  }

  document.addEventListener('submit', function (e) {
    var form = e.target;
    if (!isApplyForm(form) || e.defaultPrevented) return;
    var btn = form.querySelector('button[type="submit"]');
    if (btn) {
      // Disabled after the submit has been taken, so a second click does not post twice.
      setTimeout(function () { btn.disabled = true; }, 0);
    }
    if (window.DiggoBusy) window.DiggoBusy.show(t('js.rename.applying', 'Renaming files\u2026'), 0);
    follow();
  });

  window.addEventListener('pagehide', function () {
    if (source) source.close();
    source = null;
  });
})();
