// Tracks search box: keeps the browse context (playlist, folder, filters, sort) on the search
// input's htmx request, mirrors the typed query into the address bar, and shows the
// /tracks/suggest autocomplete ([{text, field, highlight}]) in #search-suggest.
(function () {
  'use strict';

  var KEEP = ['playlist', 'folder', 'session', 'sort', 'dir', 'genre', 'key', 'bpm', 'rating', 'year',
    'artwork', 'title', 'artist', 'duration', 'added', 'synced', 'score',
    'minus-genre', 'minus-key', 'minus-bpm', 'minus-rating', 'minus-year', 'minus-artwork',
    'minus-title', 'minus-artist', 'minus-duration', 'minus-added', 'minus-score'];

  function isSearchInput(el) {
    return el && el.matches && el.matches('.search-bar .search-input');
  }

  // Adds the page's browse context to the search request.
  document.addEventListener('htmx:configRequest', function (e) {
    if (!isSearchInput(e.detail.elt)) return;
    var p = new URLSearchParams(window.location.search);
    KEEP.forEach(function (name) {
      var v = p.get(name);
      if (v !== null && e.detail.parameters[name] === undefined) e.detail.parameters[name] = v;
    });
  });

  document.addEventListener('htmx:afterRequest', function (e) {
    if (!isSearchInput(e.detail.elt) || !e.detail.successful) return;
    var p = new URLSearchParams(window.location.search);
    var q = e.detail.elt.value.trim();
    if (q) p.set('q', q); else p.delete('q');
    p.delete('page');
    p.delete('highlight');
    var qs = p.toString();
    history.replaceState(null, '', window.location.pathname + (qs ? '?' + qs : ''));
    if (typeof window.saveTracksUrl === 'function') window.saveTracksUrl();
  });

  // ---- autocomplete ----
  var timer = null;
  var gen = 0;

  function list() { return document.getElementById('search-suggest'); }

  function close() {
    var ul = list();
    if (!ul) return;
    ul.hidden = true;
    ul.innerHTML = '';
    var input = document.querySelector('.search-bar .search-input');
    if (input) input.setAttribute('aria-expanded', 'false');
  }

  function render(input, items) {
    var ul = list();
    if (!ul) return;
    ul.innerHTML = '';
    items.forEach(function (s, i) {
      var li = document.createElement('li');
      li.setAttribute('role', 'option');
      li.id = 'search-suggest-' + i;
      li.dataset.value = s.text;
      var text = document.createElement('span');
      text.className = 'suggest-text';
      text.textContent = s.text;
      li.appendChild(text);
      if (s.field) {
        var field = document.createElement('span');
        field.className = 'suggest-field';
        field.textContent = s.field;
        li.appendChild(field);
      }
      ul.appendChild(li);
    });
    ul.hidden = items.length === 0;
    input.setAttribute('aria-expanded', items.length ? 'true' : 'false');
  }

  function fetchSuggestions(input) {
    var q = input.value.trim();
    if (q.length < 2) { close(); return; }
    var p = new URLSearchParams(window.location.search);
    var scope = new URLSearchParams();
    KEEP.forEach(function (name) { if (p.get(name) !== null) scope.set(name, p.get(name)); });
    scope.set('q', q);
    var mine = ++gen;
    fetch('/tracks/suggest?' + scope.toString())
      .then(function (r) { return r.ok ? r.json() : []; })
      .then(function (items) {
        if (mine !== gen || document.activeElement !== input) return;
        render(input, Array.isArray(items) ? items : []);
      })
      .catch(function () { /* suggestions are optional */ });
  }

  function pick(input, value) {
    input.value = value;
    close();
    if (window.htmx) htmx.trigger(input, 'input');
    input.dispatchEvent(new Event('change', { bubbles: true }));
  }

  document.addEventListener('input', function (e) {
    var input = e.target;
    if (!isSearchInput(input)) return;
    clearTimeout(timer);
    timer = setTimeout(function () { fetchSuggestions(input); }, 180);
  });

  document.addEventListener('keydown', function (e) {
    var input = e.target;
    if (!isSearchInput(input)) return;
    var ul = list();
    if (!ul || ul.hidden) return;
    var items = Array.prototype.slice.call(ul.querySelectorAll('li'));
    var active = ul.querySelector('li.active');
    var idx = items.indexOf(active);
    if (e.key === 'ArrowDown' || e.key === 'ArrowUp') {
      e.preventDefault();
      if (active) active.classList.remove('active');
      var next = e.key === 'ArrowDown' ? items[(idx + 1) % items.length] : items[(idx - 1 + items.length) % items.length];
      if (next) {
        next.classList.add('active');
        input.setAttribute('aria-activedescendant', next.id);
      }
    } else if (e.key === 'Enter' && active) {
      e.preventDefault();
      pick(input, active.dataset.value);
    } else if (e.key === 'Escape') {
      close();
    }
  });

  document.addEventListener('mousedown', function (e) {
    var li = e.target.closest && e.target.closest('#search-suggest li');
    if (!li) return;
    e.preventDefault();
    var input = document.querySelector('.search-bar .search-input');
    if (input) pick(input, li.dataset.value);
  });

  document.addEventListener('focusout', function (e) {
    if (isSearchInput(e.target)) setTimeout(close, 150);
  });
})();
