/* Spotify connection assistant (sources/connect_spotify.jte), driver "spotify" of
 * source-connect.js. Steps: 1 intro, 2 create the app (redirect URI [data-connect-redirect]),
 * 3 credentials (clientId, clientSecret -> POST /settings/plugins/spotify/credentials, JSON
 * {ok, error}), 4 verification (POST /settings/plugins/spotify/verify -> {ok, kind}), 5 features,
 * 6 user sign-in (GET /oauth/spotify/authorize; done when GET /settings/plugins/spotify/status
 * says oauth) with [data-connect-disconnect] (POST /settings/plugins/spotify/disconnect).
 * Back from the sign-in (?oauth=ok|error on the Spotify settings page) the assistant reopens at
 * step 6. */
(function () {
  'use strict';
  var BASE = '/settings/plugins/spotify';

  function form(values) {
    var body = new URLSearchParams();
    Object.keys(values).forEach(function (k) { body.set(k, values[k]); });
    return body;
  }

  function fieldError(wiz, name, text) {
    var el = wiz.dlg.querySelector('[data-connect-field-error="' + name + '"]');
    if (!el) return;
    el.textContent = text || '';
    el.hidden = !text;
  }

  function credsReady(wiz) {
    var s = wiz.section();
    var id = s.querySelector('[name="clientId"]');
    var secret = s.querySelector('[name="clientSecret"]');
    var savedSecret = wiz._savedSecret;
    wiz.setNext(!!(id && id.value.trim()) && (!!(secret && secret.value.trim()) || savedSecret));
  }

  function verify(wiz) {
    var s = wiz.section();
    var status = s.querySelector('[data-connect-verify-status]');
    var netErr = s.querySelector('[data-connect-network-error]');
    var retry = s.querySelector('[data-connect-retry]');
    var spinner = s.querySelector('.connect-spinner');
    if (netErr) netErr.hidden = true;
    if (retry) retry.hidden = true;
    if (spinner) spinner.hidden = false;
    wiz.json(BASE + '/verify', { method: 'POST' }).then(function (r) {
      if (wiz.step !== 4) return;
      if (r.ok) { wiz.changed = true; wiz.go(5); return; }
      if (spinner) spinner.hidden = true;
      if (r.kind === 'invalid') {
        if (status) status.textContent = wiz.alert('invalid_client');
        wiz.go(3);
        fieldError(wiz, 'clientSecret', wiz.alert('invalid_client'));
      } else {
        if (netErr) { netErr.textContent = wiz.alert('network'); netErr.hidden = false; }
        if (retry) retry.hidden = false;
      }
    }).catch(function () {
      if (spinner) spinner.hidden = true;
      if (netErr) { netErr.textContent = wiz.alert('network'); netErr.hidden = false; }
      if (retry) retry.hidden = false;
    });
  }

  function showSignIn(wiz) {
    var s = wiz.section();
    var redirect = wiz.dlg.getAttribute('data-connect-redirect-uri') || '';
    var hint = s.querySelector('[data-connect-redirect-hint]');
    if (hint) {
      var host = '';
      try { host = new URL(redirect).host; } catch (e) { host = ''; }
      hint.hidden = !host || host === window.location.host;
    }
    wiz.json(BASE + '/status').then(function (st) {
      var done = !!st.oauth;
      var block = s.querySelector('[data-connect-connect-block]');
      var doneBox = s.querySelector('[data-connect-done]');
      if (block) block.hidden = done;
      if (doneBox) doneBox.hidden = !done;
      var show = function (sel, on) { var b = s.querySelector(sel); if (b) b.hidden = !on; };
      show('[data-connect-oauth]', !done);
      show('[data-connect-skip]', !done);
      show('[data-connect-disconnect]', done);
      show('[data-connect-done-close]', done);
    });
  }

  var driver = {
    enter: function (step, wiz) {
      if (step === 2) {
        var code = wiz.dlg.querySelector('[data-connect-redirect]');
        if (code && !code.textContent) code.textContent = wiz.dlg.getAttribute('data-connect-redirect-uri') || '';
      } else if (step === 3) {
        fieldError(wiz, 'clientId', '');
        wiz.json(BASE + '/status').then(function (st) {
          var id = wiz.section().querySelector('[name="clientId"]');
          if (id && !id.value && st.clientId) id.value = st.clientId;
          wiz._savedSecret = !!st.credentials;
          var hint = wiz.section().querySelector('[data-connect-saved-hint]');
          if (hint) hint.hidden = !st.credentials;
          credsReady(wiz);
        });
      } else if (step === 4) {
        verify(wiz);
      } else if (step === 6) {
        showSignIn(wiz);
      }
    },
    next: function (step, wiz) {
      if (step !== 3) return null;
      var s = wiz.section();
      var values = {
        clientId: s.querySelector('[name="clientId"]').value.trim(),
        clientSecret: s.querySelector('[name="clientSecret"]').value.trim()
      };
      fieldError(wiz, 'clientId', '');
      fieldError(wiz, 'clientSecret', '');
      wiz.setNext(false);
      return wiz.json(BASE + '/credentials', { method: 'POST', body: form(values) }).then(function (r) {
        if (!r.ok) {
          fieldError(wiz, 'clientId', r.error || wiz.alert('invalid_client'));
          credsReady(wiz);
          throw new Error('');
        }
        wiz.changed = true;
        return 4;
      });
    }
  };

  if (window.DiggoSourceConnect) window.DiggoSourceConnect.register('spotify', driver);

  document.addEventListener('input', function (e) {
    var dlg = e.target.closest && e.target.closest('#connect-dialog[data-connect-driver="spotify"]');
    if (dlg && dlg._wizard && dlg._wizard.step === 3) credsReady(dlg._wizard);
  });

  document.addEventListener('click', function (e) {
    var dlg = e.target.closest && e.target.closest('#connect-dialog[data-connect-driver="spotify"]');
    var wiz = dlg && dlg._wizard;
    if (!wiz) return;
    if (e.target.closest('[data-connect-retry]')) { e.preventDefault(); verify(wiz); }
    else if (e.target.closest('[data-connect-oauth]')) {
      e.preventDefault();
      window.location.href = '/oauth/spotify/authorize';
    } else if (e.target.closest('[data-connect-disconnect]')) {
      e.preventDefault();
      fetch(BASE + '/disconnect', { method: 'POST', headers: { 'Accept': 'application/json' } })
        .then(function () { wiz.changed = true; showSignIn(wiz); });
    }
  });

  /* Back from Spotify's sign-in page: show where it ended. */
  function afterOAuth() {
    var params = new URLSearchParams(window.location.search);
    var result = params.get('oauth');
    if (!result || window.location.pathname !== BASE || !window.DiggoSourceConnect) return;
    params.delete('oauth');
    var rest = params.toString();
    history.replaceState(null, '', BASE + (rest ? '?' + rest : ''));
    window.DiggoSourceConnect.open('spotify', '6', BASE);
    if (result === 'error') {
      setTimeout(function () {
        var dlg = document.getElementById('connect-dialog');
        if (dlg && window.DiggoToast) {
          window.DiggoToast.show(dlg.getAttribute('data-connect-alert-oauth-error') || '', { tone: 'danger' });
        }
      }, 500);
    }
  }
  if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', afterOAuth); else afterOAuth();
})();
