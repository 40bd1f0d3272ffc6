// Column visibility of the tracks table: right-click on the table head opens a small menu with
// the presets (DiggoTracksPresets) and one checkbox per column (col-* classes); hidden columns
// are kept in localStorage and applied after every table swap.
(function () {
  'use strict';

  var KEY = 'diggo.tracks.hiddenCols';

  function hidden() {
    try { return JSON.parse(localStorage.getItem(KEY) || '[]'); } catch (e) { return []; }
  }

  function save(list) {
    try { localStorage.setItem(KEY, JSON.stringify(list)); } catch (e) { /* ignore */ }
  }

  function colOf(th) {
    var m = /\bcol-([a-z0-9_-]+)/.exec(th.className);
    return m ? m[1] : null;
  }

  function apply(root) {
    var scope = root && root.querySelectorAll ? root : document;
    var off = hidden();
    scope.querySelectorAll('table.tracks-table').forEach(function (table) {
      table.querySelectorAll('th, td').forEach(function (cell) {
        var col = colOf(cell);
        if (col && col !== 'play') cell.hidden = off.indexOf(col) >= 0;
      });
    });
  }

  function closeMenu() {
    var m = document.getElementById('tracks-columns-menu');
    if (m) m.remove();
  }

  function openMenu(table, x, y) {
    closeMenu();
    var menu = document.createElement('div');
    menu.id = 'tracks-columns-menu';
    menu.className = 'diggo-cm tracks-columns-menu';
    menu.setAttribute('role', 'menu');
    menu.style.position = 'fixed';
    menu.style.left = x + 'px';
    menu.style.top = y + 'px';
    menu.style.zIndex = '1000';
    if (window.DiggoTracksPresets) {
      var presets = document.createElement('div');
      presets.className = 'tracks-columns-presets';
      window.DiggoTracksPresets.list.forEach(function (name) {
        var b = document.createElement('button');
        b.type = 'button';
        b.className = 'filter-chip' + (window.DiggoTracksPresets.current() === name ? ' selected' : '');
        b.textContent = name;
        b.addEventListener('click', function () { window.DiggoTracksPresets.set(name); closeMenu(); });
        presets.appendChild(b);
      });
      menu.appendChild(presets);
    }
    var off = hidden();
    table.querySelectorAll('thead th').forEach(function (th) {
      var col = colOf(th);
      if (!col || col === 'play' || col === 'remove') return;
      var label = document.createElement('label');
      label.className = 'filter-check';
      var box = document.createElement('input');
      box.type = 'checkbox';
      box.checked = off.indexOf(col) < 0;
      box.addEventListener('change', function () {
        var list = hidden().filter(function (c) { return c !== col; });
        if (!box.checked) list.push(col);
        save(list);
        apply(document);
      });
      label.appendChild(box);
      label.appendChild(document.createTextNode(' ' + (th.textContent.trim() || col)));
      menu.appendChild(label);
    });
    document.body.appendChild(menu);
  }

  document.addEventListener('contextmenu', function (e) {
    var th = e.target.closest && e.target.closest('table.tracks-table thead');
    if (!th) return;
    e.preventDefault();
    openMenu(th.closest('table'), e.clientX, e.clientY);
  });
  document.addEventListener('mousedown', function (e) {
    if (!e.target.closest || !e.target.closest('#tracks-columns-menu')) closeMenu();
  });
  document.addEventListener('keydown', function (e) { if (e.key === 'Escape') closeMenu(); });

  document.addEventListener('DOMContentLoaded', function () { apply(document); });
  document.addEventListener('htmx:afterSettle', function (e) { apply(e.detail && e.detail.target); });

  window.DiggoTracksColumns = { apply: apply };
})();
