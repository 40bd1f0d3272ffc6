// Per-column filters of the tracks table: Alt-click (or middle-click) on a column head opens a
// small field; Enter asks /tracks/column-filter (col, value + the current facets) for the new
// query ({query}) and reloads the table with it. Title, artist and genre offer completions from
// /tracks/column-suggest (a JSON array of strings).
(function () {
  'use strict';

  var COLUMNS = ['title', 'artist', 'genre', 'bpm', 'rating', 'duration', 'key', 'added', 'artwork'];
  var SUGGEST = { title: 1, artist: 1, genre: 1 };

  function colOf(th) {
    var m = /\bcol-([a-z]+)/.exec(th.className);
    return m && COLUMNS.indexOf(m[1]) >= 0 ? m[1] : null;
  }

  function close() {
    var pop = document.getElementById('column-filter-pop');
    if (pop) pop.remove();
  }

  function navigate(query) {
    var p = new URLSearchParams(query);
    var cur = new URLSearchParams(window.location.search);
    ['playlist', 'folder', 'session', 'sort', 'dir'].forEach(function (k) {
      if (cur.get(k) !== null && p.get(k) === null) p.set(k, cur.get(k));
    });
    if (typeof window.triggerSort === 'function') window.triggerSort(p.toString());
    else window.location.href = '/tracks?' + p.toString();
  }

  function applyValue(col, value) {
    var p = new URLSearchParams(window.location.search);
    p.delete('page');
    p.set('col', col);
    p.set('value', value);
    fetch('/tracks/column-filter?' + p.toString())
      .then(function (r) { return r.ok ? r.json() : null; })
      .then(function (body) { if (body && typeof body.query === 'string') navigate(body.query); });
  }

  function open(th, col) {
    close();
    var pop = document.createElement('div');
    pop.id = 'column-filter-pop';
    pop.className = 'column-filter-pop combo-popover';
    var input = document.createElement('input');
    input.type = 'text';
    input.className = 'field-input';
    input.setAttribute('data-no-autosave', '1');
    input.value = new URLSearchParams(window.location.search).get(col) || '';
    pop.appendChild(input);
    var list = document.createElement('ul');
    list.className = 'combo-list';
    pop.appendChild(list);
    document.body.appendChild(pop);
    var r = th.getBoundingClientRect();
    pop.style.position = 'fixed';
    pop.style.left = r.left + 'px';
    pop.style.top = (r.bottom + 4) + 'px';
    pop.style.zIndex = '1000';
    input.focus();
    var timer = null;
    input.addEventListener('input', function () {
      if (!SUGGEST[col]) return;
      clearTimeout(timer);
      timer = setTimeout(function () {
        var p = new URLSearchParams(window.location.search);
        var q = new URLSearchParams();
        q.set('col', col);
        q.set('q', input.value);
        q.set('fq', p.get('q') || '');
        p.forEach(function (v, k) { if (k !== 'q' && k !== 'page') q.append(k, v); });
        fetch('/tracks/column-suggest?' + q.toString())
          .then(function (res) { return res.ok ? res.json() : []; })
          .then(function (items) {
            list.innerHTML = '';
            (items || []).forEach(function (s) {
              var li = document.createElement('li');
              li.textContent = s;
              li.dataset.value = s;
              list.appendChild(li);
            });
          });
      }, 200);
    });
    list.addEventListener('mousedown', function (e) {
      var li = e.target.closest('li');
      if (!li) return;
      e.preventDefault();
      close();
      applyValue(col, li.dataset.value);
    });
    input.addEventListener('keydown', function (e) {
      if (e.key === 'Enter') { e.preventDefault(); close(); applyValue(col, input.value); }
      else if (e.key === 'Escape') close();
    });
  }

  function handle(e) {
    var th = e.target.closest && e.target.closest('table.tracks-table thead th');
    if (!th) return;
    var col = colOf(th);
    if (!col) return;
    if ((e.type === 'click' && e.altKey) || (e.type === 'auxclick' && e.button === 1)) {
      e.preventDefault();
      e.stopPropagation();
      open(th, col);
    }
  }
  document.addEventListener('click', handle, true);
  document.addEventListener('auxclick', handle, true);
  document.addEventListener('mousedown', function (e) {
    if (!e.target.closest || !e.target.closest('#column-filter-pop')) close();
  });

  window.DiggoColumnFilters = { open: open, apply: applyValue };
})();
