// Track editor dialog (tracks/editor/_dialog + _body). DiggoTrackEditor.open(ids) asks
// POST /tracks/editor/open for the dialog and shows it in #track-editor-host; a click on a track
// title or a double-click on a track row opens it too. The form only posts what changed:
// set.<FIELD> for an edited field, clear=<FIELD> for an emptied one, with expected.<FIELD>.<id>
// (the values shown when the editor opened, data-expected aligned with the dialog's data-ids)
// so the server can report concurrent changes. A saved reply triggers diggoTrackEditorSaved
// ({message, ids, ...}); refusals (400/409/422/500) come back as a new body, which is swapped in.
// A /tracks?edit=<id>&tab=<tab> link (the enrich wizard's, the versions task's) opens the editor
// on that tab. Inside a completion session (?session=), the footer's [data-save-next] box posts
// /enrich/save-action and sets the save button's action; a save with SAVE_AND_NEXT opens the
// session's next track on its Fill tab (/tracks/editor/nav).
(function () {
  'use strict';

  function t(key, fallback) { return (window.DiggoI18n && window.DiggoI18n[key]) || fallback; }

  function host() { return document.getElementById('track-editor-host'); }
  function dialog() { return document.getElementById('track-editor'); }
  function isPage(d) { return d && d.classList.contains('te-dialog--page'); }

  function ids() {
    var d = dialog();
    if (!d) return [];
    try { return JSON.parse(d.getAttribute('data-ids') || '[]'); } catch (e) { return []; }
  }

  function open(list, tab) {
    list = (list || []).filter(Boolean);
    if (!list.length) return Promise.resolve();
    var body = new URLSearchParams();
    body.set('ids', list.join(','));
    return fetch('/tracks/editor/open', {
      method: 'POST',
      headers: { 'Content-Type': 'application/x-www-form-urlencoded', 'HX-Request': 'true' },
      body: body.toString()
    }).then(function (r) { return r.text().then(function (html) { return { ok: r.ok, html: html }; }); })
      .then(function (res) {
        var h = host();
        if (!h) return;
        close();
        h.innerHTML = res.html;
        var d = dialog();
        if (!d) return;
        if (window.htmx) htmx.process(h);
        // The close event comes later: by then another track may have taken the host.
        d.addEventListener('close', function () { if (h.contains(d)) h.innerHTML = ''; });
        if (!d.open) d.showModal();
        if (tab && window.DiggoTrackEditorTabs) window.DiggoTrackEditorTabs.show(tab);
        document.dispatchEvent(new CustomEvent('diggo:trackEditorOpened', { detail: { ids: list } }));
      })
      .catch(function () {
        if (window.DiggoAlert) window.DiggoAlert.show(t('error.generic', 'Something went wrong.'));
      });
  }

  function param(name) { return new URLSearchParams(window.location.search).get(name); }

  var lastSaveAction = null;

  // Opens the session's track after the current one, or closes the editor at the end.
  function openNext(session) {
    var current = ids()[0];
    return fetch('/tracks/editor/nav?id=' + encodeURIComponent(current) + '&session=' + encodeURIComponent(session))
      .then(function (r) { return r.ok ? r.json() : null; })
      .then(function (body) {
        if (!body || !body.next) { close(); return; }
        var p = new URLSearchParams(window.location.search);
        p.set('edit', body.next.id);
        p.set('tab', 'fill');
        history.replaceState(history.state, '', window.location.pathname + '?' + p.toString());
        return open([body.next.id], 'fill');
      })
      .catch(function () { close(); });
  }

  function showSaveNext() {
    var box = document.querySelector('#te-form [data-save-next]');
    if (box) box.hidden = !param('session');
  }

  function close() {
    var d = dialog();
    if (!d || isPage(d)) return;
    if (d.open) d.close();
    var h = host();
    if (h && h.contains(d)) h.innerHTML = '';
  }

  // ---- pending state ----

  function fieldInput(field) { return field.querySelector('.te-input'); }

  function refreshField(field) {
    var input = fieldInput(field);
    if (!input) return;
    var orig = input.getAttribute('data-orig') || '';
    var value = input.value;
    var status;
    if (field.dataset.cleared === '1' && value === '') status = 'CLEARED';
    else status = value === orig ? 'UNCHANGED' : 'MODIFIED';
    // A mixed field left empty keeps its per-track values.
    if (status === 'MODIFIED' && value === '' && field.dataset.cleared !== '1' && input.placeholder) status = 'UNCHANGED';
    field.setAttribute('data-status', status);
    field.classList.toggle('te-field--modified', status === 'MODIFIED');
    field.classList.toggle('te-field--cleared', status === 'CLEARED');
    refreshSave();
  }

  function hasPending(form) {
    if (!form) return false;
    if (form.querySelector('.te-field[data-status="MODIFIED"], .te-field[data-status="CLEARED"]')) return true;
    if (form.querySelector('.te-pl-row[data-change="add"], .te-pl-row[data-change="remove"]')) return true;
    return false;
  }

  function refreshSave() {
    var form = document.getElementById('te-form');
    if (!form) return;
    var btn = form.querySelector('.te-footer button[type="submit"]');
    if (!btn) return;
    if (hasPending(form)) btn.removeAttribute('data-idle');
    else btn.setAttribute('data-idle', '');
  }

  document.addEventListener('input', function (e) {
    var field = e.target.closest && e.target.closest('#te-form .te-field[data-field]');
    if (!field || !e.target.classList.contains('te-input')) return;
    if (e.target.value !== '') delete field.dataset.cleared;
    refreshField(field);
  });

  document.addEventListener('click', function (e) {
    var el = e.target;
    if (!el.closest) return;
    var d = dialog();
    if (!d || !d.contains(el)) return;
    var action = el.closest('[data-action]');
    if (!action) return;
    var name = action.getAttribute('data-action');
    var field = action.closest('.te-field');
    if (name === 'close') {
      if (!isPage(d)) { e.preventDefault(); close(); }
    } else if (name === 'clear' && field && fieldInput(field)) {
      var input = fieldInput(field);
      input.value = '';
      field.dataset.cleared = '1';
      refreshField(field);
      input.focus();
    } else if (name === 'values' && field) {
      var pop = document.getElementById(action.getAttribute('aria-controls'));
      if (pop) pop.hidden = !pop.hidden;
    } else if (name === 'pick-value' && field) {
      var inp = fieldInput(field);
      inp.value = action.getAttribute('data-value') || '';
      if (inp.value === '') field.dataset.cleared = '1'; else delete field.dataset.cleared;
      var list = action.closest('.te-values');
      if (list) list.hidden = true;
      refreshField(field);
    }
  });

  // Only what changed is posted.
  document.addEventListener('htmx:configRequest', function (e) {
    var form = e.detail.elt && e.detail.elt.closest && e.detail.elt.closest('#te-form');
    if (!form || e.detail.path !== '/tracks/editor/save') return;
    var list = ids();
    var out = {};
    out.ids = list.join(',');
    var p = e.detail.parameters;
    if (p.overwrite) out.overwrite = p.overwrite;
    if (p.saveAction) out.saveAction = p.saveAction;
    lastSaveAction = p.saveAction || null;
    var clear = [];
    form.querySelectorAll('.te-field[data-field]').forEach(function (field) {
      var code = field.getAttribute('data-field');
      var status = field.getAttribute('data-status');
      if (status !== 'MODIFIED' && status !== 'CLEARED') return;
      var expected = [];
      try { expected = JSON.parse(field.getAttribute('data-expected') || '[]'); } catch (err) { expected = []; }
      if (code === 'ARTWORK') {
        if (status === 'CLEARED') clear.push('ARTWORK');
        else out['set.ARTWORK'] = field.getAttribute('data-artwork-id') || '';
        list.forEach(function (id, i) { if (expected[i] !== undefined && expected[i] !== null) out['expectedArtwork.' + id] = expected[i]; });
        return;
      }
      var input = fieldInput(field);
      if (!input) return;
      if (status === 'CLEARED' || input.value.trim() === '') clear.push(code);
      else out['set.' + code] = input.value;
      list.forEach(function (id, i) {
        if (expected[i] !== undefined && expected[i] !== null) out['expected.' + code + '.' + id] = expected[i];
      });
    });
    if (clear.length) out.clear = clear;
    var add = [], remove = [];
    form.querySelectorAll('.te-pl-row[data-change]').forEach(function (row) {
      var change = row.getAttribute('data-change');
      if (change === 'add') add.push(row.getAttribute('data-pl-id'));
      else if (change === 'remove') remove.push(row.getAttribute('data-pl-id'));
    });
    if (add.length) out['playlists.add'] = add;
    if (remove.length) out['playlists.remove'] = remove;
    if (p.session) out.session = p.session;
    var sp = new URLSearchParams(window.location.search).get('session');
    if (sp && !out.session) out.session = sp;
    if (isPage(dialog())) out.mode = 'page';
    Object.keys(p).forEach(function (k) { delete p[k]; });
    Object.keys(out).forEach(function (k) { p[k] = out[k]; });
  });

  // Refusals carry a new body to show.
  document.addEventListener('htmx:beforeSwap', function (e) {
    var elt = e.detail.requestConfig && e.detail.requestConfig.elt;
    if (!elt || !elt.closest || !elt.closest('#te-form')) return;
    var status = e.detail.xhr.status;
    if (status === 400 || status === 404 || status === 409 || status === 422 || status === 500) {
      var ct = e.detail.xhr.getResponseHeader('Content-Type') || '';
      if (ct.indexOf('text/html') >= 0) {
        e.detail.shouldSwap = true;
        e.detail.isError = false;
      } else if (window.DiggoAlert) {
        window.DiggoAlert.show(e.detail.xhr.responseText || t('error.generic', 'Something went wrong.'));
      }
    }
  });

  document.addEventListener('diggoTrackEditorSaved', function (e) {
    var detail = e.detail || {};
    if (window.DiggoToast && detail.message) window.DiggoToast.show(detail.message, { tone: 'success' });
    if (window.DiggoToast && detail.tagFailures) {
      window.DiggoToast.show(detail.tagFailures.message, { tone: 'warning' });
    }
    if (window.DiggoToast && detail.ratingSkipped) {
      window.DiggoToast.show(detail.ratingSkipped.message, { tone: 'warning' });
    }
    var d = dialog();
    var session = param('session');
    if (d && session && lastSaveAction === 'SAVE_AND_NEXT') {
      if (isPage(d) && window.DiggoTrackEditorNav) window.DiggoTrackEditorNav.go('next');
      else openNext(session);
    } else if (d && isPage(d)) {
      var body = document.getElementById('te-body');
      var url = body && body.getAttribute('data-reload-url');
      if (url && window.htmx) {
        htmx.ajax('GET', url + '&mode=page', { target: '#te-body', swap: 'outerHTML', select: 'unset' });
      }
    } else {
      close();
    }
    if (document.getElementById('tracks-table') && typeof window.triggerPage === 'function') {
      var page = new URLSearchParams(window.location.search).get('page') || 0;
      window.triggerPage(page);
    }
  });

  // Reopened or re-rendered bodies start with their own state.
  document.addEventListener('htmx:afterSettle', function (e) {
    if (e.detail && e.detail.target && e.detail.target.id === 'te-body') { refreshSave(); showSaveNext(); }
  });

  // The chosen action is remembered for the next openings and rides on the save button.
  document.addEventListener('change', function (e) {
    var box = e.target.closest && e.target.closest('#te-form [data-save-next] input[type="checkbox"]');
    if (!box) return;
    var action = box.checked ? 'SAVE_AND_NEXT' : 'SAVE';
    var btn = document.querySelector('#te-form .te-footer button[type="submit"]');
    if (btn) btn.value = action;
    fetch('/enrich/save-action', {
      method: 'POST',
      headers: { 'Content-Type': 'application/x-www-form-urlencoded' },
      body: 'action=' + encodeURIComponent(action)
    });
  });

  document.addEventListener('diggo:trackEditorOpened', showSaveNext);

  // ---- opening from the tracks tables ----

  var clickTimer = null;

  document.addEventListener('click', function (e) {
    if (e.defaultPrevented || e.button !== 0 || e.ctrlKey || e.metaKey || e.shiftKey || e.altKey) return;
    var link = e.target.closest && e.target.closest('tr.track-row td.col-title a[href^="/tracks/"]');
    if (!link || !host()) return;
    var row = link.closest('tr.track-row');
    e.preventDefault();
    clearTimeout(clickTimer);
    // Leaves room for a double-click, which edits the title in place.
    clickTimer = setTimeout(function () { open([row.dataset.trackId]); }, row.hasAttribute('data-cell-edit') ? 260 : 0);
  });

  document.addEventListener('dblclick', function (e) {
    clearTimeout(clickTimer);
    var row = e.target.closest && e.target.closest('tr.track-row[data-track-id]');
    if (!row || !host() || e.target.closest('a, button, input, .cell-edit-editor')) return;
    if (row.hasAttribute('data-cell-edit') && e.target.closest('td[data-field]')) return;
    var sel = window.DiggoTrackSelection ? window.DiggoTrackSelection.ids() : [];
    open(sel.indexOf(row.dataset.trackId) >= 0 && sel.length > 1 ? sel : [row.dataset.trackId]);
  });

  function openFromUrl() {
    var edit = param('edit');
    if (edit && host() && !dialog()) open([edit], param('tab'));
  }

  document.addEventListener('DOMContentLoaded', function () {
    refreshSave();
    showSaveNext();
    openFromUrl();
  });
  // A boosted link (hx-boost) lands without a new page load.
  document.addEventListener('htmx:pushedIntoHistory', openFromUrl);

  window.DiggoTrackEditor = { open: open, close: close, ids: ids, refreshField: refreshField, refreshSave: refreshSave };
})();
