/* Rekordbox read-only status (#rb-status). While Rekordbox runs the library is read-only:
 * the status is polled from /library/read-only, body[data-read-only] follows it, write
 * controls (as classified by the server's write-route rules) are marked locked and their
 * htmx requests are held back. The reread button posts /library/reread. */
(function () {
  'use strict';
  var POLL_MS = 4000;
  var rules = [];
  var state = null;

  function statusEl() { return document.getElementById('rb-status'); }

  function isWrite(method, url) {
    if (!url) return false;
    var path;
    try { path = new URL(url, window.location.origin).pathname; } catch (e) { return false; }
    method = (method || 'GET').toUpperCase();
    return rules.some(function (r) { return r.method === method && r.re.test(path); });
  }

  function controlRequest(el) {
    var verbs = ['post', 'put', 'patch', 'delete'];
    for (var i = 0; i < verbs.length; i++) {
      var url = el.getAttribute('hx-' + verbs[i]);
      if (url) return [verbs[i], url];
    }
    if (el.tagName === 'FORM' && (el.getAttribute('method') || '').toLowerCase() === 'post') {
      return ['post', el.getAttribute('action') || window.location.pathname];
    }
    if (el.hasAttribute('data-write-url')) return ['post', el.getAttribute('data-write-url')];
    return null;
  }

  function markControls(readOnly) {
    var tip = (statusEl() && statusEl().getAttribute('data-locked-tooltip')) || '';
    document.querySelectorAll('[hx-post],[hx-put],[hx-patch],[hx-delete],form[method="post"],form[method="POST"],[data-write-url]')
      .forEach(function (el) {
        var req = controlRequest(el);
        var locked = readOnly && req && isWrite(req[0], req[1]);
        var wasLocked = el.classList.contains('ro-locked');
        if (locked === wasLocked) return;
        el.classList.toggle('ro-locked', !!locked);
        var buttons = el.tagName === 'FORM' ? el.querySelectorAll('button[type="submit"], button:not([type]), input[type="submit"]') : [el];
        Array.prototype.forEach.call(buttons, function (b) {
          if (locked) {
            b.setAttribute('aria-disabled', 'true');
            if (!b.hasAttribute('data-ro-title')) b.setAttribute('data-ro-title', b.getAttribute('title') || '');
            if (tip) b.setAttribute('title', tip);
          } else {
            b.removeAttribute('aria-disabled');
            if (b.hasAttribute('data-ro-title')) {
              var old = b.getAttribute('data-ro-title');
              if (old) b.setAttribute('title', old); else b.removeAttribute('title');
              b.removeAttribute('data-ro-title');
            }
          }
        });
      });
  }

  function apply(status) {
    if (!status) return;
    var readOnly = !!status.readOnly;
    var prev = state;
    state = status;
    document.body.setAttribute('data-read-only', String(readOnly));
    var el = statusEl();
    if (el) {
      el.classList.toggle('is-read-only', readOnly);
      el.setAttribute('data-read-only', String(readOnly));
      var pill = el.querySelector('.rb-status-pill');
      if (pill) pill.hidden = !readOnly;
    }
    markControls(readOnly);
    if (prev && prev.readOnly !== readOnly) {
      document.body.dispatchEvent(new CustomEvent('diggo:read-only', { detail: status }));
    }
  }

  function poll(withRules) {
    return fetch('/library/read-only' + (withRules ? '?rules=1' : ''), { headers: { Accept: 'application/json' } })
      .then(function (r) { return r.ok ? r.json() : null; })
      .then(function (s) {
        if (!s) return;
        if (Array.isArray(s.writeRoutes)) {
          rules = s.writeRoutes.map(function (pair) {
            try { return { method: String(pair[0]).toUpperCase(), re: new RegExp(pair[1]) }; } catch (e) { return null; }
          }).filter(Boolean);
        }
        apply(s);
      })
      .catch(function () { /* next poll retries */ });
  }

  function locked() { return state ? !!state.readOnly : document.body.getAttribute('data-read-only') === 'true'; }

  // Hold back htmx writes while read-only and say why.
  document.addEventListener('htmx:beforeRequest', function (evt) {
    if (!locked() || !rules.length) return;
    var cfg = evt.detail && evt.detail.requestConfig;
    var verb = cfg ? cfg.verb : null;
    var path = evt.detail && evt.detail.pathInfo ? evt.detail.pathInfo.requestPath : null;
    if (!verb || !path || !isWrite(verb, path)) return;
    evt.preventDefault();
    var tip = statusEl() && statusEl().getAttribute('data-locked-tooltip');
    if (window.DiggoToast && tip) window.DiggoToast.show(tip, { tone: 'warn' });
  });

  // Plain (non-htmx) write forms are held back the same way.
  document.addEventListener('submit', function (e) {
    var form = e.target;
    if (!locked() || !form.classList || !form.classList.contains('ro-locked')) return;
    e.preventDefault();
    var tip = statusEl() && statusEl().getAttribute('data-locked-tooltip');
    if (window.DiggoToast && tip) window.DiggoToast.show(tip, { tone: 'warn' });
  }, true);

  document.addEventListener('click', function (e) {
    var btn = e.target.closest && e.target.closest('.rb-reread-btn');
    if (!btn) return;
    e.preventDefault();
    btn.disabled = true;
    btn.classList.add('is-spinning');
    var before = state ? state.generation : null;
    fetch('/library/reread', { method: 'POST', headers: { Accept: 'application/json' } })
      .then(function (r) { return r.ok ? r.json() : null; })
      .then(function (s) {
        if (!s) return;
        apply(s);
        var done = statusEl() && statusEl().getAttribute('data-reread-done');
        if (window.DiggoToast && done) window.DiggoToast.show(done, { tone: 'success' });
        if (before != null && s.generation !== before) {
          document.body.dispatchEvent(new CustomEvent('diggo:library-reread', { detail: s }));
        }
      })
      .finally(function () { btn.disabled = false; btn.classList.remove('is-spinning'); });
  });

  document.addEventListener('htmx:afterSettle', function () { markControls(locked()); });

  document.addEventListener('DOMContentLoaded', function () {
    if (!statusEl()) return; // read-only is not watched for this library
    poll(true);
    setInterval(function () { if (!document.hidden) poll(false); }, POLL_MS);
  });
})();
