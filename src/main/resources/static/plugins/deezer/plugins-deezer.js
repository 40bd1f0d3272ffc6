/* Deezer connection assistant (sources/connect_deezer.jte), driver "deezer" of
 * source-connect.js. Step 1 notes that a plain browser cannot capture the ARL cookie
 * ([data-connect-browser-note]). Step 2 asks a pairing token (POST
 * /settings/plugins/deezer/arl/pair -> {pairingToken, expiresInSeconds}), shows it
 * ([data-connect-pairing], data-tpl-pairing "{0}") and polls GET /settings/plugins/deezer/status
 * ({configured, verified, account, features}) until the ARL is stored; [data-connect-cancel]
 * closes, [data-connect-retry] pairs again. Step 3 tests the ARL (POST
 * /settings/plugins/deezer/test -> {ok, detail}) and names the account, step 4 chooses the
 * features, step 5 is the summary. */
(function () {
  'use strict';
  var BASE = '/settings/plugins/deezer';
  var poll = null;

  function desktop() { return !!(window.__TAURI__); }
  function stopPoll() { clearTimeout(poll); poll = null; }
  function named(el, name) {
    if (!el) return;
    var tpl = name ? el.getAttribute('data-tpl-name') : el.getAttribute('data-tpl-noname');
    if (tpl) el.textContent = tpl.replace('{0}', name || '');
  }

  function pair(wiz) {
    var s = wiz.section();
    var mode = desktop() ? 'desktop' : 'browser';
    s.querySelectorAll('[data-connect-mode]').forEach(function (el) {
      el.hidden = el.getAttribute('data-connect-mode') !== mode;
    });
    var wait = s.querySelector('[data-connect-wait]');
    var retry = s.querySelector('[data-connect-retry]');
    if (wait) wait.hidden = false;
    if (retry) retry.hidden = true;
    stopPoll();
    wiz.json(BASE + '/arl/pair', { method: 'POST' }).then(function (res) {
      var p = s.querySelector('[data-connect-pairing]');
      if (p && res.pairingToken) p.textContent = (p.getAttribute('data-tpl-pairing') || '{0}').replace('{0}', res.pairingToken);
      var deadline = Date.now() + (res.expiresInSeconds || 300) * 1000;
      (function tick() {
        wiz.json(BASE + '/status').then(function (st) {
          if (wiz.step !== 2 || !wiz.dlg.isConnected) return;
          if (st.configured) { wiz.changed = true; wiz.go(3); return; }
          if (Date.now() > deadline) {
            if (wait) wait.hidden = true;
            if (retry) retry.hidden = false;
            return;
          }
          poll = setTimeout(tick, 2000);
        }).catch(function () { poll = setTimeout(tick, 4000); });
      })();
    }).catch(function () {
      if (wait) wait.hidden = true;
      if (retry) retry.hidden = false;
    });
  }

  function test(wiz) {
    var s = wiz.section();
    var spinner = s.querySelector('[data-connect-verify-spinner]');
    var mark = s.querySelector('[data-connect-verify-mark]');
    var lead = s.querySelector('[data-connect-verify-lead]');
    if (spinner) spinner.hidden = false;
    if (mark) mark.hidden = true;
    wiz.setNext(false);
    wiz.json(BASE + '/test', { method: 'POST' }).then(function (r) {
      if (wiz.step !== 3) return;
      if (spinner) spinner.hidden = true;
      if (!r.ok) {
        if (lead) lead.textContent = wiz.alert('invalid') + (r.detail ? ' (' + r.detail + ')' : '');
        return;
      }
      if (mark) mark.hidden = false;
      wiz.changed = true;
      return wiz.json(BASE + '/status').then(function (st) {
        wiz._account = st.account || '';
        named(lead, wiz._account);
        wiz.setNext(true);
      });
    }).catch(function () {
      if (spinner) spinner.hidden = true;
      if (lead) lead.textContent = wiz.alert('unavailable');
    });
  }

  var driver = {
    enter: function (step, wiz) {
      if (step !== 2) stopPoll();
      if (step === 1) {
        var note = wiz.section().querySelector('[data-connect-browser-note]');
        if (note) note.hidden = desktop();
      } else if (step === 2) {
        pair(wiz);
      } else if (step === 3) {
        test(wiz);
      } else if (step === 5) {
        named(wiz.section().querySelector('[data-connect-done-lead]'), wiz._account);
      }
    },
    leave: stopPoll
  };

  if (window.DiggoSourceConnect) window.DiggoSourceConnect.register('deezer', driver);

  document.addEventListener('click', function (e) {
    var dlg = e.target.closest && e.target.closest('#connect-dialog[data-connect-driver="deezer"]');
    var wiz = dlg && dlg._wizard;
    if (!wiz) return;
    if (e.target.closest('[data-connect-cancel]')) { e.preventDefault(); wiz.close(); }
    else if (e.target.closest('[data-connect-retry]')) { e.preventDefault(); pair(wiz); }
  });
})();
