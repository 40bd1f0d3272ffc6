/* DiggoToast: transient notices in the corner of the page.
 *   DiggoToast.show(message, {tone, durationMs, sticky, html, href, actionLabel, key, topic, kind})
 *   DiggoToast.setMuted(topicIds)
 * tone: info | success | warn | warning | danger | error. A toast with a `key` replaces the one
 * already shown under that key. Event toasts of a muted topic with an info/success tone are
 * dropped, mirroring ToastPolicy on the server. */
(function () {
  'use strict';
  var DEFAULT_MS = 5000;
  var muted = new Set(Array.isArray(window.DiggoToastMuted) ? window.DiggoToastMuted : []);
  var byKey = new Map();

  function host() {
    var el = document.getElementById('diggo-toasts');
    if (!el) {
      el = document.createElement('div');
      el.id = 'diggo-toasts';
      el.className = 'diggo-toasts';
      el.setAttribute('aria-live', 'polite');
      document.body.appendChild(el);
    }
    return el;
  }

  function normTone(tone) {
    var t = (tone || 'info').toLowerCase();
    if (t === 'warning') return 'warn';
    if (t === 'error') return 'danger';
    return t;
  }

  function suppressed(opts) {
    if (!opts.topic || opts.kind !== 'event' || !muted.has(opts.topic)) return false;
    var tone = (opts.tone || '').toLowerCase();
    return tone === '' || tone === 'info' || tone === 'success';
  }

  function dismiss(el) {
    if (!el || !el.parentNode) return;
    clearTimeout(el._diggoTimer);
    if (el._diggoKey && byKey.get(el._diggoKey) === el) byKey.delete(el._diggoKey);
    el.classList.add('is-leaving');
    setTimeout(function () { el.remove(); }, 200);
  }

  function show(message, opts) {
    opts = opts || {};
    if (message == null || message === '' || suppressed(opts)) return null;
    var tone = normTone(opts.tone);
    var el = document.createElement('div');
    el.className = 'diggo-toast diggo-toast--' + tone;
    el.setAttribute('role', tone === 'danger' || tone === 'warn' ? 'alert' : 'status');
    var text = document.createElement('div');
    text.className = 'diggo-toast-text';
    if (opts.html) text.innerHTML = message; else text.textContent = String(message);
    el.appendChild(text);
    if (opts.href && opts.actionLabel) {
      var a = document.createElement('a');
      a.className = 'diggo-toast-action';
      a.href = opts.href;
      a.textContent = opts.actionLabel;
      el.appendChild(a);
    }
    var close = document.createElement('button');
    close.type = 'button';
    close.className = 'diggo-toast-close';
    close.setAttribute('aria-label', (window.DiggoI18n && window.DiggoI18n['js.toast.close']) || 'Close');
    close.textContent = '\u00d7';
    close.addEventListener('click', function () { dismiss(el); });
    el.appendChild(close);

    if (opts.key) {
      el._diggoKey = opts.key;
      var old = byKey.get(opts.key);
      if (old) { clearTimeout(old._diggoTimer); old.remove(); }
      byKey.set(opts.key, el);
    }
    host().appendChild(el);
    var sticky = opts.sticky === true;
    if (!sticky) {
      var ms = typeof opts.durationMs === 'number' ? opts.durationMs
        : (tone === 'danger' || tone === 'warn' ? DEFAULT_MS * 2 : DEFAULT_MS);
      el._diggoTimer = setTimeout(function () { dismiss(el); }, ms);
      el.addEventListener('mouseenter', function () { clearTimeout(el._diggoTimer); });
      el.addEventListener('mouseleave', function () {
        el._diggoTimer = setTimeout(function () { dismiss(el); }, 2000);
      });
    }
    return el;
  }

  window.DiggoToast = {
    show: show,
    dismiss: dismiss,
    setMuted: function (ids) {
      muted = new Set(Array.isArray(ids) ? ids : []);
      window.DiggoToastMuted = Array.from(muted);
    },
    isMuted: function (topic) { return muted.has(topic); }
  };
})();
