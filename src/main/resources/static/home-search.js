/* Home search box ([data-home-search]): search-as-you-type over /home/suggest?q=
 * ({query, groups:[{type,label,items:[{label,detail,url,icon,image}]}]}) shown in
 * #home-search-list. Arrow keys move, Enter opens the highlighted item or else submits the
 * form (chat prompt or help search), Escape closes. */
(function () {
  'use strict';
  var DELAY = 150;

  function init(form) {
    if (form._diggoHomeSearch) return;
    var input = form.querySelector('[data-home-search-input]');
    var list = document.getElementById(input ? input.getAttribute('aria-controls') : 'home-search-list');
    if (!input || !list) return;
    form._diggoHomeSearch = true;
    var timer = null;
    var gen = 0;

    function close() {
      list.hidden = true;
      input.setAttribute('aria-expanded', 'false');
      input.removeAttribute('aria-activedescendant');
    }
    function render(data) {
      list.innerHTML = '';
      var n = 0;
      (data.groups || []).forEach(function (g) {
        if (!g.items || !g.items.length) return;
        var head = document.createElement('div');
        head.className = 'home-search-group';
        head.textContent = g.label || '';
        list.appendChild(head);
        g.items.forEach(function (it) {
          var a = document.createElement('a');
          a.className = 'home-search-item';
          a.href = it.url;
          a.id = 'home-search-opt-' + (n++);
          a.setAttribute('role', 'option');
          if (it.image) {
            var img = document.createElement('img');
            img.src = it.image;
            img.alt = '';
            img.width = 28;
            img.height = 28;
            img.loading = 'lazy';
            a.appendChild(img);
          } else {
            var i = document.createElement('i');
            var icon = it.icon || 'fa-magnifying-glass';
            i.className = (/\bfa-(solid|regular|brands)\b/.test(icon) ? '' : 'fa-solid ') + icon;
            i.setAttribute('aria-hidden', 'true');
            a.appendChild(i);
          }
          var text = document.createElement('span');
          text.className = 'home-search-item-text';
          var label = document.createElement('span');
          label.className = 'home-search-item-label';
          label.textContent = it.label || '';
          text.appendChild(label);
          if (it.detail) {
            var d = document.createElement('span');
            d.className = 'home-search-item-detail';
            d.textContent = it.detail;
            text.appendChild(d);
          }
          a.appendChild(text);
          list.appendChild(a);
        });
      });
      var show = n > 0;
      list.hidden = !show;
      input.setAttribute('aria-expanded', String(show));
    }
    function load() {
      var q = input.value.trim();
      if (!q) { close(); return; }
      var mine = ++gen;
      fetch('/home/suggest?q=' + encodeURIComponent(q), { headers: { Accept: 'application/json' } })
        .then(function (r) { return r.ok ? r.json() : { groups: [] }; })
        .then(function (data) { if (mine === gen) render(data); })
        .catch(function () {});
    }
    input.addEventListener('input', function () {
      clearTimeout(timer);
      timer = setTimeout(load, DELAY);
    });
    input.addEventListener('keydown', function (e) {
      var items = Array.prototype.slice.call(list.querySelectorAll('.home-search-item'));
      var active = list.querySelector('.home-search-item.is-active');
      if ((e.key === 'ArrowDown' || e.key === 'ArrowUp') && !list.hidden && items.length) {
        e.preventDefault();
        var idx = items.indexOf(active);
        if (active) active.classList.remove('is-active');
        var next = items[(idx + (e.key === 'ArrowDown' ? 1 : -1) + items.length) % items.length];
        next.classList.add('is-active');
        input.setAttribute('aria-activedescendant', next.id);
        next.scrollIntoView({ block: 'nearest' });
      } else if (e.key === 'Enter' && active && !list.hidden) {
        e.preventDefault();
        window.location.href = active.href;
      } else if (e.key === 'Escape') {
        close();
      }
    });
    input.addEventListener('blur', function () { setTimeout(close, 150); });
    input.addEventListener('focus', function () { if (input.value.trim()) load(); });
    form.addEventListener('submit', close);
  }

  function scan() { document.querySelectorAll('form[data-home-search]').forEach(init); }
  if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', scan); else scan();
  document.addEventListener('htmx:afterSettle', scan);
})();
