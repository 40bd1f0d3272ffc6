/* DiggoAlert: a small modal message box used instead of window.alert().
 * DiggoAlert.show(message[, {title, html}]) returns a Promise resolved when closed. */
(function () {
  'use strict';
  function t(key, fallback) {
    return (window.DiggoI18n && window.DiggoI18n[key]) || fallback;
  }
  var queue = Promise.resolve();

  function open(message, opts) {
    opts = opts || {};
    return new Promise(function (resolve) {
      var dlg = document.createElement('dialog');
      dlg.className = 'diggo-confirm-dialog diggo-alert-dialog';
      dlg.setAttribute('role', 'alertdialog');
      var body = document.createElement('div');
      body.className = 'diggo-confirm-body';
      if (opts.title) {
        var h = document.createElement('h3');
        h.className = 'diggo-confirm-title';
        h.textContent = opts.title;
        dlg.appendChild(h);
      }
      if (opts.html) body.innerHTML = message; else body.textContent = message;
      dlg.appendChild(body);
      var actions = document.createElement('div');
      actions.className = 'diggo-confirm-actions';
      var ok = document.createElement('button');
      ok.type = 'button';
      ok.className = 'btn-primary';
      ok.textContent = t('js.alert.ok', 'OK');
      actions.appendChild(ok);
      dlg.appendChild(actions);
      function done() {
        if (dlg.open) dlg.close();
        dlg.remove();
        resolve();
      }
      ok.addEventListener('click', done);
      dlg.addEventListener('cancel', function (e) { e.preventDefault(); done(); });
      document.body.appendChild(dlg);
      dlg.showModal();
      ok.focus();
    });
  }

  window.DiggoAlert = {
    show: function (message, opts) {
      var text = message == null ? '' : String(message);
      if (!text.trim()) text = t('js.alert.generic_error', 'Something went wrong.');
      // Alerts are shown one after the other, never stacked.
      queue = queue.then(function () { return open(text, opts); });
      return queue;
    }
  };
})();
