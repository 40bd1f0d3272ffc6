/* Bandcamp plugin settings: the connect button [data-bandcamp-connect] (data-pair-url,
 * data-label-idle|working|ok|fail, data-pairing-template "{0}" = token, data-hint-desktop-only)
 * asks a one-shot pairing token (POST data-pair-url -> {pairingToken, expiresInSeconds}), shows
 * it in #bandcamp-connect-status and waits (GET /settings/plugins/bandcamp/status, {configured})
 * until the session cookie arrives, then reloads the page. */
(function () {
  'use strict';
  var timer = null;

  function label(btn, state) {
    var text = btn.getAttribute('data-label-' + state);
    if (text) btn.textContent = text;
    btn.classList.remove('is-ok', 'is-fail', 'is-working');
    if (state !== 'idle') btn.classList.add('is-' + state);
  }

  function status(text) {
    var el = document.getElementById('bandcamp-connect-status');
    if (!el) return;
    el.textContent = text || '';
    el.hidden = !text;
  }

  function connect(btn) {
    clearTimeout(timer);
    label(btn, 'working');
    btn.disabled = true;
    fetch(btn.getAttribute('data-pair-url'), { method: 'POST', headers: { 'Accept': 'application/json' } })
      .then(function (r) { if (!r.ok) throw new Error(String(r.status)); return r.json(); })
      .then(function (res) {
        var tpl = btn.getAttribute('data-pairing-template') || '{0}';
        var text = tpl.replace('{0}', res.pairingToken || '');
        if (!window.__TAURI__ && btn.getAttribute('data-hint-desktop-only')) {
          text += ' ' + btn.getAttribute('data-hint-desktop-only');
        }
        status(text);
        var deadline = Date.now() + (res.expiresInSeconds || 300) * 1000;
        (function tick() {
          fetch('/settings/plugins/bandcamp/status', { headers: { 'Accept': 'application/json' } })
            .then(function (r) { return r.json(); })
            .then(function (st) {
              if (st.configured) { label(btn, 'ok'); window.location.reload(); return; }
              if (Date.now() > deadline) { label(btn, 'fail'); btn.disabled = false; return; }
              timer = setTimeout(tick, 2000);
            })
            .catch(function () { timer = setTimeout(tick, 4000); });
        })();
      })
      .catch(function () {
        label(btn, 'fail');
        btn.disabled = false;
      });
  }

  document.addEventListener('click', function (e) {
    var btn = e.target.closest && e.target.closest('[data-bandcamp-connect]');
    if (!btn) return;
    e.preventDefault();
    connect(btn);
  });
})();
