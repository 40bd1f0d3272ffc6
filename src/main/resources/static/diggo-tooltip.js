/* Styled tooltips for elements with a title: the title moves to data-diggo-title while the
 * pointer (or keyboard focus) is on the element and a .diggo-tooltip bubble shows it. */
(function () {
  'use strict';
  var tip = null;
  var current = null;
  var timer = null;

  function bubble() {
    if (!tip) {
      tip = document.createElement('div');
      tip.className = 'diggo-tooltip';
      tip.setAttribute('role', 'tooltip');
      tip.hidden = true;
      document.body.appendChild(tip);
    }
    return tip;
  }

  function place(el) {
    var r = el.getBoundingClientRect();
    var b = bubble();
    b.style.left = '0px';
    b.style.top = '0px';
    var w = b.offsetWidth;
    var h = b.offsetHeight;
    var left = Math.min(Math.max(8, r.left + r.width / 2 - w / 2), window.innerWidth - w - 8);
    var top = r.top - h - 8;
    if (top < 8) top = r.bottom + 8;
    b.style.left = left + 'px';
    b.style.top = top + 'px';
  }

  function show(el) {
    var text = el.getAttribute('title');
    if (!text) return;
    current = el;
    el.setAttribute('data-diggo-title', text);
    el.removeAttribute('title');
    clearTimeout(timer);
    timer = setTimeout(function () {
      if (current !== el || !el.isConnected) return;
      var b = bubble();
      b.textContent = text;
      b.hidden = false;
      place(el);
    }, 350);
  }

  function hide() {
    clearTimeout(timer);
    if (current && current.hasAttribute('data-diggo-title')) {
      // Restore unless a script changed the title meanwhile.
      if (!current.hasAttribute('title')) current.setAttribute('title', current.getAttribute('data-diggo-title'));
      current.removeAttribute('data-diggo-title');
    }
    current = null;
    if (tip) tip.hidden = true;
  }

  function target(e) {
    var el = e.target.closest && e.target.closest('[title]');
    if (!el || el === document.documentElement || el.tagName === 'IFRAME' || el.closest('svg')) return null;
    return el;
  }

  document.addEventListener('mouseover', function (e) {
    var el = target(e);
    if (el && el !== current) { hide(); show(el); }
  });
  document.addEventListener('mouseout', function (e) {
    if (current && (!e.relatedTarget || !current.contains(e.relatedTarget))) hide();
  });
  document.addEventListener('focusin', function (e) {
    var el = target(e);
    if (el && el !== current && el.matches(':focus-visible')) { hide(); show(el); }
  });
  document.addEventListener('focusout', hide);
  document.addEventListener('mousedown', hide, true);
  window.addEventListener('scroll', hide, true);
  document.addEventListener('htmx:beforeSwap', hide);
})();
