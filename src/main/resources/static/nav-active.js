/* Keeps the main nav highlight in step with the URL after boosted (htmx) navigation.
 * Same rule as NavMenu.sectionOf: the longest matching prefix wins and "/" matches only "/". */
(function () {
  'use strict';
  function matches(path, prefix) {
    if (prefix === '/') return path === '/';
    return path === prefix || path.indexOf(prefix + '/') === 0;
  }
  function update() {
    var path = window.location.pathname;
    var links = document.querySelectorAll('.main-nav a[data-nav-id]');
    var best = null;
    var bestLen = -1;
    links.forEach(function (a) {
      (a.getAttribute('data-nav-prefixes') || '').split(/\s+/).filter(Boolean).forEach(function (p) {
        if (matches(path, p) && p.length > bestLen) { best = a; bestLen = p.length; }
      });
    });
    links.forEach(function (a) {
      var on = a === best;
      a.classList.toggle('active', on);
      if (on) a.setAttribute('aria-current', 'page'); else a.removeAttribute('aria-current');
    });
  }
  document.addEventListener('DOMContentLoaded', update);
  document.addEventListener('htmx:pushedIntoHistory', update);
  document.addEventListener('htmx:replacedInHistory', update);
  document.addEventListener('htmx:historyRestore', update);
  window.addEventListener('popstate', update);
})();
