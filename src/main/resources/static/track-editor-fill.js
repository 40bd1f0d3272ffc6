// Track editor "Fill" tab (the proposals grid): a proposal's take button
// ([data-field][data-value]) copies the value into the matching field of the Infos tab, which
// then counts as an edit; an artwork proposal becomes the pending cover. Before the grid loads,
// the panel follows the search source by source (SSE /tracks/{id}/proposals/progress), then asks
// for the grid, which reuses those answers. "Search again" drops them
// (POST /tracks/{id}/proposals/clear-cache) and searches anew. A source of the summary hides or
// shows its rows; the hidden set is posted to /enrich/source-filter.
(function () {
  'use strict';

  function t(key, fallback) { return (window.DiggoI18n && window.DiggoI18n[key]) || fallback; }

  function fmt(text, a, b) { return text.replace('{0}', String(a)).replace('{1}', String(b)); }

  function sourceIcon(icon) {
    var el;
    if (/^(\/|https?:|data:image\/)/i.test(icon || '')) {
      el = document.createElement('img');
      el.src = icon;
      el.alt = '';
      el.width = 18;
      el.height = 18;
      el.className = 'source-favicon';
    } else {
      el = document.createElement('i');
      el.className = icon || '';
      el.setAttribute('aria-hidden', 'true');
    }
    return el;
  }

  function follow(panel, id, then) {
    var label = t('js.track_editor.fill_searching', 'Searching the catalogues… {0}/{1}');
    var box = document.createElement('div');
    box.className = 'te-fill-progress';
    var head = document.createElement('p');
    head.className = 'te-fill-progress__head';
    head.textContent = fmt(label, 0, '…');
    var list = document.createElement('ul');
    list.className = 'te-fill-progress__list';
    box.appendChild(head);
    box.appendChild(list);
    panel.innerHTML = '';
    panel.appendChild(box);
    var es = new EventSource('/tracks/' + encodeURIComponent(id) + '/proposals/progress');
    var ended = false;
    function end() {
      if (ended) return;
      ended = true;
      es.close();
      then();
    }
    es.addEventListener('source', function (ev) {
      var d = {};
      try { d = JSON.parse(ev.data); } catch (err) { return; }
      head.textContent = fmt(label, d.index, d.total);
      var li = document.createElement('li');
      li.appendChild(sourceIcon(d.iconClass));
      li.appendChild(document.createTextNode(' ' + (d.source || '')));
      list.appendChild(li);
    });
    es.addEventListener('done', end);
    es.addEventListener('error', end);
  }

  // The panel's own request (hx-get .../proposals/fragment) waits for the search to finish.
  document.addEventListener('htmx:confirm', function (e) {
    var panel = e.detail.elt;
    if (!panel || !panel.matches || !panel.matches('#te-body .te-panel[data-panel="fill"]')) return;
    var m = /^\/tracks\/([^/?]+)\/proposals\/fragment/.exec(e.detail.path || '');
    if (!m) return;
    e.preventDefault();
    // A second trigger while the search runs (htmx's revealed, then the tab's) is dropped.
    if (panel.dataset.following) return;
    panel.dataset.following = '1';
    follow(panel, decodeURIComponent(m[1]), function () {
      delete panel.dataset.following;
      e.detail.issueRequest(true);
    });
  });

  document.addEventListener('click', function (e) {
    var again = e.target.closest && e.target.closest('#te-body [data-action="proposals-refresh"]');
    if (!again) return;
    e.preventDefault();
    var panel = again.closest('.te-panel[data-panel="fill"]');
    var root = panel && panel.querySelector('.proposals-editor-root[data-track-id]');
    if (!root || !window.htmx) return;
    var id = root.getAttribute('data-track-id');
    again.disabled = true;
    fetch('/tracks/' + encodeURIComponent(id) + '/proposals/clear-cache', { method: 'POST' })
      .then(function () {
        htmx.ajax('GET', panel.getAttribute('hx-get'), { source: panel, target: panel, swap: 'innerHTML' });
      })
      .catch(function () { again.disabled = false; });
  });

  document.addEventListener('click', function (e) {
    var toggle = e.target.closest && e.target.closest('#te-body .proposals-sources [data-source-toggle]');
    if (!toggle) return;
    e.preventDefault();
    var list = toggle.closest('.proposals-sources');
    var source = toggle.closest('li[data-source]').getAttribute('data-source');
    var hidden = (list.getAttribute('data-hidden') || '').split(',').filter(Boolean);
    var at = hidden.indexOf(source);
    var off = at < 0;
    if (off) hidden.push(source); else hidden.splice(at, 1);
    list.setAttribute('data-hidden', hidden.join(','));
    toggle.setAttribute('aria-pressed', off ? 'false' : 'true');
    document.querySelectorAll('#te-body .proposals-row[data-source="' + CSS.escape(source) + '"]').forEach(function (row) {
      row.hidden = off;
    });
    var body = new URLSearchParams();
    hidden.forEach(function (h) { body.append('hidden', h); });
    fetch('/enrich/source-filter', {
      method: 'POST',
      headers: { 'Content-Type': 'application/x-www-form-urlencoded' },
      body: body.toString()
    });
  });

  function fieldFor(code) {
    var want = String(code || '').toUpperCase();
    var found = null;
    document.querySelectorAll('#te-form .te-field[data-field]').forEach(function (f) {
      if (f.getAttribute('data-field').toUpperCase() === want) found = f;
    });
    return found;
  }

  document.addEventListener('click', function (e) {
    var take = e.target.closest && e.target.closest('#te-body .proposals-take[data-field]');
    if (!take) return;
    e.preventDefault();
    var code = take.getAttribute('data-field');
    var value = take.getAttribute('data-value') || '';
    if (code.toUpperCase() === 'ARTWORK' || code.toLowerCase() === 'artwork') {
      if (window.DiggoTrackEditorTabs && value) window.DiggoTrackEditorTabs.coverFromUrl(value);
      return;
    }
    var field = fieldFor(code);
    var input = field && field.querySelector('.te-input');
    if (!input) return;
    input.value = value;
    if (value === '') field.dataset.cleared = '1'; else delete field.dataset.cleared;
    if (window.DiggoTrackEditor) window.DiggoTrackEditor.refreshField(field);
    take.classList.add('is-taken');
    document.querySelectorAll('#te-body .proposals-take[data-field="' + CSS.escape(code) + '"]').forEach(function (b) {
      if (b !== take) b.classList.remove('is-taken');
    });
  });
})();
