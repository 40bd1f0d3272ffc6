/* <select class="diggo-select" data-look data-color data-icon>: wraps the native select in a
 * styled frame with a leading icon and a chevron. The select itself keeps working (keyboard,
 * onchange, form submit). */
(function () {
  'use strict';
  function enhance(sel) {
    if (sel._diggoSelect || (sel.parentElement && sel.parentElement.classList.contains('diggo-select-wrap'))) return;
    sel._diggoSelect = true;
    var wrap = document.createElement('span');
    wrap.className = 'diggo-select-wrap';
    wrap.setAttribute('data-look', sel.getAttribute('data-look') || 'solid');
    wrap.setAttribute('data-color', sel.getAttribute('data-color') || 'neutral');
    sel.parentNode.insertBefore(wrap, sel);
    var icon = sel.getAttribute('data-icon');
    if (icon) {
      var i = document.createElement('i');
      i.className = 'fa-solid ' + icon + ' diggo-select-icon';
      i.setAttribute('aria-hidden', 'true');
      wrap.appendChild(i);
      wrap.classList.add('has-icon');
    }
    wrap.appendChild(sel);
    var chev = document.createElement('i');
    chev.className = 'fa-solid fa-chevron-down diggo-select-chevron';
    chev.setAttribute('aria-hidden', 'true');
    wrap.appendChild(chev);
    wrap.classList.toggle('is-disabled', sel.disabled);
  }
  function scan(root) {
    var scope = root && root.querySelectorAll ? root : document;
    if (scope.matches && scope.matches('select.diggo-select')) enhance(scope);
    scope.querySelectorAll('select.diggo-select').forEach(enhance);
  }
  window.DiggoSelect = { enhance: scan };
  document.addEventListener('DOMContentLoaded', function () { scan(document); });
  document.addEventListener('htmx:afterSettle', function (e) { scan(e.detail && e.detail.elt); });
})();
