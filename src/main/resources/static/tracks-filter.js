// Tracks filter panel: Camelot wheel, BPM, genre, rating, year, artwork and score facets, the
// active-filter chips and the panel toggle. Every change rewrites the URL query (comma-joined
// lists, "minus-" for exclusions, as QueryFacets reads them) and reloads the table through the
// layout's triggerSort(), whose fragment also refreshes the panel sections out of band.
(function () {
  'use strict';

  function params() { return new URLSearchParams(window.location.search); }

  function listOf(p, name) {
    var raw = p.get(name);
    if (raw === null) return [];
    return raw.split(',');
  }

  function setList(p, name, values) {
    if (values.length) p.set(name, values.join(','));
    else p.delete(name);
  }

  function apply(p) {
    p.delete('page');
    p.delete('highlight');
    var layout = document.querySelector('.tracks-layout[data-filter-fragment]');
    if (layout && window.htmx) {
      var qs = p.toString();
      htmx.ajax('GET', layout.getAttribute('data-filter-fragment') + '?' + qs,
        { target: '#tracks-table', swap: 'innerHTML', select: 'unset' });
      history.pushState(null, '', (layout.getAttribute('data-filter-page') || window.location.pathname) + '?' + qs);
    } else if (typeof window.triggerSort === 'function' && document.getElementById('tracks-table')) {
      window.triggerSort(p.toString());
    } else {
      window.location.href = '/tracks?' + p.toString();
    }
  }

  // Toggles value in name; exclude=true toggles it in minus-name instead (and drops it from name).
  function toggle(name, value, exclude) {
    var p = params();
    var inc = listOf(p, name), exc = listOf(p, 'minus-' + name);
    if (exclude) {
      inc = inc.filter(function (v) { return v !== value; });
      exc = exc.indexOf(value) >= 0 ? exc.filter(function (v) { return v !== value; }) : exc.concat([value]);
    } else {
      exc = exc.filter(function (v) { return v !== value; });
      inc = inc.indexOf(value) >= 0 ? inc.filter(function (v) { return v !== value; }) : inc.concat([value]);
    }
    setList(p, name, inc);
    setList(p, 'minus-' + name, exc);
    apply(p);
  }

  function setSingle(name, value) {
    var p = params();
    p.delete('minus-' + name);
    if (value) p.set(name, value); else p.delete(name);
    apply(p);
  }

  function panel() { return document.getElementById('filter-panel'); }

  function setPanelOpen(open) {
    var el = panel();
    if (!el) return;
    el.hidden = !open;
    var splitter = document.querySelector('[data-pane-splitter="right"]');
    if (splitter) splitter.hidden = !open;
    var btn = document.getElementById('filter-panel-toggle');
    if (btn) btn.setAttribute('aria-expanded', open ? 'true' : 'false');
    try { localStorage.setItem('diggo.tracks.filterPanel', open ? '1' : '0'); } catch (e) { /* private mode */ }
  }

  var CHIP_PARAMS = ['genre', 'key', 'bpm', 'rating', 'year', 'artwork', 'score', 'title', 'artist',
    'duration', 'added', 'synced'];

  function chipLabel(name, value) {
    if (name === 'genre' && value === '') return (window.DiggoI18n && window.DiggoI18n['js.filter.no_genre']) || 'genre: —';
    if ((name === 'bpm' || name === 'year') && value === '0') return name + ': —';
    if (name === 'rating') return '★'.repeat(Math.max(0, Math.min(5, parseInt(value, 10) || 0))) || name + ': 0';
    return name + ': ' + value;
  }

  function renderChips() {
    var host = document.getElementById('filter-chips');
    if (!host) return;
    host.innerHTML = '';
    var p = params();
    CHIP_PARAMS.forEach(function (name) {
      [false, true].forEach(function (minus) {
        var key = minus ? 'minus-' + name : name;
        listOf(p, key).forEach(function (value) {
          var chip = document.createElement('button');
          chip.type = 'button';
          chip.className = 'filter-chip selected' + (minus ? ' is-excluded' : '');
          chip.textContent = (minus ? '− ' : '') + chipLabel(name, value) + ' ×';
          chip.addEventListener('click', function () {
            var q = params();
            setList(q, key, listOf(q, key).filter(function (v) { return v !== value; }));
            apply(q);
          });
          host.appendChild(chip);
        });
      });
    });
    var toggleBtn = document.getElementById('filter-panel-toggle');
    if (toggleBtn) toggleBtn.classList.toggle('has-filters', host.childElementCount > 0);
  }

  document.addEventListener('click', function (e) {
    var t = e.target;
    if (!t.closest) return;
    if (t.closest('#filter-panel-toggle')) {
      var el = panel();
      if (el) setPanelOpen(el.hidden);
      return;
    }
    var slot = t.closest('[data-filter-key]');
    if (slot && slot.closest('#camelot-wheel')) {
      if (slot.classList.contains('is-empty')) return;
      toggle('key', slot.getAttribute('data-filter-key'), e.shiftKey || e.altKey || e.metaKey);
      return;
    }
    if (t.closest('#filter-clear-keys')) {
      var p = params(); p.delete('key'); p.delete('minus-key'); apply(p);
      return;
    }
    var bpm = t.closest('[data-filter-bpm]');
    if (bpm && bpm.tagName !== 'INPUT') { toggle('bpm', bpm.getAttribute('data-filter-bpm'), e.shiftKey || e.altKey); return; }
    var rating = t.closest('[data-filter-rating]');
    if (rating && rating.tagName !== 'INPUT') { toggle('rating', rating.getAttribute('data-filter-rating'), e.shiftKey || e.altKey); return; }
    var decade = t.closest('[data-filter-year-decade]');
    if (decade && decade.tagName !== 'INPUT') { toggle('year', decade.getAttribute('data-filter-year-decade') + 's', e.shiftKey || e.altKey); return; }
    var year = t.closest('[data-filter-year]');
    if (year && year.tagName !== 'INPUT') { toggle('year', year.getAttribute('data-filter-year'), e.shiftKey || e.altKey); return; }
    var art = t.closest('[data-filter-artwork]');
    if (art) {
      var v = art.getAttribute('data-filter-artwork');
      setSingle('artwork', v === 'UNSET' ? '' : v.toLowerCase());
      return;
    }
    var score = t.closest('[data-filter-score]');
    if (score) {
      var q = params();
      q.delete('score'); q.delete('minus-score');
      var mode = score.getAttribute('data-filter-score');
      if (mode === 'ISSUE') q.set('score', 'warn');
      else if (mode === 'HEALTHY') q.set('minus-score', 'warn');
      apply(q);
      return;
    }
    if (t.closest('#filter-clear-all')) {
      var all = params();
      CHIP_PARAMS.forEach(function (name) { all.delete(name); all.delete('minus-' + name); });
      apply(all);
    }
  });

  document.addEventListener('keydown', function (e) {
    if (e.key !== 'Enter' && e.key !== ' ') return;
    var slot = e.target.closest && e.target.closest('#camelot-wheel [data-filter-key]');
    if (!slot) return;
    e.preventDefault();
    toggle('key', slot.getAttribute('data-filter-key'), e.shiftKey);
  });

  document.addEventListener('change', function (e) {
    var t = e.target;
    if (!t.matches || !t.closest('#filter-panel')) return;
    if (t.matches('[data-filter-genre]')) toggle('genre', t.getAttribute('data-filter-genre'), false);
    else if (t.matches('[data-filter-missing-genre]')) toggle('genre', '', false);
    else if (t.matches('[data-filter-missing-bpm]')) toggle('bpm', '0', false);
    else if (t.matches('[data-filter-missing-year]')) toggle('year', '0', false);
    else if (t.matches('[data-filter-bpm]')) toggle('bpm', t.getAttribute('data-filter-bpm'), false);
    else if (t.matches('[data-filter-rating]')) toggle('rating', t.getAttribute('data-filter-rating'), false);
    else if (t.matches('[data-filter-year-decade]')) toggle('year', t.getAttribute('data-filter-year-decade') + 's', false);
    else if (t.matches('[data-filter-year]')) toggle('year', t.getAttribute('data-filter-year'), false);
  });

  function init() {
    renderChips();
    var el = panel();
    if (el) {
      var stored = null;
      try { stored = localStorage.getItem('diggo.tracks.filterPanel'); } catch (e) { /* ignore */ }
      if (stored === '1') setPanelOpen(true);
    }
  }

  window.DiggoTrackFilters = { init: init, toggle: toggle, renderChips: renderChips };

  document.addEventListener('DOMContentLoaded', init);
  document.addEventListener('htmx:pushedIntoHistory', renderChips);
  window.addEventListener('popstate', renderChips);
  document.addEventListener('htmx:afterSettle', function (e) {
    var target = e.detail && e.detail.target;
    if (target && target.id === 'tracks-table') renderChips();
  });
})();
