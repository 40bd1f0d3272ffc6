/* Download preview (download/preview.jte): row selection (#download-select-all, .download-select,
 * count in #download-select-count[data-template] "{0} of {1}"), the import buttons enabled only
 * with a selection (the form's data-none-selected-hint explains why not), candidate picks
 * (.btn-candidate-pick[data-pick-group][data-candidate-id] fill the hidden input of that id),
 * the YouTube paste box ([data-yt-reveal]), the split button menu (#download-apply-caret), and
 * the apply progress: GET /discover/download/apply/progress (SSE "progress", then "done" or
 * "error", {phase, index, total, title, status}) while the form posts, and the status poll of
 * #download-apply-running (data-status-url -> {applying, done, total}). */
(function () {
  'use strict';
  if (window.__diggoDownloadPreview) return;
  window.__diggoDownloadPreview = true;

  function applyForm() { return document.getElementById('download-apply-form'); }
  function boxes() { return Array.prototype.slice.call(document.querySelectorAll('.download-select')); }

  function refresh() {
    var all = boxes();
    var n = all.filter(function (b) { return b.checked; }).length;
    var count = document.getElementById('download-select-count');
    if (count) {
      var tpl = count.getAttribute('data-template') || '{0} / {1}';
      count.textContent = tpl.replace('{0}', n).replace('{1}', all.length);
    }
    var master = document.getElementById('download-select-all');
    if (master) {
      master.checked = all.length > 0 && n === all.length;
      master.indeterminate = n > 0 && n < all.length;
    }
    var form = applyForm();
    if (!form || !all.length) return;
    var hint = form.getAttribute('data-none-selected-hint') || '';
    form.querySelectorAll('button[type="submit"], #download-apply-caret').forEach(function (b) {
      b.disabled = n === 0;
      if (n === 0) b.title = hint; else if (b.title === hint) b.removeAttribute('title');
    });
  }

  function init() {
    if (!document.getElementById('download-select-count') && !applyForm()) return;
    refresh();
    pollRunning();
  }

  document.addEventListener('change', function (e) {
    var el = e.target;
    if (el.id === 'download-select-all') {
      boxes().forEach(function (b) { b.checked = el.checked; });
      refresh();
    } else if (el.classList && el.classList.contains('download-select')) {
      refresh();
    }
  });

  document.addEventListener('click', function (e) {
    var pick = e.target.closest && e.target.closest('.btn-candidate-pick[data-pick-group]');
    if (pick) {
      e.preventDefault();
      var group = pick.getAttribute('data-pick-group');
      var input = document.getElementById(group);
      var on = !pick.classList.contains('is-picked');
      document.querySelectorAll('.btn-candidate-pick[data-pick-group="' + CSS.escape(group) + '"]').forEach(function (b) {
        b.classList.remove('is-picked');
        b.setAttribute('aria-pressed', 'false');
      });
      if (on) {
        pick.classList.add('is-picked');
        pick.setAttribute('aria-pressed', 'true');
      }
      if (input) input.value = on ? pick.getAttribute('data-candidate-id') : '';
      return;
    }
    var reveal = e.target.closest && e.target.closest('[data-yt-reveal]');
    if (reveal) {
      e.preventDefault();
      var block = document.getElementById(reveal.getAttribute('data-yt-reveal'));
      if (block) {
        block.hidden = false;
        var field = block.querySelector('input');
        if (field) field.focus();
      }
      var search = reveal.getAttribute('data-yt-search-url');
      if (search) window.open(search, '_blank', 'noopener');
      return;
    }
    var caret = e.target.closest && e.target.closest('#download-apply-caret');
    var menu = document.getElementById('download-apply-menu');
    if (caret && menu) {
      e.preventDefault();
      menu.hidden = !menu.hidden;
      caret.setAttribute('aria-expanded', menu.hidden ? 'false' : 'true');
    } else if (menu && !menu.hidden && !(e.target.closest && e.target.closest('#download-apply-menu'))) {
      menu.hidden = true;
    }
  });

  function followApply() {
    if (typeof EventSource === 'undefined') return;
    var es = new EventSource('/discover/download/apply/progress');
    function update(e) {
      var p;
      try { p = JSON.parse(e.data); } catch (err) { return; }
      if (window.DiggoBusy && p.total > 0) window.DiggoBusy.progress(p.index, p.total, p.title || '');
    }
    es.addEventListener('progress', update);
    es.addEventListener('done', function (e) { update(e); es.close(); });
    es.addEventListener('error', function () { es.close(); });
    window.addEventListener('pagehide', function () { es.close(); }, { once: true });
  }

  document.addEventListener('submit', function (e) {
    if (e.target === applyForm() && !e.defaultPrevented) followApply();
  });

  /* A page shown while an apply still runs: follow its status, reload when it ends. */
  function pollRunning() {
    var box = document.getElementById('download-apply-running');
    if (!box || box._diggoPolling) return;
    box._diggoPolling = true;
    var text = document.getElementById('download-apply-running-text');
    (function tick() {
      if (!box.isConnected) return;
      fetch(box.getAttribute('data-status-url'), { cache: 'no-store' }).then(function (r) { return r.json(); })
        .then(function (s) {
          if (!s.applying) { window.location.reload(); return; }
          if (text) text.textContent = s.done + ' / ' + s.total;
          setTimeout(tick, 1000);
        })
        .catch(function () { setTimeout(tick, 3000); });
    })();
  }

  if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', init); else init();
  document.addEventListener('htmx:afterSettle', init);
})();
