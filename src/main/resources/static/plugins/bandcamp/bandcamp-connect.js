/* Bandcamp connection assistant (sources/connect_bandcamp.jte), driver "bandcamp" of
 * source-connect.js. Step 2 waits for the session cookie: a one-shot pairing token is issued
 * (POST /settings/plugins/bandcamp/cookie/pair -> {pairingToken, expiresInSeconds}) for the
 * desktop shell's capture, and GET /settings/plugins/bandcamp/status is polled until
 * {configured}; in a plain browser the cookie is pasted on the settings page
 * ([data-connect-browser]). Step 3 verifies (POST /settings/plugins/bandcamp/verify ->
 * {ok, account} or {ok:false, kind}), step 4 chooses the features, step 5 is the summary. */
(function () {
  'use strict';
  var BASE = '/settings/plugins/bandcamp';
  var poll = null;

  function desktop() { return !!(window.__TAURI__); }
  function stopPoll() { clearTimeout(poll); poll = null; }
  function fill(el, name) {
    if (!el) return;
    var tpl = el.getAttribute('data-tpl-name');
    if (tpl && name) el.textContent = tpl.replace('{0}', name);
  }

  function waitForCookie(wiz) {
    var s = wiz.section();
    var isDesktop = desktop();
    var d = s.querySelector('[data-connect-desktop]');
    var b = s.querySelector('[data-connect-browser]');
    if (d) d.hidden = !isDesktop;
    if (b) b.hidden = isDesktop;
    var waiting = s.querySelector('[data-connect-waiting]');
    if (waiting) waiting.hidden = false;
    if (isDesktop) wiz.json(BASE + '/cookie/pair', { method: 'POST' });
    stopPoll();
    (function tick() {
      wiz.json(BASE + '/status').then(function (st) {
        if (wiz.step !== 2 || !wiz.dlg.isConnected) return;
        if (st.configured) {
          if (waiting) waiting.hidden = true;
          wiz.setNext(true);
          wiz.changed = true;
          return;
        }
        poll = setTimeout(tick, 2000);
      }).catch(function () { poll = setTimeout(tick, 4000); });
    })();
  }

  function verify(wiz) {
    var s = wiz.section();
    var verifying = s.querySelector('[data-connect-verifying]');
    var verified = s.querySelector('[data-connect-verified]');
    var netErr = s.querySelector('[data-connect-network-error]');
    var retry = s.querySelector('[data-connect-retry]');
    if (verifying) verifying.hidden = false;
    if (verified) verified.hidden = true;
    if (netErr) netErr.hidden = true;
    if (retry) retry.hidden = true;
    wiz.setNext(false);
    wiz.json(BASE + '/verify', { method: 'POST' }).then(function (r) {
      if (wiz.step !== 3) return;
      if (r.ok) {
        if (verifying) verifying.hidden = true;
        if (verified) verified.hidden = false;
        fill(s.querySelector('[data-connect-account-lead]'), r.account);
        wiz._account = r.account || '';
        wiz.changed = true;
        wiz.setNext(true);
        return;
      }
      if (netErr) { netErr.textContent = wiz.alert(r.kind === 'invalid' ? 'invalid' : 'network'); netErr.hidden = false; }
      if (retry) retry.hidden = false;
    }).catch(function () {
      if (netErr) { netErr.textContent = wiz.alert('network'); netErr.hidden = false; }
      if (retry) retry.hidden = false;
    });
  }

  var driver = {
    enter: function (step, wiz) {
      if (step !== 2) stopPoll();
      if (step === 2) { wiz.setNext(false); waitForCookie(wiz); }
      else if (step === 3) verify(wiz);
      else if (step === 5) {
        var s = wiz.section();
        fill(s.querySelector('[data-connect-done-lead]'), wiz._account);
        wiz.json(BASE + '/status').then(function (st) {
          var note = s.querySelector('[data-connect-nocatalog]');
          if (note) note.hidden = !!(st.features && st.features.catalog);
        });
      }
    },
    leave: stopPoll
  };

  if (window.DiggoSourceConnect) window.DiggoSourceConnect.register('bandcamp', driver);

  document.addEventListener('click', function (e) {
    var dlg = e.target.closest && e.target.closest('#connect-dialog[data-connect-driver="bandcamp"]');
    var wiz = dlg && dlg._wizard;
    if (wiz && e.target.closest('[data-connect-retry]')) { e.preventDefault(); verify(wiz); }
  });
})();
