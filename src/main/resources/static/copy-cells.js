/* Copy to clipboard.
 * - [data-copy] buttons copy their attribute value;
 * - blocks with [data-copy-markdown] get a hover "Copy" overlay copying that text;
 * The copied state is shown on the button for a moment. */
(function () {
  'use strict';
  function t(key, fallback) {
    return (window.DiggoI18n && window.DiggoI18n[key]) || fallback;
  }

  function copyText(text) {
    if (navigator.clipboard && window.isSecureContext) return navigator.clipboard.writeText(text);
    return new Promise(function (resolve, reject) {
      var ta = document.createElement('textarea');
      ta.value = text;
      ta.setAttribute('readonly', '');
      ta.style.position = 'fixed';
      ta.style.opacity = '0';
      document.body.appendChild(ta);
      ta.select();
      try { document.execCommand('copy') ? resolve() : reject(new Error('copy failed')); }
      catch (e) { reject(e); }
      finally { ta.remove(); }
    });
  }
  window.DiggoCopy = copyText;

  function flash(btn) {
    btn.classList.add('is-copied');
    setTimeout(function () { btn.classList.remove('is-copied'); }, 1200);
  }

  document.addEventListener('click', function (e) {
    var btn = e.target.closest && e.target.closest('[data-copy], .copy-hover-btn');
    if (!btn) return;
    var text;
    if (btn.classList.contains('copy-hover-btn')) {
      var host = btn.closest('[data-copy-markdown]');
      text = host ? host.getAttribute('data-copy-markdown') : '';
    } else {
      text = btn.getAttribute('data-copy');
    }
    if (text == null) return;
    e.preventDefault();
    e.stopPropagation();
    copyText(text).then(function () { flash(btn); }).catch(function () {
      if (window.DiggoToast) window.DiggoToast.show(t('js.copy.failed', 'Could not copy.'), { tone: 'warn' });
    });
  });

  function decorate(root) {
    var scope = root && root.querySelectorAll ? root : document;
    scope.querySelectorAll('[data-copy-markdown]').forEach(function (host) {
      if (host.querySelector(':scope > .copy-hover-btn')) return;
      host.classList.add('copy-hover-host');
      var b = document.createElement('button');
      b.type = 'button';
      b.className = 'copy-hover-btn';
      b.title = t('js.copy.copy', 'Copy');
      b.setAttribute('aria-label', b.title);
      b.innerHTML = '<i class="fa-regular fa-copy" aria-hidden="true"></i>';
      host.appendChild(b);
    });
  }
  document.addEventListener('DOMContentLoaded', function () { decorate(document); });
  document.addEventListener('htmx:afterSettle', function () { decorate(document); });
})();
