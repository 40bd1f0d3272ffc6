/* Batch download of a catalog playlist (download/_batch_modal.jte, dialog[data-batch-modal]).
 * A form[data-batch-download] (action /discover/download/resolve, field url) opens the modal:
 *   POST /discover/download/batch/prepare (url) -> {planId, title, rows:[{trackId, title, artist,
 *     status ABSENT|PROBABLE|PRESENT, defaultChoice DOWNLOAD|SKIP, sourceDuration?, libraryMatch?}]}
 *   choice step: one row per track with a download checkbox; the split button starts in the chosen
 *   mode: AUTO or AUTO_ANALYZE -> POST .../batch/{planId}/start (mode, download=id...) -> {batchId};
 *   ONE_BY_ONE submits the form as it is (the classic review page);
 *   progress step: GET .../batch/{batchId}/snapshot every second (counters, progressPercent,
 *     latestTitles, inProgress, failures, done); cancel-run, reduce (keeps running in the
 *     background), retry (POST .../retry-failures -> {batchId}), complete (POST .../complete,
 *     a redirect to the enrichment session). */
(function () {
  'use strict';
  var BASE = '/discover/download/batch';
  var POLL_MS = 1000;
  var state = { planId: null, batchId: null, mode: 'AUTO', form: null, timer: null, rows: [] };

  function t(key, fallback) {
    return (window.DiggoI18n && window.DiggoI18n[key]) || fallback;
  }
  function dlg() { return document.getElementById('batch-dl-modal'); }
  function q(sel) { var d = dlg(); return d ? d.querySelector(sel) : null; }
  function qa(sel) { var d = dlg(); return d ? Array.prototype.slice.call(d.querySelectorAll(sel)) : []; }

  /* Fills the labels the template leaves to the script (js.batch.*). */
  function labels() {
    var map = {
      '[data-batch-action="all-skip"]': 'js.batch.all.skip',
      '[data-batch-action="all-download"]': 'js.batch.all.download',
      '[data-batch-action="close"]': 'js.batch.close',
      '[data-batch-action="cancel-run"]': 'js.batch.cancel_run',
      '[data-batch-action="reduce"]': 'js.batch.reduce',
      '[data-batch-action="retry"]': 'js.batch.retry',
      '[data-batch-action="complete"]': 'js.batch.complete'
    };
    Object.keys(map).forEach(function (sel) {
      qa(sel).forEach(function (el) { if (!el.textContent.trim()) el.textContent = t(map[sel], ''); });
    });
    var heads = qa('.batch-dl-table thead th');
    ['js.batch.col.choice', 'js.batch.col.cover', 'js.batch.col.title', 'js.batch.col.artist', 'js.batch.col.status']
      .forEach(function (key, i) {
        var th = heads[i];
        if (!th) return;
        var target = th.querySelector('.visually-hidden') || th;
        if (!target.textContent.trim()) target.textContent = t(key, '');
      });
    qa('[data-batch-stage]').forEach(function (li) {
      var name = li.querySelector('.batch-dl-stage-name');
      if (name && !name.textContent.trim()) name.textContent = t('js.batch.stage.' + li.getAttribute('data-batch-stage'), '');
    });
    qa('[data-batch-counter]').forEach(function (li) {
      var key = li.getAttribute('data-batch-counter');
      if (li.lastChild && li.lastChild.nodeType === 3 && !li.lastChild.textContent.trim()) {
        li.lastChild.textContent = ' ' + t('js.batch.counter.' + key, key);
      }
    });
    var modeKeys = { AUTO: 'auto', AUTO_ANALYZE: 'auto_analyze', ONE_BY_ONE: 'one_by_one' };
    qa('[data-batch-mode]').forEach(function (b) {
      var k = modeKeys[b.getAttribute('data-batch-mode')];
      var title = b.querySelector('.te-save-option-title');
      var hint = b.querySelector('.te-save-option-hint');
      if (title && !title.textContent.trim()) title.textContent = t('js.batch.option.' + k + '.title', '');
      if (hint && !hint.textContent.trim()) hint.textContent = t('js.batch.option.' + k + '.hint', '');
    });
  }

  function step(name) {
    var d = dlg();
    if (!d) return;
    d.setAttribute('data-state', name);
    qa('[data-batch-step]').forEach(function (s) { s.hidden = s.getAttribute('data-batch-step') !== name; });
    qa('[data-batch-footer]').forEach(function (f) { f.hidden = f.getAttribute('data-batch-footer') !== name; });
    var counters = q('[data-batch-counters]');
    if (counters) counters.hidden = !(name === 'progress' || name === 'done');
  }

  function error(text) {
    var box = q('[data-batch-error]');
    if (!box) return;
    box.textContent = text || '';
    box.hidden = !text;
  }

  function json(r) {
    return r.json().catch(function () { return {}; }).then(function (data) {
      if (!r.ok) throw new Error(data.error || String(r.status));
      return data;
    });
  }

  function open(form) {
    var d = dlg();
    if (!d) return false;
    stopPolling();
    state.form = form;
    state.planId = null;
    state.batchId = null;
    labels();
    error('');
    var title = q('[data-batch-title]');
    if (title) title.textContent = form.getAttribute('data-batch-title') || '';
    var sub = q('[data-batch-sub]');
    if (sub) sub.textContent = form.getAttribute('data-batch-source-name') || '';
    var cover = q('[data-batch-cover]');
    if (cover) {
      cover.innerHTML = '';
      var src = form.getAttribute('data-batch-cover');
      if (src) {
        var img = document.createElement('img');
        img.src = src;
        img.alt = '';
        img.referrerPolicy = 'no-referrer';
        cover.appendChild(img);
      }
    }
    var loading = q('[data-batch-loading-text]');
    if (loading) loading.textContent = t('js.batch.loading', '');
    step('loading');
    if (!d.open) d.showModal();
    var url = (form.querySelector('[name="url"]') || {}).value || '';
    fetch(BASE + '/prepare', { method: 'POST', body: new URLSearchParams({ url: url }) })
      .then(json)
      .then(function (data) {
        state.planId = data.planId;
        state.rows = data.rows || [];
        if (data.title && title && !title.textContent) title.textContent = data.title;
        renderRows();
        step('choice');
      })
      .catch(function (e) { error(e.message); });
    return true;
  }

  function statusText(row) {
    var key = 'js.batch.status.' + row.status.toLowerCase();
    var text = t(key, row.status === 'PRESENT' ? 'In the library' : row.status === 'PROBABLE' ? 'Maybe in the library' : 'New');
    if (row.libraryMatch) {
      text += ': ' + [row.libraryMatch.artist, row.libraryMatch.title].filter(Boolean).join(' \u2013 ');
    }
    return text;
  }

  function renderRows() {
    var body = q('[data-batch-rows]');
    if (!body) return;
    body.innerHTML = '';
    state.rows.forEach(function (row) {
      var tr = document.createElement('tr');
      tr.setAttribute('data-status', row.status);
      var c0 = document.createElement('td');
      var box = document.createElement('input');
      box.type = 'checkbox';
      box.value = row.trackId;
      box.checked = row.defaultChoice === 'DOWNLOAD';
      box.setAttribute('data-batch-pick', '');
      c0.appendChild(box);
      var c1 = document.createElement('td');
      var c2 = document.createElement('td');
      c2.textContent = row.title || '';
      var c3 = document.createElement('td');
      c3.textContent = row.artist || '';
      var c4 = document.createElement('td');
      c4.textContent = statusText(row);
      [c0, c1, c2, c3, c4].forEach(function (c) { tr.appendChild(c); });
      body.appendChild(tr);
    });
    updateStart();
  }

  function picked() {
    return qa('[data-batch-pick]').filter(function (b) { return b.checked; }).map(function (b) { return b.value; });
  }

  function updateStart() {
    var primary = q('[data-batch-primary]');
    if (!primary) return;
    var n = picked().length;
    primary.disabled = n === 0 && state.mode !== 'ONE_BY_ONE';
    primary.textContent = state.mode === 'ONE_BY_ONE'
      ? t('js.batch.option.one_by_one.title', 'One by one')
      : t('js.batch.start.auto', 'Download {0} tracks').replace('{0}', n);
  }

  function chooseMode(mode) {
    state.mode = mode;
    qa('[data-batch-mode]').forEach(function (b) {
      b.setAttribute('aria-checked', b.getAttribute('data-batch-mode') === mode ? 'true' : 'false');
    });
    toggleMenu(false);
    var counter = q('[data-batch-counter="analysed"]');
    if (counter) counter.hidden = mode !== 'AUTO_ANALYZE';
    updateStart();
  }

  function toggleMenu(on) {
    var menu = q('[data-batch-menu]');
    var caret = q('[data-batch-caret]');
    if (!menu) return;
    var show = on == null ? menu.hidden : on;
    menu.hidden = !show;
    if (caret) caret.setAttribute('aria-expanded', show ? 'true' : 'false');
  }

  function start() {
    if (state.mode === 'ONE_BY_ONE') {
      var form = state.form;
      close();
      if (form) { form._diggoBatchBypass = true; form.submit(); }
      return;
    }
    var body = new URLSearchParams();
    body.set('mode', state.mode);
    picked().forEach(function (id) { body.append('download', id); });
    error('');
    fetch(BASE + '/' + encodeURIComponent(state.planId) + '/start', { method: 'POST', body: body })
      .then(json)
      .then(function (data) { follow(data.batchId); })
      .catch(function (e) { error(e.message); });
  }

  function follow(batchId) {
    state.batchId = batchId;
    step('progress');
    poll();
  }

  function stopPolling() {
    clearTimeout(state.timer);
    state.timer = null;
  }

  function poll() {
    stopPolling();
    if (!state.batchId) return;
    fetch(BASE + '/' + encodeURIComponent(state.batchId) + '/snapshot', { cache: 'no-store' })
      .then(json)
      .then(function (s) {
        render(s);
        if (s.done) finish(s);
        else if (dlg() && dlg().open) state.timer = setTimeout(poll, POLL_MS);
      })
      .catch(function (e) { error(e.message); });
  }

  function render(s) {
    var pct = q('[data-batch-pct]');
    if (pct) pct.textContent = (s.progressPercent || 0) + ' %';
    Object.keys(s.counters || {}).forEach(function (k) {
      var el = q('[data-batch-count="' + k + '"]');
      if (el) el.textContent = String(s.counters[k]);
    });
    qa('[data-batch-stage]').forEach(function (li) {
      var stage = li.getAttribute('data-batch-stage');
      var latest = li.querySelector('[data-batch-latest]');
      if (latest) latest.textContent = (s.latestTitles && s.latestTitles[stage]) || '\u2014';
      var pill = li.querySelector('[data-batch-pill]');
      var n = (s.inProgress && s.inProgress[stage]) || 0;
      if (pill) pill.textContent = String(n);
      li.classList.toggle('is-active', n > 0);
      var seg = q('[data-batch-seg="' + stage + '"]');
      if (seg) seg.classList.toggle('is-active', n > 0);
    });
    if (s.mode === 'AUTO_ANALYZE') {
      var counter = q('[data-batch-counter="analysed"]');
      if (counter) counter.hidden = false;
    }
  }

  function finish(s) {
    stopPolling();
    step('done');
    var list = q('[data-batch-failures]');
    var failures = s.failures || [];
    if (list) {
      list.innerHTML = '';
      failures.slice(0, 20).forEach(function (f) {
        var li = document.createElement('li');
        li.textContent = (f.title || f.trackId) + (f.detail ? ' \u2014 ' + f.detail : '');
        list.appendChild(li);
      });
    }
    var ft = q('[data-batch-failures-title]');
    if (ft) {
      ft.hidden = failures.length === 0;
      ft.textContent = t('js.batch.counter.failed', 'failed') + ': ' + failures.length;
    }
    var more = q('[data-batch-more]');
    if (more) {
      more.hidden = failures.length <= 20;
      more.textContent = '+' + (failures.length - 20);
    }
    var retry = q('[data-batch-action="retry"]');
    if (retry) retry.hidden = failures.length === 0;
    var complete = q('[data-batch-action="complete"]');
    if (complete) complete.hidden = !(s.importedCount > 0);
  }

  function cancelRun() {
    if (!state.batchId) return;
    fetch(BASE + '/' + encodeURIComponent(state.batchId) + '/cancel', { method: 'POST' })
      .then(function () { poll(); });
  }

  function retry() {
    fetch(BASE + '/' + encodeURIComponent(state.batchId) + '/retry-failures', { method: 'POST' })
      .then(json)
      .then(function (data) { follow(data.batchId); })
      .catch(function (e) { error(e.message); });
  }

  function complete() {
    var form = document.createElement('form');
    form.method = 'POST';
    form.action = BASE + '/' + encodeURIComponent(state.batchId) + '/complete';
    document.body.appendChild(form);
    form.submit();
  }

  function close() {
    stopPolling();
    toggleMenu(false);
    var d = dlg();
    if (d && d.open) d.close();
  }

  document.addEventListener('submit', function (e) {
    var form = e.target;
    if (!form || !form.matches || !form.matches('form[data-batch-download]')) return;
    if (form._diggoBatchBypass) { form._diggoBatchBypass = false; return; }
    if (open(form)) {
      e.preventDefault();
      e.stopImmediatePropagation();
    }
  }, true);

  document.addEventListener('click', function (e) {
    var b = e.target.closest && e.target.closest('[data-batch-action]');
    if (!b || !dlg() || !dlg().contains(b)) return;
    switch (b.getAttribute('data-batch-action')) {
      case 'all-skip': qa('[data-batch-pick]').forEach(function (x) { x.checked = false; }); updateStart(); break;
      case 'all-download': qa('[data-batch-pick]').forEach(function (x) { x.checked = true; }); updateStart(); break;
      case 'start': start(); break;
      case 'menu': toggleMenu(); break;
      case 'choose': chooseMode(b.getAttribute('data-batch-mode')); break;
      case 'close': close(); break;
      case 'cancel-run': cancelRun(); break;
      case 'reduce': close(); break;
      case 'retry': retry(); break;
      case 'complete': complete(); break;
    }
  });

  document.addEventListener('change', function (e) {
    if (e.target.hasAttribute && e.target.hasAttribute('data-batch-pick')) updateStart();
  });
})();
