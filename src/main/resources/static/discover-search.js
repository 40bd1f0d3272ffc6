/* Discover search ([data-discover-search], discover/index.jte). The query (input
 * [data-discover-input], button [data-discover-submit] or Enter) opens
 * GET data-url?q=... (SSE): plan {sources:[{id,name,icon}]}, source-start {source},
 * source-results {source, html} (rows of discover/_search_rows.jte), source-done
 * {source, count, status, ms}, source-error {source, message}, done {sources, hits, ms}.
 * Each source gets a chip [data-discover-chips] that filters the table to it; a source that
 * filled its five rows offers "more" (the same stream with source=id&limit=20). The column
 * buttons [data-sort] sort the rows. A replay (&replay=1) streams a stored search again;
 * discover-history.js calls DiggoDiscoverSearch.run(q, {replay: true}). */
(function () {
  'use strict';
  if (window.DiggoDiscoverSearch) return;
  var DEFAULT_LIMIT = 5;
  var MORE_LIMIT = 20;
  var current = null;
  var filter = null;
  var sortKey = null;
  var sortAsc = true;

  function root() { return document.querySelector('[data-discover-search]'); }
  function part(sel) { var r = root(); return r ? r.querySelector(sel) : null; }
  function msg(name) { var r = root(); return (r && r.getAttribute('data-msg-' + name)) || ''; }

  function hint(text) {
    var h = part('[data-discover-hint]');
    if (h) { h.textContent = text || ''; h.hidden = !text; }
  }

  function stop() {
    if (current) current.close();
    current = null;
  }

  function chip(info) {
    var chips = part('[data-discover-chips]');
    if (!chips) return null;
    var el = chips.querySelector('[data-source="' + CSS.escape(info.id) + '"]');
    if (el) return el;
    el = document.createElement('button');
    el.type = 'button';
    el.className = 'discover-chip is-loading';
    el.setAttribute('data-source', info.id);
    el.setAttribute('aria-pressed', 'false');
    var icon = document.createElement('i');
    icon.className = info.icon || '';
    icon.setAttribute('aria-hidden', 'true');
    var name = document.createElement('span');
    name.className = 'discover-chip-name';
    name.textContent = info.name || info.id;
    var count = document.createElement('span');
    count.className = 'discover-chip-count';
    el.appendChild(icon);
    el.appendChild(name);
    el.appendChild(count);
    chips.appendChild(el);
    return el;
  }

  function applyFilter() {
    var body = part('[data-discover-body]');
    if (!body) return;
    body.querySelectorAll('tr.discover-row').forEach(function (tr) {
      tr.hidden = !!filter && tr.getAttribute('data-source') !== filter;
    });
    var chips = part('[data-discover-chips]');
    if (chips) {
      chips.querySelectorAll('.discover-chip').forEach(function (c) {
        c.setAttribute('aria-pressed', c.getAttribute('data-source') === filter ? 'true' : 'false');
      });
    }
  }

  function applySort() {
    var body = part('[data-discover-body]');
    if (!body || !sortKey) return;
    var rows = Array.prototype.slice.call(body.querySelectorAll('tr.discover-row'));
    rows.sort(function (a, b) {
      var x = a.getAttribute('data-' + sortKey) || '';
      var y = b.getAttribute('data-' + sortKey) || '';
      var c = (sortKey === 'duration' || sortKey === 'year')
        ? (parseFloat(x) || 0) - (parseFloat(y) || 0)
        : x.localeCompare(y, undefined, { sensitivity: 'base' });
      return sortAsc ? c : -c;
    });
    rows.forEach(function (r) { body.appendChild(r); });
  }

  function addRows(source, html, replace) {
    var body = part('[data-discover-body]');
    var table = part('[data-discover-table]');
    if (!body) return;
    if (replace) {
      body.querySelectorAll('tr.discover-row[data-source="' + CSS.escape(source) + '"]').forEach(function (tr) { tr.remove(); });
    }
    var tpl = document.createElement('template');
    tpl.innerHTML = '<table><tbody>' + html + '</tbody></table>';
    var rows = tpl.content.querySelectorAll('tr');
    rows.forEach(function (tr) { body.appendChild(tr); });
    if (table) table.hidden = body.children.length === 0;
    if (window.htmx) window.htmx.process(body);
    applySort();
    applyFilter();
  }

  /* Runs a search (or a replay of a stored one). opts: {replay, source, limit}. */
  function run(q, opts) {
    opts = opts || {};
    var r = root();
    if (!r) return;
    q = (q || '').trim();
    var input = part('[data-discover-input]');
    if (input && input.value !== q) input.value = q;
    var min = parseInt(r.getAttribute('data-min') || '2', 10);
    if (q.length < min) { hint(msg('too-short')); return; }
    stop();
    var single = !!opts.source;
    if (!single) {
      var body = part('[data-discover-body]');
      if (body) body.innerHTML = '';
      var chips = part('[data-discover-chips]');
      if (chips) chips.innerHTML = '';
      var table = part('[data-discover-table]');
      if (table) table.hidden = true;
      filter = null;
    }
    hint('');
    r.classList.add('is-searching');
    var params = new URLSearchParams({ q: q });
    if (opts.replay) params.set('replay', '1');
    if (opts.source) params.set('source', opts.source);
    if (opts.limit) params.set('limit', String(opts.limit));
    var limit = opts.limit || DEFAULT_LIMIT;
    var es = new EventSource(r.getAttribute('data-url') + '?' + params.toString());
    current = es;
    var gotEvent = false;
    function data(e) { gotEvent = true; try { return JSON.parse(e.data); } catch (err) { return {}; } }

    es.addEventListener('plan', function (e) {
      (data(e).sources || []).forEach(chip);
    });
    es.addEventListener('source-start', function (e) {
      var c = chip({ id: data(e).source });
      if (c) c.classList.add('is-loading');
    });
    es.addEventListener('source-results', function (e) {
      var d = data(e);
      addRows(d.source, d.html || '', single);
    });
    es.addEventListener('source-done', function (e) {
      var d = data(e);
      var c = chip({ id: d.source });
      if (!c) return;
      c.classList.remove('is-loading');
      c.classList.toggle('is-empty', !d.count);
      c.querySelector('.discover-chip-count').textContent = String(d.count || 0);
      var more = c.querySelector('.discover-chip-more');
      if (more) more.remove();
      if (!opts.replay && d.count >= limit && limit < MORE_LIMIT) {
        more = document.createElement('span');
        more.className = 'discover-chip-more';
        more.setAttribute('role', 'button');
        more.setAttribute('data-discover-more', d.source);
        more.textContent = msg('more') || '+';
        c.appendChild(more);
      }
    });
    es.addEventListener('source-error', function (e) {
      var d = data(e);
      var c = chip({ id: d.source });
      if (!c) return;
      c.classList.remove('is-loading');
      c.classList.add('is-error');
      c.title = d.message || msg('error');
    });
    es.addEventListener('done', function (e) {
      var d = data(e);
      es.close();
      if (current === es) current = null;
      r.classList.remove('is-searching');
      var body = part('[data-discover-body]');
      if (!single && (!body || !body.children.length)) hint(msg('empty'));
      r.dispatchEvent(new CustomEvent('diggo:discover-done', { bubbles: true, detail: { q: q, hits: d.hits } }));
    });
    es.onerror = function () {
      es.close();
      if (current === es) current = null;
      r.classList.remove('is-searching');
      if (!gotEvent && opts.replay) {
        // The stored search is gone: search again.
        hint(msg('history-gone'));
        setTimeout(function () { run(q); }, 0);
      } else if (!gotEvent) {
        hint(msg('error'));
      }
    };
  }

  document.addEventListener('click', function (e) {
    var t = e.target;
    if (!t.closest || !root() || !root().contains(t)) return;
    if (t.closest('[data-discover-submit]')) {
      e.preventDefault();
      run((part('[data-discover-input]') || {}).value);
      return;
    }
    var more = t.closest('[data-discover-more]');
    if (more) {
      e.preventDefault();
      e.stopPropagation();
      run((part('[data-discover-input]') || {}).value, { source: more.getAttribute('data-discover-more'), limit: MORE_LIMIT });
      return;
    }
    var c = t.closest('.discover-chip');
    if (c) {
      var id = c.getAttribute('data-source');
      filter = filter === id ? null : id;
      applyFilter();
      return;
    }
    var sort = t.closest('[data-sort]');
    if (sort) {
      var key = sort.getAttribute('data-sort');
      sortAsc = sortKey === key ? !sortAsc : true;
      sortKey = key;
      root().querySelectorAll('[data-sort]').forEach(function (b) {
        b.removeAttribute('aria-sort');
        var th = b.closest('th');
        if (th) th.removeAttribute('aria-sort');
      });
      var th = sort.closest('th');
      if (th) th.setAttribute('aria-sort', sortAsc ? 'ascending' : 'descending');
      applySort();
    }
  });

  document.addEventListener('keydown', function (e) {
    if (e.key !== 'Enter' || !e.target.matches || !e.target.matches('[data-discover-input]')) return;
    // The history list handles Enter on a highlighted entry itself.
    var popover = part('[data-discover-history-popover]');
    if (popover && !popover.hidden && popover.querySelector('.is-active')) return;
    e.preventDefault();
    run(e.target.value);
  });

  window.addEventListener('pagehide', stop);
  document.addEventListener('htmx:beforeSwap', function (evt) {
    if (evt.detail && evt.detail.target && evt.detail.target.tagName === 'MAIN') stop();
  });

  window.DiggoDiscoverSearch = { run: run, stop: stop };
})();
