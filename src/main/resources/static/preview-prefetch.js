// Warms previews before they are clicked: hovering a preview button ([data-preview-url]) for a
// moment opens its audio with preload="metadata", so the redirect and the first bytes are
// resolved by the time the player asks for them. At most a few are kept.
(function () {
  'use strict';

  var warmed = new Map();
  var timer = null;
  var MAX = 6;

  function warm(url) {
    if (!url || warmed.has(url) || typeof Audio !== 'function') return;
    var a = new Audio();
    a.preload = 'metadata';
    a.muted = true;
    a.src = url;
    warmed.set(url, a);
    if (warmed.size > MAX) {
      var first = warmed.keys().next().value;
      var old = warmed.get(first);
      old.removeAttribute('src');
      old.load();
      warmed.delete(first);
    }
  }

  document.addEventListener('pointerover', function (e) {
    var btn = e.target.closest && e.target.closest('[data-preview-url]');
    if (!btn) return;
    clearTimeout(timer);
    timer = setTimeout(function () { warm(btn.getAttribute('data-preview-url')); }, 300);
  });
  document.addEventListener('pointerout', function (e) {
    if (e.target.closest && e.target.closest('[data-preview-url]')) clearTimeout(timer);
  });

  window.DiggoPreviewPrefetch = { warm: warm };
})();
