/* Help links ([data-diggo-open-help]): the desktop shell opens help in its own window so the
 * app page stays where it is; a plain browser opens it in a new tab. */
(function () {
  'use strict';
  function openHelp(href) {
    var T = window.__TAURI__;
    if (T && T.core && T.core.invoke) {
      T.core.invoke('open_help', { url: new URL(href, window.location.origin).href })
        .catch(function () { window.location.href = href; });
      return;
    }
    window.open(href, 'diggo-help');
  }
  document.addEventListener('click', function (e) {
    if (e.defaultPrevented || e.button !== 0 || e.metaKey || e.ctrlKey || e.shiftKey) return;
    var a = e.target.closest && e.target.closest('a[data-diggo-open-help]');
    if (!a) return;
    // Already on a help page: follow the link normally.
    if (window.location.pathname === '/help' || window.location.pathname.indexOf('/help/') === 0) return;
    e.preventDefault();
    openHelp(a.getAttribute('href') || '/help');
  });
})();
