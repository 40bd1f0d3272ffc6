/* Value suggestions for text fields: an input with data-suggest-key="artist|genre|title" and
 * aria-controls naming a listbox gets the library's distinct values from
 * /tracks/column-suggest?col=<key>&q=<typed> (a JSON array of strings). Arrow keys move,
 * Enter or a click picks (input + change events are fired), Escape closes.
 * DiggoSuggestMenu.attach(input, list, fetcher) wires any other input/list pair. */
(function () {
  'use strict';
  var DELAY = 180;

  function attach(input, list, fetcher) {
    if (!input || !list || input._diggoSuggest) return;
    input._diggoSuggest = true;
    var timer = null;
    var gen = 0;

    function close() {
      list.hidden = true;
      input.setAttribute('aria-expanded', 'false');
    }
    function options() { return Array.prototype.slice.call(list.querySelectorAll('[role="option"]')); }
    function render(values) {
      list.innerHTML = '';
      values.forEach(function (v, i) {
        var opt = document.createElement('div');
        opt.setAttribute('role', 'option');
        opt.id = (list.id || 'suggest') + '-opt-' + i;
        opt.className = 'suggest-option';
        opt.textContent = v;
        opt.setAttribute('data-value', v);
        list.appendChild(opt);
      });
      var show = values.length > 0 && document.activeElement === input;
      list.hidden = !show;
      input.setAttribute('aria-expanded', String(show));
    }
    function pick(opt) {
      input.value = opt.getAttribute('data-value');
      input.dispatchEvent(new Event('input', { bubbles: true }));
      input.dispatchEvent(new Event('change', { bubbles: true }));
      close();
    }
    function load() {
      var mine = ++gen;
      Promise.resolve(fetcher(input.value)).then(function (values) {
        if (mine === gen) render(Array.isArray(values) ? values : []);
      }).catch(function () {});
    }
    input.addEventListener('input', function (e) {
      if (!e.isTrusted) return;
      clearTimeout(timer);
      timer = setTimeout(load, DELAY);
    });
    input.addEventListener('focus', load);
    input.addEventListener('blur', function () { setTimeout(close, 150); });
    input.addEventListener('keydown', function (e) {
      if (list.hidden) return;
      var opts = options();
      var active = list.querySelector('.is-active');
      var idx = opts.indexOf(active);
      if (e.key === 'ArrowDown' || e.key === 'ArrowUp') {
        e.preventDefault();
        if (active) active.classList.remove('is-active');
        var next = opts[(idx + (e.key === 'ArrowDown' ? 1 : -1) + opts.length) % opts.length];
        if (next) {
          next.classList.add('is-active');
          input.setAttribute('aria-activedescendant', next.id);
          next.scrollIntoView({ block: 'nearest' });
        }
      } else if (e.key === 'Enter' && active) {
        e.preventDefault();
        pick(active);
      } else if (e.key === 'Escape') {
        e.stopPropagation();
        close();
      }
    });
    list.addEventListener('mousedown', function (e) {
      var opt = e.target.closest('[role="option"]');
      if (!opt) return;
      e.preventDefault();
      pick(opt);
    });
  }

  function columnFetcher(key) {
    return function (q) {
      var url = '/tracks/column-suggest?col=' + encodeURIComponent(key) + '&q=' + encodeURIComponent(q || '') + '&limit=15';
      return fetch(url, { headers: { Accept: 'application/json' } }).then(function (r) { return r.ok ? r.json() : []; });
    };
  }

  window.DiggoSuggestMenu = { attach: attach };

  // Fields are often inside dialogs opened later: wire them on first focus.
  document.addEventListener('focusin', function (e) {
    var input = e.target.closest && e.target.closest('input[data-suggest-key][aria-controls]');
    if (!input || input._diggoSuggest) return;
    var list = document.getElementById(input.getAttribute('aria-controls'));
    if (!list) return;
    attach(input, list, columnFetcher(input.getAttribute('data-suggest-key')));
    input.dispatchEvent(new Event('focus'));
  });
})();
