/* Discover search history: the popover under the search input ([data-discover-history-popover],
 * list [data-discover-history]) lists the stored searches matching what is typed
 * (GET data-history-url?q=... -> [{query, savedAt, label}]). Picking one replays it
 * (DiggoDiscoverSearch.run(query, {replay: true})). Arrow keys move, Enter picks, Escape closes. */
(function () {
  'use strict';
  if (window.__diggoDiscoverHistory) return;
  window.__diggoDiscoverHistory = true;
  var timer = null;
  var gen = 0;

  function root() { return document.querySelector('[data-discover-search]'); }
  function input() { var r = root(); return r ? r.querySelector('[data-discover-input]') : null; }
  function pop() { var r = root(); return r ? r.querySelector('[data-discover-history-popover]') : null; }
  function list() { var r = root(); return r ? r.querySelector('[data-discover-history]') : null; }

  function close() {
    var p = pop();
    if (p) p.hidden = true;
    var i = input();
    if (i) { i.setAttribute('aria-expanded', 'false'); i.removeAttribute('aria-activedescendant'); }
  }

  function items() {
    var l = list();
    return l ? Array.prototype.slice.call(l.querySelectorAll('[role="option"]')) : [];
  }

  function render(entries) {
    var l = list(), p = pop(), i = input();
    if (!l || !p) return;
    l.innerHTML = '';
    entries.forEach(function (entry, n) {
      var li = document.createElement('li');
      li.id = 'discover-history-opt-' + n;
      li.className = 'combo-option';
      li.setAttribute('role', 'option');
      li.setAttribute('data-query', entry.query);
      var q = document.createElement('span');
      q.className = 'combo-option-label';
      q.textContent = entry.query;
      var when = document.createElement('span');
      when.className = 'combo-option-hint';
      when.textContent = entry.label || '';
      li.appendChild(q);
      li.appendChild(when);
      l.appendChild(li);
    });
    p.hidden = entries.length === 0;
    if (i) i.setAttribute('aria-expanded', entries.length ? 'true' : 'false');
  }

  function load() {
    var r = root(), i = input();
    if (!r || !i) return;
    var my = ++gen;
    var url = r.getAttribute('data-history-url') + '?q=' + encodeURIComponent(i.value.trim());
    fetch(url, { cache: 'no-store' }).then(function (res) { return res.ok ? res.json() : []; })
      .then(function (entries) {
        if (my !== gen || document.activeElement !== i) return;
        render(Array.isArray(entries) ? entries : []);
      })
      .catch(function () { close(); });
  }

  function pick(li) {
    var q = li.getAttribute('data-query');
    close();
    if (window.DiggoDiscoverSearch) window.DiggoDiscoverSearch.run(q, { replay: true });
  }

  function move(delta) {
    var all = items();
    if (!all.length) return;
    var cur = all.findIndex(function (li) { return li.classList.contains('is-active'); });
    var next = cur < 0 ? (delta > 0 ? 0 : all.length - 1) : (cur + delta + all.length) % all.length;
    all.forEach(function (li) { li.classList.remove('is-active'); li.removeAttribute('aria-selected'); });
    all[next].classList.add('is-active');
    all[next].setAttribute('aria-selected', 'true');
    input().setAttribute('aria-activedescendant', all[next].id);
    all[next].scrollIntoView({ block: 'nearest' });
  }

  document.addEventListener('focusin', function (e) {
    if (e.target === input()) load();
  });

  document.addEventListener('input', function (e) {
    if (e.target !== input()) return;
    clearTimeout(timer);
    timer = setTimeout(load, 150);
  });

  document.addEventListener('keydown', function (e) {
    if (e.target !== input()) return;
    var p = pop();
    var open = p && !p.hidden;
    if (e.key === 'ArrowDown') { e.preventDefault(); if (!open) load(); else move(1); }
    else if (e.key === 'ArrowUp' && open) { e.preventDefault(); move(-1); }
    else if (e.key === 'Escape' && open) { e.preventDefault(); close(); }
    else if (e.key === 'Enter') {
      var active = open && items().find(function (li) { return li.classList.contains('is-active'); });
      if (active) { e.preventDefault(); pick(active); } else close();
    }
  });

  document.addEventListener('mousedown', function (e) {
    var li = e.target.closest && e.target.closest('[data-discover-history] [role="option"]');
    if (li) { e.preventDefault(); pick(li); return; }
    var p = pop();
    if (p && !p.hidden && !p.contains(e.target) && e.target !== input()) close();
  });
})();
