/* External links: inside the desktop shell (window.__TAURI__) they open in the system
 * browser; in a plain browser they open in a new tab. DiggoOpenExternal(url) does the same. */
(function () {
  'use strict';
  function tauriOpen(url) {
    var T = window.__TAURI__;
    if (!T) return false;
    try {
      if (T.opener && T.opener.openUrl) { T.opener.openUrl(url); return true; }
      if (T.shell && T.shell.open) { T.shell.open(url); return true; }
    } catch (e) { /* fall through to the browser path */ }
    return false;
  }
  function openExternal(url) {
    if (!url) return;
    if (tauriOpen(url)) return;
    if (/^mailto:/i.test(url)) { window.location.href = url; return; }
    window.open(url, '_blank', 'noopener');
  }
  window.DiggoOpenExternal = openExternal;

  document.addEventListener('click', function (e) {
    if (!window.__TAURI__ || e.defaultPrevented || e.button !== 0) return;
    var a = e.target.closest && e.target.closest('a[href]');
    if (!a) return;
    var href = a.getAttribute('href');
    var external = /^(https?:|mailto:)/i.test(href) && a.origin !== window.location.origin;
    if (!external) return;
    e.preventDefault();
    openExternal(a.href);
  });
})();
