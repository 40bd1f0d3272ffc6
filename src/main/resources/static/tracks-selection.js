// Track selection in the tracks table: click a row to select it, Ctrl/Cmd-click to add or remove
// it, Shift-click for a range, Ctrl/Cmd+A for every track of the current list (/tracks/ids).
// The selection survives paging; #track-selection-bar shows its size (data-label-one /
// data-label-many, "{0}") and the actions: edit, add to a playlist, remove from the playlist
// shown, analyse (POST /tracks/analyze; the background task shows its progress), reveal the
// files, delete.
(function () {
  'use strict';

  var selected = new Set();
  var anchor = null;

  function t(key, fallback) { return (window.DiggoI18n && window.DiggoI18n[key]) || fallback; }

  function rows() { return Array.prototype.slice.call(document.querySelectorAll('#tracks-table tr.track-row[data-track-id]')); }

  function paint() {
    rows().forEach(function (tr) {
      var on = selected.has(tr.dataset.trackId);
      tr.classList.toggle('is-selected', on);
      tr.setAttribute('aria-selected', on ? 'true' : 'false');
    });
    var bar = document.getElementById('track-selection-bar');
    if (!bar) return;
    var n = selected.size;
    bar.hidden = n === 0;
    var count = bar.querySelector('[data-selection-count]');
    if (count) {
      var label = n === 1 ? bar.getAttribute('data-label-one') : bar.getAttribute('data-label-many');
      count.textContent = (label || '{0}').replace('{0}', String(n));
    }
    var actions = bar.querySelector('[data-selection-actions]');
    if (actions && !actions.dataset.built) buildActions(actions);
    var remove = actions && actions.querySelector('[data-sel-action="remove"]');
    if (remove) remove.hidden = !playlistWrap();
    document.dispatchEvent(new CustomEvent('diggo:selection', { detail: { ids: ids() } }));
  }

  function playlistWrap() { return document.querySelector('#tracks-table .tracks-table-wrap[data-playlist-id]'); }

  function button(action, icon, label) {
    var b = document.createElement('button');
    b.type = 'button';
    b.className = 'tool-btn';
    b.dataset.selAction = action;
    b.title = label;
    b.innerHTML = '<i class="fa-solid ' + icon + '" aria-hidden="true"></i> ';
    b.appendChild(document.createTextNode(label));
    return b;
  }

  function buildActions(host) {
    host.dataset.built = '1';
    host.appendChild(button('edit', 'fa-pen', t('js.selection.edit', 'Edit')));
    host.appendChild(button('playlist', 'fa-list', t('js.selection.add_to_playlist', 'Add to playlist')));
    host.appendChild(button('remove', 'fa-minus', t('js.selection.remove_from_playlist', 'Remove from playlist')));
    host.appendChild(button('analyze', 'fa-wave-square', t('js.selection.analyze', 'Analyse')));
    host.appendChild(button('reveal', 'fa-folder-open', t('js.selection.reveal', 'Show file')));
    host.appendChild(button('delete', 'fa-trash', t('js.selection.delete', 'Delete')));
  }

  function ids() { return Array.from(selected); }

  function clear() { selected.clear(); anchor = null; paint(); }

  function set(list) { selected = new Set(list); paint(); }

  function toast(msg, tone) {
    if (window.DiggoToast && msg) window.DiggoToast.show(msg, { tone: tone || 'info' });
  }

  function reloadTable() {
    if (typeof window.triggerPage === 'function' && document.getElementById('tracks-table')) {
      var p = new URLSearchParams(window.location.search);
      window.triggerPage(p.get('page') || 0);
    }
  }

  function form(data) {
    var body = new URLSearchParams();
    Object.keys(data).forEach(function (k) { body.append(k, data[k]); });
    return { method: 'POST', headers: { 'Content-Type': 'application/x-www-form-urlencoded' }, body: body.toString() };
  }

  function removeFromPlaylist() {
    var wrap = playlistWrap();
    if (!wrap) return;
    var pid = wrap.getAttribute('data-playlist-id');
    fetch('/playlists/' + encodeURIComponent(pid) + '/tracks/remove', form({ ids: ids().join(',') }))
      .then(function (r) { return r.ok ? r.json() : r.text().then(function (m) { throw new Error(m); }); })
      .then(function (body) {
        toast((body.deleted || []).length + ' / ' + body.requested, body.failed && body.failed.length ? 'warning' : 'success');
        clear();
        reloadTable();
      })
      .catch(function (err) { toast(err.message, 'error'); });
  }

  function analyze() {
    fetch('/tracks/analyze', form({ ids: ids().join(',') }))
      .then(function (r) { return r.ok ? r.json() : r.text().then(function (m) { throw new Error(m); }); })
      .then(function (body) {
        if (!body.started) toast(t('js.selection.analyze_none', 'Nothing to analyse.'), 'info');
        else if (window.DiggoBackgroundTasks) window.DiggoBackgroundTasks.refresh();
      })
      .catch(function (err) { toast(err.message, 'error'); });
  }

  function reveal() {
    fetch('/tracks/reveal', form({ ids: ids().join(',') }))
      .then(function (r) { return r.json().catch(function () { return {}; }); })
      .then(function (body) { if (body && body.message) toast(body.message, body.outcome === 'ok' ? 'info' : 'error'); });
  }

  // Bulk playlist picker: the picker fragment with bulk=1 lists [data-bulk-add] buttons.
  function pickPlaylist(btn) {
    var list = ids();
    if (!list.length) return;
    var host = document.getElementById('selection-playlist-picker');
    if (host) { host.remove(); return; }
    host = document.createElement('div');
    host.id = 'selection-playlist-picker';
    host.className = 'selection-playlist-picker';
    btn.parentNode.appendChild(host);
    fetch('/tracks/' + encodeURIComponent(list[0]) + '/playlists/picker?bulk=1')
      .then(function (r) { return r.text(); })
      .then(function (html) {
        host.innerHTML = html;
        var input = host.querySelector('.picker-filter-input');
        if (input) input.focus();
      });
  }

  function addToPlaylist(pid, name) {
    var list = ids();
    var done = 0, failed = 0;
    var chain = Promise.resolve();
    list.forEach(function (id) {
      chain = chain.then(function () {
        return fetch('/tracks/' + encodeURIComponent(id) + '/playlists/' + encodeURIComponent(pid), { method: 'POST' })
          .then(function (r) { if (r.ok) done++; else failed++; })
          .catch(function () { failed++; });
      });
    });
    chain.then(function () {
      var host = document.getElementById('selection-playlist-picker');
      if (host) host.remove();
      toast((name ? name + ' · ' : '') + '+' + done + (failed ? ' (' + failed + ' ✗)' : ''), failed ? 'warning' : 'success');
      document.body.dispatchEvent(new CustomEvent('diggoPlaylistsChanged', { bubbles: true }));
    });
  }

  document.addEventListener('click', function (e) {
    var t0 = e.target;
    if (!t0.closest) return;
    if (t0.closest('[data-selection-clear]')) { e.preventDefault(); clear(); return; }
    var bulk = t0.closest('#selection-playlist-picker [data-bulk-add]');
    if (bulk) { addToPlaylist(bulk.getAttribute('data-bulk-add'), bulk.getAttribute('data-bulk-name')); return; }
    var act = t0.closest('#track-selection-bar [data-sel-action]');
    if (act) {
      var a = act.dataset.selAction;
      if (a === 'edit' && window.DiggoTrackEditor) window.DiggoTrackEditor.open(ids());
      else if (a === 'playlist') pickPlaylist(act);
      else if (a === 'remove') removeFromPlaylist();
      else if (a === 'analyze') analyze();
      else if (a === 'reveal') reveal();
      else if (a === 'delete' && window.DiggoTrackDelete) window.DiggoTrackDelete.open(ids());
      return;
    }
    var tr = t0.closest('#tracks-table tr.track-row[data-track-id]');
    if (!tr || t0.closest('a, button, input, select, textarea, label, .cell-edit-editor')) return;
    var id = tr.dataset.trackId;
    if (e.shiftKey && anchor) {
      var all = rows().map(function (r) { return r.dataset.trackId; });
      var i = all.indexOf(anchor), j = all.indexOf(id);
      if (i >= 0 && j >= 0) {
        all.slice(Math.min(i, j), Math.max(i, j) + 1).forEach(function (x) { selected.add(x); });
      }
      window.getSelection && window.getSelection().removeAllRanges();
    } else if (e.ctrlKey || e.metaKey) {
      if (selected.has(id)) selected.delete(id); else selected.add(id);
      anchor = id;
    } else {
      var only = selected.size === 1 && selected.has(id);
      selected.clear();
      if (!only) selected.add(id);
      anchor = id;
    }
    paint();
  });

  document.addEventListener('keydown', function (e) {
    var tag = (e.target.tagName || '').toLowerCase();
    if (tag === 'input' || tag === 'textarea' || tag === 'select' || e.target.isContentEditable) return;
    if (!document.getElementById('track-selection-bar')) return;
    if ((e.ctrlKey || e.metaKey) && e.key.toLowerCase() === 'a') {
      e.preventDefault();
      var p = new URLSearchParams(window.location.search);
      p.delete('page');
      fetch('/tracks/ids?' + p.toString())
        .then(function (r) { return r.ok ? r.json() : { ids: [] }; })
        .then(function (body) { set(body.ids || []); });
    } else if (e.key === 'Escape' && selected.size) {
      clear();
    } else if ((e.key === 'Delete' || e.key === 'Backspace') && selected.size && window.DiggoTrackDelete) {
      e.preventDefault();
      window.DiggoTrackDelete.open(ids());
    }
  });

  document.addEventListener('htmx:afterSettle', function (e) {
    if (e.detail && e.detail.target && e.detail.target.id === 'tracks-table') paint();
  });
  document.addEventListener('DOMContentLoaded', paint);

  window.DiggoTrackSelection = { ids: ids, clear: clear, set: set, refresh: paint };
})();
