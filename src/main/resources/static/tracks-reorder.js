// Reordering a playlist by dragging its rows: active on a playlist table (the table wrap carries
// data-playlist-id) shown in playlist order (no sort, search or filter), and in the assistant's
// playlist pane ([data-reorder-fragment]). The new order of the page is sent as
// POST /playlists/{id}/reorder (page, trackIds); a refusal reloads the list.
(function () {
  'use strict';

  var FILTERS = ['q', 'sort', 'genre', 'key', 'bpm', 'rating', 'year', 'artwork', 'title', 'artist', 'duration',
    'added', 'synced', 'score'];

  var dragging = null;

  function context(row) {
    var frag = row.closest('[data-reorder-fragment]');
    var wrap = row.closest('.tracks-table-wrap');
    var pid = wrap && wrap.getAttribute('data-playlist-id');
    if (frag && !pid) {
      var m = /\/playlists\/([^/]+)\/tracks/.exec(frag.getAttribute('data-reorder-fragment'));
      pid = m ? decodeURIComponent(m[1]) : null;
    }
    if (!pid) return null;
    if (!frag) {
      var p = new URLSearchParams(window.location.search);
      for (var i = 0; i < FILTERS.length; i++) {
        if (p.get(FILTERS[i]) || p.get('minus-' + FILTERS[i])) return null;
      }
    }
    return { pid: pid, tbody: row.parentNode, wrap: wrap, frag: frag,
      page: wrap ? parseInt(wrap.getAttribute('data-page'), 10) || 0 : 0 };
  }

  function reload(ctx) {
    if (ctx.frag && window.htmx) {
      htmx.ajax('GET', ctx.frag.getAttribute('data-reorder-fragment'), { target: ctx.frag, swap: 'innerHTML', select: 'unset' });
    } else if (typeof window.triggerPage === 'function') {
      window.triggerPage(ctx.page);
    }
  }

  document.addEventListener('dragstart', function (e) {
    var row = e.target.closest && e.target.closest('tr.track-row[data-track-id]');
    if (!row) return;
    var ctx = context(row);
    if (!ctx) return;
    dragging = { row: row, ctx: ctx, before: Array.prototype.map.call(ctx.tbody.children, function (r) { return r.dataset.trackId; }).join(',') };
    e.dataTransfer.effectAllowed = 'copyMove';
    row.classList.add('is-reordering');
  });

  document.addEventListener('dragover', function (e) {
    if (!dragging) return;
    var over = e.target.closest && e.target.closest('tr.track-row[data-track-id]');
    if (!over || over.parentNode !== dragging.ctx.tbody || over === dragging.row) return;
    e.preventDefault();
    e.dataTransfer.dropEffect = 'move';
    var r = over.getBoundingClientRect();
    var after = e.clientY > r.top + r.height / 2;
    dragging.ctx.tbody.insertBefore(dragging.row, after ? over.nextSibling : over);
  });

  document.addEventListener('drop', function (e) {
    if (!dragging) return;
    if (e.target.closest && e.target.closest('tr.track-row') && e.target.closest('tbody') === dragging.ctx.tbody) {
      e.preventDefault();
    }
  });

  document.addEventListener('dragend', function () {
    if (!dragging) return;
    var d = dragging;
    dragging = null;
    d.row.classList.remove('is-reordering');
    var ids = Array.prototype.map.call(d.ctx.tbody.querySelectorAll('tr.track-row[data-track-id]'), function (r) { return r.dataset.trackId; });
    if (ids.join(',') === d.before) return;
    var body = new URLSearchParams();
    body.set('page', String(d.ctx.page));
    body.set('trackIds', ids.join(','));
    fetch('/playlists/' + encodeURIComponent(d.ctx.pid) + '/reorder', {
      method: 'POST', headers: { 'Content-Type': 'application/x-www-form-urlencoded' }, body: body.toString()
    }).then(function (r) {
      if (r.ok) return;
      return r.text().then(function (msg) {
        if (window.DiggoToast) window.DiggoToast.show(msg, { tone: 'error' });
        reload(d.ctx);
      });
    }).catch(function () { reload(d.ctx); });
  });
})();
