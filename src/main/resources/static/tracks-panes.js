// Resizable and collapsible side panes of the tracks layouts ([data-pane] with default / min / max
// widths in px). A [data-pane-splitter=side] is dragged (or moved with the arrow keys) to resize,
// [data-pane-collapse=side] hides a pane and shows its rail, [data-pane-expand=side] brings it
// back. Widths and collapsed states are kept in localStorage.
(function () {
  'use strict';

  var KEY = 'diggo.tracks.pane.';

  function store(name, value) {
    try {
      if (value === null) localStorage.removeItem(KEY + name);
      else localStorage.setItem(KEY + name, String(value));
    } catch (e) { /* private mode */ }
  }

  function load(name) {
    try { return localStorage.getItem(KEY + name); } catch (e) { return null; }
  }

  function pane(side) { return document.querySelector('[data-pane="' + side + '"]'); }

  function bounds(el) {
    return {
      min: parseInt(el.getAttribute('data-pane-min'), 10) || 120,
      max: parseInt(el.getAttribute('data-pane-max'), 10) || 800,
      def: parseInt(el.getAttribute('data-pane-default'), 10) || 0
    };
  }

  function setWidth(el, px) {
    var b = bounds(el);
    var w = Math.max(b.min, Math.min(b.max, Math.round(px)));
    el.style.flex = '0 0 ' + w + 'px';
    el.style.width = w + 'px';
    return w;
  }

  function rails(side) {
    return document.querySelectorAll('[data-pane-expand="' + side + '"]');
  }

  function setCollapsed(side, collapsed) {
    var el = pane(side);
    if (!el) return;
    // The filter panel opens through its own toggle; here only its collapse is handled.
    el.hidden = collapsed;
    el.classList.toggle('is-collapsed', collapsed);
    var splitter = document.querySelector('[data-pane-splitter="' + side + '"]');
    if (splitter) splitter.hidden = collapsed;
    rails(side).forEach(function (r) { r.hidden = !collapsed; });
    if (side === 'right') {
      var toggle = document.getElementById('filter-panel-toggle');
      if (toggle) toggle.setAttribute('aria-expanded', collapsed ? 'false' : 'true');
      try { localStorage.setItem('diggo.tracks.filterPanel', collapsed ? '0' : '1'); } catch (e) { /* ignore */ }
      rails(side).forEach(function (r) { r.hidden = true; });
    } else {
      store(side + '.collapsed', collapsed ? '1' : null);
    }
  }

  function expand(side) { setCollapsed(side, false); }
  function collapse(side) { setCollapsed(side, true); }

  function init() {
    document.querySelectorAll('[data-pane]').forEach(function (el) {
      var side = el.getAttribute('data-pane');
      if (el.getAttribute('data-pane-flex') === 'true') return;
      var saved = parseInt(load(side + '.width'), 10);
      if (saved) setWidth(el, saved);
      else if (bounds(el).def) setWidth(el, bounds(el).def);
      if (side !== 'right' && load(side + '.collapsed') === '1') setCollapsed(side, true);
    });
  }

  // Which pane a splitter resizes, and in which direction: a left / leading pane grows when
  // dragging right, a pane after the splitter grows when dragging left.
  function resizeTarget(splitter) {
    var side = splitter.getAttribute('data-pane-splitter');
    var el = pane(side);
    if (!el) return null;
    var before = !!(splitter.compareDocumentPosition(el) & Node.DOCUMENT_POSITION_PRECEDING);
    return { el: el, side: side, sign: before ? 1 : -1 };
  }

  var drag = null;

  document.addEventListener('pointerdown', function (e) {
    var splitter = e.target.closest && e.target.closest('[data-pane-splitter]');
    if (!splitter || e.button !== 0) return;
    var t = resizeTarget(splitter);
    if (!t) return;
    e.preventDefault();
    drag = { t: t, x: e.clientX, w: t.el.getBoundingClientRect().width, splitter: splitter };
    splitter.classList.add('is-dragging');
    document.body.classList.add('pane-resizing');
    try { splitter.setPointerCapture(e.pointerId); } catch (err) { /* ignore */ }
  });

  document.addEventListener('pointermove', function (e) {
    if (!drag) return;
    setWidth(drag.t.el, drag.w + drag.t.sign * (e.clientX - drag.x));
  });

  function endDrag() {
    if (!drag) return;
    store(drag.t.side + '.width', Math.round(drag.t.el.getBoundingClientRect().width));
    drag.splitter.classList.remove('is-dragging');
    document.body.classList.remove('pane-resizing');
    drag = null;
  }
  document.addEventListener('pointerup', endDrag);
  document.addEventListener('pointercancel', endDrag);

  document.addEventListener('dblclick', function (e) {
    var splitter = e.target.closest && e.target.closest('[data-pane-splitter]');
    if (!splitter) return;
    var t = resizeTarget(splitter);
    if (!t) return;
    var def = bounds(t.el).def;
    if (def) setWidth(t.el, def);
    store(t.side + '.width', null);
  });

  document.addEventListener('keydown', function (e) {
    var splitter = e.target.closest && e.target.closest('[data-pane-splitter]');
    if (!splitter || (e.key !== 'ArrowLeft' && e.key !== 'ArrowRight')) return;
    var t = resizeTarget(splitter);
    if (!t) return;
    e.preventDefault();
    var delta = (e.key === 'ArrowRight' ? 16 : -16) * t.sign;
    var w = setWidth(t.el, t.el.getBoundingClientRect().width + delta);
    store(t.side + '.width', w);
  });

  document.addEventListener('click', function (e) {
    if (!e.target.closest) return;
    var collapseBtn = e.target.closest('[data-pane-collapse]');
    if (collapseBtn) {
      collapse(collapseBtn.getAttribute('data-pane-collapse'));
      return;
    }
    var rail = e.target.closest('[data-pane-expand]');
    if (rail && !e.target.closest('[data-rail-open]')) {
      expand(rail.getAttribute('data-pane-expand'));
    }
  });

  window.DiggoTracksPanes = { init: init, expand: expand, collapse: collapse };

  document.addEventListener('DOMContentLoaded', init);
  document.addEventListener('htmx:historyRestore', init);
})();
