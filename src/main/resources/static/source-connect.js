/* Source connection assistant. [data-source-connect=id] (optional data-start-step,
 * data-fallback-url) loads GET /sources/{id}/connect as an htmx request: the answer is
 * dialog#connect-dialog (sources/_connect_dialog.jte + sources/connect_<id>.jte) with
 * data-connect-source, -driver, -total, -start, -redirect-uri and data-connect-alert-<code>
 * texts; without an assistant the server redirects to the settings page, which is opened instead.
 * Steps are section[data-connect-step=n]; [data-connect-go=n], [data-connect-back],
 * [data-connect-next], [data-connect-close] move between them, the dots [data-connect-dot]
 * follow. A source's own script registers a driver
 *   DiggoSourceConnect.register(driverId, {enter(step, wiz), next(step, wiz) -> Promise|false})
 * for its steps; the feature step (checkboxes [data-connect-feature]) is common: its "next" saves
 * POST /settings/plugins/{id}/features (wizard=1). */
(function () {
  'use strict';
  var drivers = {};
  var current = null;

  function t(key, fallback) {
    return (window.DiggoI18n && window.DiggoI18n[key]) || fallback;
  }

  function Wizard(dlg) {
    this.dlg = dlg;
    this.source = dlg.getAttribute('data-connect-source');
    this.driver = drivers[dlg.getAttribute('data-connect-driver')] || {};
    this.total = parseInt(dlg.getAttribute('data-connect-total') || '1', 10);
    this.step = 0;
    this.changed = false;
  }

  Wizard.prototype.section = function (n) {
    return this.dlg.querySelector('[data-connect-step="' + (n == null ? this.step : n) + '"]');
  };
  Wizard.prototype.q = function (sel) {
    var s = this.section();
    return s ? s.querySelector(sel) : null;
  };
  Wizard.prototype.alert = function (code) {
    return this.dlg.getAttribute('data-connect-alert-' + String(code || '').replace(/[^a-z0-9-]/g, '-')) || '';
  };
  Wizard.prototype.json = function (url, opts) {
    opts = opts || {};
    opts.headers = Object.assign({ 'Accept': 'application/json' }, opts.headers || {});
    return fetch(url, opts).then(function (r) {
      return r.json().catch(function () { return {}; }).then(function (data) {
        data._status = r.status;
        return data;
      });
    });
  };
  Wizard.prototype.setNext = function (enabled) {
    var btn = this.q('[data-connect-next]');
    if (!btn) return;
    btn.disabled = !enabled;
    btn.setAttribute('aria-disabled', enabled ? 'false' : 'true');
  };

  Wizard.prototype.go = function (n) {
    var self = this;
    n = Math.max(1, Math.min(n, this.total));
    this.step = n;
    this.dlg.querySelectorAll('[data-connect-step]').forEach(function (s) {
      s.hidden = s.getAttribute('data-connect-step') !== String(n);
    });
    this.dlg.querySelectorAll('[data-connect-dot]').forEach(function (d) {
      var i = parseInt(d.getAttribute('data-connect-dot'), 10);
      d.classList.toggle('is-active', i === n);
      d.classList.toggle('is-done', i < n);
    });
    var title = this.q('.connect-step-title');
    if (title) title.focus();
    if (this.q('[data-connect-feature]')) this.loadFeatures();
    if (this.driver.enter) this.driver.enter(n, this);
    return self;
  };

  Wizard.prototype.statusUrl = function () {
    return '/settings/plugins/' + encodeURIComponent(this.source) + '/status';
  };

  /* The feature step shows the stored switches. */
  Wizard.prototype.loadFeatures = function () {
    var self = this;
    this.json(this.statusUrl()).then(function (s) {
      var features = (s && s.features) || {};
      self.section().querySelectorAll('[data-connect-feature]').forEach(function (box) {
        var k = box.getAttribute('data-connect-feature');
        if (k in features) box.checked = !!features[k];
      });
      self.setNext(true);
    }).catch(function () { self.setNext(true); });
  };

  Wizard.prototype.saveFeatures = function () {
    var body = new URLSearchParams();
    body.set('wizard', '1');
    this.section().querySelectorAll('[data-connect-feature]').forEach(function (box) {
      if (box.checked) body.set(box.name || box.getAttribute('data-connect-feature'), 'true');
    });
    this.changed = true;
    return this.json('/settings/plugins/' + encodeURIComponent(this.source) + '/features', {
      method: 'POST', body: body
    }).then(function (r) {
      if (!r.ok) throw new Error(t('js.connect.save_failed', 'The choice could not be saved.'));
    });
  };

  Wizard.prototype.next = function () {
    var self = this;
    var handled = this.driver.next ? this.driver.next(this.step, this) : null;
    if (handled === false) return;
    if (handled && typeof handled.then === 'function') {
      handled.then(function (to) { self.go(typeof to === 'number' ? to : self.step + 1); })
        .catch(function (e) { if (e && e.message && window.DiggoToast) window.DiggoToast.show(e.message, { tone: 'danger' }); });
      return;
    }
    if (this.q('[data-connect-feature]')) {
      this.saveFeatures().then(function () { self.go(self.step + 1); })
        .catch(function (e) { if (window.DiggoToast) window.DiggoToast.show(e.message, { tone: 'danger' }); });
      return;
    }
    this.go(this.step + 1);
  };

  Wizard.prototype.close = function () {
    if (this.driver.leave) this.driver.leave(this);
    var dlg = this.dlg;
    if (dlg.open) dlg.close();
    dlg.remove();
    if (current === this) current = null;
    if (this.changed) window.location.reload();
  };

  function open(btn) {
    openSource(btn.getAttribute('data-source-connect'), btn.getAttribute('data-start-step'),
      btn.getAttribute('data-fallback-url'));
  }

  function openSource(id, startStep, fallbackUrl) {
    var fallback = fallbackUrl || '/settings/plugins/' + encodeURIComponent(id);
    fetch('/sources/' + encodeURIComponent(id) + '/connect', { headers: { 'HX-Request': 'true' } })
      .then(function (r) {
        if (!r.ok || r.redirected) { window.location.href = fallback; return null; }
        return r.text();
      })
      .then(function (html) {
        if (html == null) return;
        var tpl = document.createElement('template');
        tpl.innerHTML = html.trim();
        var dlg = tpl.content.querySelector('dialog#connect-dialog');
        if (!dlg) { window.location.href = fallback; return; }
        if (current) current.close();
        document.body.appendChild(dlg);
        if (window.htmx) window.htmx.process(dlg);
        var wiz = new Wizard(dlg);
        current = wiz;
        dlg._wizard = wiz;
        dlg.addEventListener('cancel', function (e) { e.preventDefault(); wiz.close(); });
        dlg.showModal();
        var start = parseInt(startStep || dlg.getAttribute('data-connect-start') || '1', 10);
        wiz.go(start || 1);
      })
      .catch(function () { window.location.href = fallback; });
  }

  document.addEventListener('click', function (e) {
    var el = e.target.closest ? e.target : null;
    if (!el) return;
    var opener = el.closest('[data-source-connect]');
    if (opener && !el.closest('#connect-dialog')) {
      e.preventDefault();
      open(opener);
      return;
    }
    var dlg = el.closest('#connect-dialog');
    var wiz = dlg && dlg._wizard;
    if (!wiz) return;
    var go = el.closest('[data-connect-go]');
    if (go) { e.preventDefault(); wiz.go(parseInt(go.getAttribute('data-connect-go'), 10)); return; }
    if (el.closest('[data-connect-back]')) { e.preventDefault(); wiz.go(wiz.step - 1); return; }
    var nextBtn = el.closest('[data-connect-next]');
    if (nextBtn) { e.preventDefault(); if (!nextBtn.disabled) wiz.next(); return; }
    if (el.closest('[data-connect-close]')) { e.preventDefault(); wiz.close(); }
  });

  window.DiggoSourceConnect = {
    register: function (id, driver) { drivers[id] = driver; },
    open: openSource,
    current: function () { return current; }
  };
})();
