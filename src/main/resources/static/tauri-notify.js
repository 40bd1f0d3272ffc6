/* Desktop notifications. DiggoNotify(title, body) uses the desktop shell's notification
 * plugin when present, else the browser Notification API (asking permission once); it
 * resolves false when neither can show it. Also drives the developer page buttons
 * [data-diggo-test-notify] and [data-diggo-open-inspector] (#diggo-notify-status). */
(function () {
  'use strict';
  function tauriNotify(title, body) {
    var T = window.__TAURI__;
    var n = T && T.notification;
    if (!n || !n.sendNotification) return null;
    var granted = n.isPermissionGranted ? n.isPermissionGranted() : Promise.resolve(true);
    return Promise.resolve(granted).then(function (ok) {
      if (ok) return true;
      return n.requestPermission ? n.requestPermission().then(function (p) { return p === 'granted'; }) : false;
    }).then(function (ok) {
      if (ok) n.sendNotification({ title: title, body: body });
      return !!ok;
    });
  }

  function browserNotify(title, body) {
    if (!('Notification' in window)) return Promise.resolve(false);
    var perm = Notification.permission === 'default' ? Notification.requestPermission() : Promise.resolve(Notification.permission);
    return Promise.resolve(perm).then(function (p) {
      if (p !== 'granted') return false;
      new Notification(title, { body: body, icon: '/static/favicon.svg' });
      return true;
    });
  }

  function notify(title, body) {
    return tauriNotify(title, body) || browserNotify(title, body);
  }
  window.DiggoNotify = notify;

  function status(text) {
    var el = document.getElementById('diggo-notify-status');
    if (!el) return;
    el.textContent = text || '';
    el.hidden = !text;
  }

  document.addEventListener('click', function (e) {
    var test = e.target.closest && e.target.closest('[data-diggo-test-notify]');
    if (test) {
      notify(test.getAttribute('data-title') || 'diggo', test.getAttribute('data-body') || '')
        .then(function (ok) { status(ok ? test.getAttribute('data-sent') : test.getAttribute('data-unavailable')); })
        .catch(function () { status(test.getAttribute('data-unavailable')); });
      return;
    }
    var insp = e.target.closest && e.target.closest('[data-diggo-open-inspector]');
    if (insp) {
      var T = window.__TAURI__;
      if (T && T.core && T.core.invoke) {
        T.core.invoke('open_devtools').catch(function () { status(insp.getAttribute('data-unavailable')); });
      } else {
        status(insp.getAttribute('data-unavailable'));
      }
    }
  });
})();
