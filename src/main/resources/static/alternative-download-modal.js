/* Download modal (tracks/editor/_download_modal.jte, dialog[data-alt-dl-modal]).
 * It is added to the page by htmx (a match row's download button, hx-target body) or opened by
 * [data-catalog-download-open] buttons (GET /discover/download/modal with data-catalog-*).
 * Lifecycle: "replace" waits for [data-alt-dl-go]; otherwise the job starts at once:
 *   POST /tracks/{id}/alternatives/download/jobs or, without a library track,
 *   POST /discover/download/jobs (source, url, mode) -> {jobId};
 *   SSE /tracks/alternatives/download/jobs/{jobId}/events: snapshot, done, failed, cancelled,
 *   timeout, error (each a job snapshot: phase, bytesDone, bytesTotal, candidates,
 *   sourceCandidates, newTrackId, completeUrl, warnings, error, errorKind, settingsHref,
 *   retryable...);
 *   POST .../{jobId}/choose (choice=same&trackId | source&source | anyway), .../cancel;
 *   GET .../{jobId}/fields once done, and the edited tags are saved with POST /tracks/{id}/field. */
(function () {
  'use strict';
  var STEPS = ['download', 'import', 'analyze'];
  var PHASE_STEP = { queued: 'download', resolving: 'download', awaiting_choice: 'download',
    downloading: 'download', importing: 'import', analyzing: 'analyze' };
  var EDITABLE = { TITLE: 'title', ARTIST: 'artist', GENRE: 'genre', KEY: 'key' };

  function t(key, fallback) {
    return (window.DiggoI18n && window.DiggoI18n[key]) || fallback;
  }
  function q(dlg, sel) { return dlg.querySelector(sel); }
  function show(el, on) { if (el) el.hidden = !on; }
  function fmtDuration(sec) {
    if (sec == null || sec <= 0) return '';
    sec = Math.round(sec);
    return Math.floor(sec / 60) + ':' + String(sec % 60).padStart(2, '0');
  }

  function Modal(dlg) {
    this.dlg = dlg;
    this.jobId = null;
    this.source = null;
    this.fields = null;
    dlg._altDl = this;
  }

  Modal.prototype.state = function (name) { this.dlg.setAttribute('data-state', name); };

  Modal.prototype.box = function (name, text) {
    var el = q(this.dlg, '[data-alt-dl-' + name + ']');
    if (!el) return;
    el.textContent = text || '';
    el.hidden = !text;
  };

  Modal.prototype.buttons = function (visible) {
    var dlg = this.dlg;
    ['go', 'close', 'cancel', 'anyway', 'retry', 'save', 'complete', 'settings'].forEach(function (b) {
      show(q(dlg, '[data-alt-dl-' + b + ']'), visible.indexOf(b) >= 0);
    });
  };

  Modal.prototype.start = function () {
    var self = this, dlg = this.dlg;
    var trackId = dlg.getAttribute('data-track-id') || '';
    var body = new URLSearchParams();
    body.set('source', dlg.getAttribute('data-source') || '');
    body.set('url', dlg.getAttribute('data-url') || '');
    body.set('mode', dlg.getAttribute('data-mode') || 'alongside');
    var url = trackId ? '/tracks/' + encodeURIComponent(trackId) + '/alternatives/download/jobs'
      : '/discover/download/jobs';
    show(q(dlg, '[data-alt-dl-confirm]'), false);
    show(q(dlg, '[data-alt-dl-progress]'), true);
    ['error', 'error-detail', 'warning', 'success'].forEach(function (n) { self.box(n, ''); });
    this.state('starting');
    this.buttons(['cancel']);
    this.caption(t('js.alt_dl.starting', 'Starting\u2026'), null);
    fetch(url, { method: 'POST', body: body }).then(function (r) {
      if (!r.ok) return r.text().then(function (txt) { throw new Error(txt || String(r.status)); });
      return r.json();
    }).then(function (data) {
      self.jobId = data.jobId;
      self.follow();
    }).catch(function (e) {
      self.fail({ error: e.message });
    });
  };

  Modal.prototype.follow = function () {
    var self = this;
    this.stop();
    var es = new EventSource('/tracks/alternatives/download/jobs/' + encodeURIComponent(this.jobId) + '/events');
    this.source = es;
    function parse(e) { try { return JSON.parse(e.data); } catch (err) { return null; } }
    es.addEventListener('snapshot', function (e) { var s = parse(e); if (s) self.render(s); });
    es.addEventListener('done', function (e) { self.stop(); self.done(parse(e) || {}); });
    es.addEventListener('failed', function (e) { self.stop(); self.fail(parse(e) || {}); });
    es.addEventListener('cancelled', function () { self.stop(); self.close(); });
    es.addEventListener('timeout', function () { self.stop(); self.poll(); });
    es.addEventListener('error', function (e) {
      var s = e.data ? parse(e) : null;
      self.stop();
      if (s && s.error) self.fail(s); else self.poll();
    });
  };

  /* After a dropped stream: read the snapshot, follow again while it runs. */
  Modal.prototype.poll = function () {
    var self = this;
    if (!this.jobId || !this.dlg.isConnected) return;
    fetch('/tracks/alternatives/download/jobs/' + encodeURIComponent(this.jobId)).then(function (r) {
      if (!r.ok) throw new Error(String(r.status));
      return r.json();
    }).then(function (s) {
      if (s.phase === 'done') self.done(s);
      else if (s.phase === 'failed') self.fail(s);
      else if (s.phase === 'cancelled') self.close();
      else { self.render(s); setTimeout(function () { self.follow(); }, 1000); }
    }).catch(function () { self.fail({}); });
  };

  Modal.prototype.stop = function () {
    if (this.source) this.source.close();
    this.source = null;
  };

  Modal.prototype.caption = function (text, pct) {
    var dlg = this.dlg;
    var cap = q(dlg, '[data-alt-dl-caption]');
    if (cap) cap.textContent = text || '';
    var p = q(dlg, '[data-alt-dl-percent]');
    if (p) p.textContent = pct == null ? '' : pct + '%';
    var fill = q(dlg, '[data-alt-dl-fill]');
    if (fill) fill.style.width = (pct == null ? 0 : pct) + '%';
    var bar = q(dlg, '[data-alt-dl-bar]');
    if (bar) bar.setAttribute('aria-valuenow', String(pct == null ? 0 : pct));
  };

  Modal.prototype.steps = function (current, finished) {
    var idx = STEPS.indexOf(current);
    this.dlg.querySelectorAll('[data-step], [data-step-label]').forEach(function (el) {
      var s = el.getAttribute('data-step') || el.getAttribute('data-step-label');
      var i = STEPS.indexOf(s);
      el.classList.toggle('is-done', finished || i < idx);
      el.classList.toggle('is-active', !finished && i === idx);
    });
  };

  Modal.prototype.render = function (s) {
    this.state(s.phase);
    var step = PHASE_STEP[s.phase] || 'download';
    this.steps(step, false);
    var pct = null;
    if (s.phase === 'downloading' && s.bytesTotal > 0) pct = Math.min(100, Math.round(s.bytesDone * 100 / s.bytesTotal));
    this.caption(t('js.alt_dl.phase.' + s.phase, s.phase), pct);
    this.fill(s);
    if (s.warnings && s.warnings.length) this.box('warning', s.warnings.join(' '));
    if (s.phase === 'awaiting_choice') this.choices(s); else show(q(this.dlg, '[data-alt-dl-duplicates]'), false);
  };

  Modal.prototype.fill = function (s) {
    var dlg = this.dlg;
    function set(name, value) {
      var dd = q(dlg, '[data-alt-dl-fields] [data-field="' + name + '"]');
      if (!dd || value == null || value === '') return;
      dd.textContent = value;
      dd.classList.remove('alt-dl-skeleton');
    }
    set('title', s.title);
    set('artist', s.artist);
    set('duration', fmtDuration(s.newDurationSec || s.durationSec));
    set('bpm', s.bpm);
    set('key', s.key);
  };

  /* Parked on a choice: the library tracks that look the same and/or the sources to pick. */
  Modal.prototype.choices = function (s) {
    var self = this, dlg = this.dlg;
    show(q(dlg, '[data-alt-dl-duplicates]'), true);
    var cands = s.candidates || [];
    show(q(dlg, '[data-alt-dl-dup-part]'), cands.length > 0);
    show(q(dlg, '[data-alt-dl-dup-lead-one]'), cands.length === 1);
    show(q(dlg, '[data-alt-dl-dup-lead-many]'), cands.length > 1);
    var list = q(dlg, '[data-alt-dl-dup-list]');
    var tpl = q(dlg, 'template[data-alt-dl-dup-row]');
    if (list && tpl) {
      list.innerHTML = '';
      cands.forEach(function (c) {
        var row = tpl.content.firstElementChild.cloneNode(true);
        var img = row.querySelector('[data-alt-dl-dup-cover]');
        if (c.cover) img.src = c.cover; else { img.hidden = true; show(row.querySelector('[data-alt-dl-dup-placeholder]'), true); }
        row.querySelector('[data-alt-dl-dup-title]').textContent = [c.artist, c.title].filter(Boolean).join(' \u2013 ');
        row.querySelector('[data-alt-dl-dup-score]').textContent = c.score != null ? Math.round(c.score * (c.score <= 1 ? 100 : 1)) + '%' : '';
        row.querySelector('[data-alt-dl-dup-meta]').textContent =
          [fmtDuration(c.durationSec), c.year, c.format, c.bitrateKbps ? c.bitrateKbps + ' kbps' : ''].filter(Boolean).join(' \u00b7 ');
        var btn = row.querySelector('[data-alt-dl-same]');
        btn.textContent = t('js.alt_dl.same', 'Same track');
        btn.addEventListener('click', function () { self.choose({ choice: 'same', trackId: c.trackId }); });
        list.appendChild(row);
      });
    }
    var srcs = s.sourceCandidates || [];
    show(q(dlg, '[data-alt-dl-sources]'), srcs.length > 0);
    show(q(dlg, '[data-alt-dl-source-lead]'), !s.sourcesProbable);
    show(q(dlg, '[data-alt-dl-source-lead-probable]'), !!s.sourcesProbable);
    var slist = q(dlg, '[data-alt-dl-source-list]');
    var stpl = q(dlg, 'template[data-alt-dl-source-row]');
    if (slist && stpl) {
      slist.innerHTML = '';
      srcs.forEach(function (c) {
        var row = stpl.content.firstElementChild.cloneNode(true);
        var cover = c.probableMatch && c.probableMatch.cover;
        var img = row.querySelector('[data-alt-dl-source-cover]');
        if (cover) { img.src = cover; img.hidden = false; } else show(row.querySelector('[data-alt-dl-source-placeholder]'), true);
        var logo = row.querySelector('[data-alt-dl-source-logo]');
        if (logo && c.icon) logo.className += ' ' + c.icon;
        row.querySelector('[data-alt-dl-source-title]').textContent = [c.artist, c.title].filter(Boolean).join(' \u2013 ');
        row.querySelector('[data-alt-dl-source-provider]').textContent = c.providerName || c.provider;
        row.querySelector('[data-alt-dl-source-meta]').textContent = fmtDuration(c.durationSec);
        var btn = row.querySelector('[data-alt-dl-source-pick]');
        btn.textContent = t('js.alt_dl.use_source', 'Use this source');
        btn.addEventListener('click', function () { self.choose({ choice: 'source', source: c.key }); });
        slist.appendChild(row);
      });
    }
    this.buttons(cands.length ? ['cancel', 'anyway'] : ['cancel']);
  };

  Modal.prototype.choose = function (params) {
    var self = this;
    if (!this.jobId) return;
    fetch('/tracks/alternatives/download/jobs/' + encodeURIComponent(this.jobId) + '/choose', {
      method: 'POST', body: new URLSearchParams(params)
    }).then(function (r) {
      if (r.status === 204) {
        show(q(self.dlg, '[data-alt-dl-duplicates]'), false);
        self.buttons(['cancel']);
        if (!self.source) self.follow();
      } else {
        return r.text().then(function (txt) { self.box('error', txt || t('js.alt_dl.failed', 'The download failed.')); });
      }
    }).catch(function () { self.box('error', t('js.alt_dl.failed', 'The download failed.')); });
  };

  Modal.prototype.done = function (s) {
    var self = this, dlg = this.dlg;
    this.state('done');
    this.steps('analyze', true);
    this.caption(t('js.alt_dl.phase.done', 'Done'), 100);
    this.fill(s);
    show(q(dlg, '[data-alt-dl-duplicates]'), false);
    this.box('success', t('js.alt_dl.done', 'The track is in your library.'));
    if (s.warnings && s.warnings.length) this.box('warning', s.warnings.join(' '));
    var complete = q(dlg, '[data-alt-dl-complete]');
    var visible = ['close'];
    if (complete && s.completeUrl) {
      complete.setAttribute('data-href', s.completeUrl);
      visible.push('complete');
    }
    this.buttons(visible);
    if (!this.jobId || !s.newTrackId) return;
    fetch('/tracks/alternatives/download/jobs/' + encodeURIComponent(this.jobId) + '/fields', { cache: 'no-store' })
      .then(function (r) { return r.ok ? r.json() : null; })
      .then(function (f) {
        if (!f) return;
        self.fields = f;
        show(q(dlg, '[data-alt-dl-static]'), false);
        show(q(dlg, '[data-alt-dl-edit]'), true);
        dlg.querySelectorAll('[data-alt-dl-input]').forEach(function (input) {
          var name = input.getAttribute('data-alt-dl-input');
          input.value = (f.expected && f.expected[name]) || '';
          if (!EDITABLE[name]) input.readOnly = true;
        });
        var d = q(dlg, '[data-alt-dl-duration]');
        if (d) d.textContent = fmtDuration(f.durationSec);
        self.buttons(visible.concat(['save']));
      });
  };

  Modal.prototype.save = function () {
    var self = this, dlg = this.dlg, f = this.fields;
    if (!f) return;
    var changes = [];
    dlg.querySelectorAll('[data-alt-dl-input]').forEach(function (input) {
      var name = input.getAttribute('data-alt-dl-input');
      if (EDITABLE[name] && input.value !== ((f.expected && f.expected[name]) || '')) {
        changes.push({ field: EDITABLE[name], value: input.value.trim(), name: name });
      }
    });
    var saveBtn = q(dlg, '[data-alt-dl-save]');
    if (saveBtn) saveBtn.disabled = true;
    this.box('save-error', '');
    changes.reduce(function (p, c) {
      return p.then(function () {
        return fetch('/tracks/' + encodeURIComponent(f.trackId) + '/field', {
          method: 'POST', body: new URLSearchParams({ field: c.field, value: c.value })
        }).then(function (r) {
          if (!r.ok) return r.text().then(function (txt) { throw new Error(txt || String(r.status)); });
          f.expected[c.name] = c.value;
        });
      });
    }, Promise.resolve()).then(function () {
      self.box('saved', t('js.alt_dl.saved', 'Saved.'));
    }).catch(function (e) {
      self.box('save-error', e.message);
      if (saveBtn) saveBtn.disabled = false;
    });
  };

  Modal.prototype.fail = function (s) {
    var dlg = this.dlg;
    this.state('failed');
    show(q(dlg, '[data-alt-dl-duplicates]'), false);
    this.caption('', null);
    var kindEl = s.errorKind ? q(dlg, '[data-alt-dl-kind="' + s.errorKind + '"]') : null;
    var text = (kindEl && kindEl.textContent.trim()) || s.error || t('js.alt_dl.failed', 'The download failed.');
    this.box('error', text);
    if (kindEl && s.error && s.error !== text) this.box('error-detail', s.error);
    var visible = ['close'];
    var settings = q(dlg, '[data-alt-dl-settings]');
    if (settings && s.settingsHref) { settings.href = s.settingsHref; visible.push('settings'); }
    if (s.retryable) visible.push('retry');
    this.buttons(visible);
  };

  Modal.prototype.cancel = function () {
    var self = this;
    if (!this.jobId) { this.close(); return; }
    fetch('/tracks/alternatives/download/jobs/' + encodeURIComponent(this.jobId) + '/cancel', { method: 'POST' })
      .then(function () { self.stop(); self.close(); })
      .catch(function () { self.close(); });
  };

  Modal.prototype.close = function () {
    this.stop();
    var dlg = this.dlg;
    if (dlg.open) dlg.close();
    dlg.remove();
  };

  function init(dlg) {
    if (dlg._altDl) return;
    // One modal at a time: an older one left in the page is dropped.
    document.querySelectorAll('dialog[data-alt-dl-modal]').forEach(function (other) {
      if (other !== dlg) { if (other._altDl) other._altDl.close(); else other.remove(); }
    });
    var m = new Modal(dlg);
    var pill = q(dlg, '[data-alt-dl-pill]');
    if (pill && !pill.textContent.trim()) {
      pill.textContent = dlg.getAttribute('data-mode') === 'replace'
        ? t('js.alt_dl.mode.replace', 'Replace') : t('js.alt_dl.mode.alongside', 'Keep both');
    }
    dlg.addEventListener('cancel', function (e) { e.preventDefault(); if (m.jobId && m.source) return; m.close(); });
    dlg.addEventListener('click', function (e) {
      var b = e.target.closest('button, a');
      if (!b || !dlg.contains(b)) return;
      if (b.hasAttribute('data-alt-dl-go')) m.start();
      else if (b.hasAttribute('data-alt-dl-close')) m.close();
      else if (b.hasAttribute('data-alt-dl-cancel')) m.cancel();
      else if (b.hasAttribute('data-alt-dl-retry')) m.start();
      else if (b.hasAttribute('data-alt-dl-anyway')) m.choose({ choice: 'anyway' });
      else if (b.hasAttribute('data-alt-dl-save')) m.save();
      else if (b.hasAttribute('data-alt-dl-complete')) {
        var href = b.getAttribute('data-href');
        m.close();
        if (href) window.location.href = href;
      } else if (b.hasAttribute('data-alt-dl-clear')) {
        var key = q(dlg, '[data-alt-dl-input="KEY"]');
        if (key) { key.value = ''; key.dispatchEvent(new Event('input', { bubbles: true })); }
      } else if (b.hasAttribute('data-alt-dl-wheel')) {
        var input = q(dlg, '[data-alt-dl-input="KEY"]');
        if (input && window.DiggoCamelotPicker) window.DiggoCamelotPicker.open(input);
      }
    });
    dlg.addEventListener('input', function (e) {
      if (e.target.hasAttribute && e.target.hasAttribute('data-alt-dl-input')) {
        var save = q(dlg, '[data-alt-dl-save]');
        if (save) save.disabled = false;
        m.box('saved', '');
      }
    });
    if (!dlg.open) dlg.showModal();
    if (dlg.getAttribute('data-mode') === 'replace') m.buttons(['cancel', 'go']);
    else m.start();
  }

  function scan() {
    document.querySelectorAll('dialog[data-alt-dl-modal]').forEach(init);
  }
  document.addEventListener('htmx:afterSettle', scan);
  document.addEventListener('htmx:load', scan);

  /* Catalog rows: open the modal for a track not in the library yet. */
  document.addEventListener('click', function (e) {
    var btn = e.target.closest && e.target.closest('[data-catalog-download-open]');
    if (!btn) return;
    e.preventDefault();
    var p = new URLSearchParams();
    p.set('source', btn.getAttribute('data-catalog-source') || '');
    p.set('url', btn.getAttribute('data-catalog-url') || '');
    p.set('mode', 'alongside');
    p.set('title', btn.getAttribute('data-catalog-title') || '');
    p.set('artist', btn.getAttribute('data-catalog-artist') || '');
    p.set('duration', btn.getAttribute('data-catalog-duration') || '');
    var cover = btn.getAttribute('data-catalog-cover');
    if (cover) p.set('cover', cover);
    p.set('sourcename', btn.getAttribute('data-catalog-source-name') || '');
    fetch('/discover/download/modal?' + p.toString(), { headers: { 'HX-Request': 'true' } }).then(function (r) {
      return r.text().then(function (html) {
        if (!r.ok) throw new Error(html);
        var tpl = document.createElement('template');
        tpl.innerHTML = html.trim();
        var dlg = tpl.content.querySelector('dialog[data-alt-dl-modal]');
        if (!dlg) throw new Error('');
        document.body.appendChild(dlg);
        if (window.htmx) window.htmx.process(dlg);
        init(dlg);
      });
    }).catch(function (err) {
      if (window.DiggoToast) {
        window.DiggoToast.show((err && err.message) || t('js.alt_dl.failed', 'The download failed.'), { tone: 'danger' });
      }
    });
  });

})();
