// Track editor value completions: a field with data-combo (a /metadata/... URL answering a JSON
// array of names) or data-combo-items (a JSON array) gets a <datalist> filled as the user types.
(function () {
  'use strict';

  var timers = new WeakMap();

  function listFor(input) {
    var id = input.getAttribute('list');
    var dl = id && document.getElementById(id);
    if (dl) return dl;
    dl = document.createElement('datalist');
    dl.id = 'te-combo-' + (input.id || Math.random().toString(36).slice(2));
    input.parentNode.appendChild(dl);
    input.setAttribute('list', dl.id);
    return dl;
  }

  function fill(dl, items) {
    dl.innerHTML = '';
    (items || []).slice(0, 50).forEach(function (v) {
      var o = document.createElement('option');
      o.value = v;
      dl.appendChild(o);
    });
  }

  function update(input) {
    var dl = listFor(input);
    var source = input.getAttribute('data-combo');
    var items = [];
    try { items = JSON.parse(input.getAttribute('data-combo-items') || '[]'); } catch (e) { items = []; }
    if (!source) { fill(dl, items); return; }
    var url = source + (source.indexOf('?') < 0 ? '?' : '&') + 'q=' + encodeURIComponent(input.value) + '&limit=50';
    fetch(url).then(function (r) { return r.ok ? r.json() : []; })
      .then(function (names) { fill(dl, Array.isArray(names) && names.length ? names : items); })
      .catch(function () { fill(dl, items); });
  }

  function schedule(input) {
    clearTimeout(timers.get(input));
    timers.set(input, setTimeout(function () { update(input); }, 200));
  }

  document.addEventListener('focusin', function (e) {
    if (e.target.matches && e.target.matches('#te-form .te-input[data-combo], #te-form .te-input[data-combo-items]')) update(e.target);
  });
  document.addEventListener('input', function (e) {
    if (e.target.matches && e.target.matches('#te-form .te-input[data-combo]')) schedule(e.target);
  });
})();
