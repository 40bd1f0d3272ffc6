/* DiggoConfirm: promise-based confirmation dialog, also used for htmx hx-confirm.
 *   DiggoConfirm.ask({message | html, title, danger, confirmLabel, cancelLabel, key}) -> Promise<boolean>
 *   DiggoConfirm.askDeleteTrack() -> Promise<boolean>
 * A `key` names a confirmation the user may turn off ("got it"): keys listed in
 * #diggo-confirm-skip[data-keys] resolve true at once, and the "got it" button posts
 * /settings/confirmations/{key}/skip. */
(function () {
  'use strict';
  function t(key, fallback) {
    return (window.DiggoI18n && window.DiggoI18n[key]) || fallback;
  }

  function skippedKeys() {
    var el = document.getElementById('diggo-confirm-skip');
    var raw = el ? (el.getAttribute('data-keys') || '') : '';
    return raw.split(/\s+/).filter(Boolean);
  }

  function rememberSkipped(key) {
    var el = document.getElementById('diggo-confirm-skip');
    if (el) {
      var keys = skippedKeys();
      if (keys.indexOf(key) < 0) keys.push(key);
      el.setAttribute('data-keys', keys.join(' '));
    }
    fetch('/settings/confirmations/' + encodeURIComponent(key) + '/skip', { method: 'POST' })
      .catch(function () { /* the dialog already answered; a lost opt-out only asks again */ });
  }

  function ask(opts) {
    opts = opts || {};
    if (opts.key && skippedKeys().indexOf(opts.key) >= 0) return Promise.resolve(true);
    return new Promise(function (resolve) {
      var dlg = document.createElement('dialog');
      dlg.className = 'diggo-confirm-dialog' + (opts.danger ? ' is-danger' : '');
      if (opts.title) {
        var h = document.createElement('h3');
        h.className = 'diggo-confirm-title';
        h.textContent = opts.title;
        dlg.appendChild(h);
      }
      var body = document.createElement('div');
      body.className = 'diggo-confirm-body';
      if (opts.html != null) body.innerHTML = opts.html; else body.textContent = opts.message || '';
      dlg.appendChild(body);

      var actions = document.createElement('div');
      actions.className = 'diggo-confirm-actions';
      var cancel = document.createElement('button');
      cancel.type = 'button';
      cancel.className = 'btn-secondary';
      cancel.textContent = opts.cancelLabel || t('js.confirm.cancel', 'Cancel');
      var ok = document.createElement('button');
      ok.type = 'button';
      ok.className = opts.danger ? 'btn-danger' : 'btn-primary';
      ok.textContent = opts.confirmLabel || t('js.confirm.ok', 'Confirm');
      if (opts.key) {
        var gotIt = document.createElement('button');
        gotIt.type = 'button';
        gotIt.className = 'btn-link diggo-confirm-skip';
        gotIt.textContent = t('js.confirm.dont_ask', 'Got it, don\u2019t ask again');
        gotIt.addEventListener('click', function () { rememberSkipped(opts.key); finish(true); });
        actions.appendChild(gotIt);
      }
      actions.appendChild(cancel);
      actions.appendChild(ok);
      dlg.appendChild(actions);

      var settled = false;
      function finish(value) {
        if (settled) return;
        settled = true;
        if (dlg.open) dlg.close();
        dlg.remove();
        resolve(value);
      }
      cancel.addEventListener('click', function () { finish(false); });
      ok.addEventListener('click', function () { finish(true); });
      dlg.addEventListener('cancel', function (e) { e.preventDefault(); finish(false); });
      document.body.appendChild(dlg);
      dlg.showModal();
      (opts.danger ? cancel : ok).focus();
    });
  }

  function askDeleteTrack() {
    var msg = t('js.confirm.delete_track', 'Delete this track? Its file goes to the Diggo trash.');
    var html = null;
    if (window.DiggoTrashDir) {
      var d = document.createElement('div');
      var p = document.createElement('p');
      p.textContent = msg;
      var code = document.createElement('code');
      code.className = 'diggo-confirm-path';
      code.textContent = window.DiggoTrashDir;
      d.appendChild(p);
      d.appendChild(code);
      html = d.innerHTML;
    }
    return ask({ message: msg, html: html, danger: true, confirmLabel: t('js.confirm.delete', 'Delete') });
  }

  window.DiggoConfirm = { ask: ask, askDeleteTrack: askDeleteTrack };

  // hx-confirm: show our dialog instead of window.confirm. The question is rendered as HTML
  // (templates escape user values in it); data-confirm-path adds the path under it.
  document.addEventListener('htmx:confirm', function (evt) {
    var question = evt.detail && evt.detail.question;
    if (!question) return;
    evt.preventDefault();
    var elt = evt.detail.elt;
    var html = question;
    var path = elt && elt.getAttribute && elt.getAttribute('data-confirm-path');
    if (path) html += '<code class="diggo-confirm-path">' + path + '</code>';
    var danger = !!(elt && elt.closest && elt.closest('.tool-btn--danger, .btn-danger'));
    ask({ html: html, danger: danger }).then(function (ok) {
      if (ok) evt.detail.issueRequest(true);
    });
  });
})();
