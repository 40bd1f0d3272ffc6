/* [data-open-folder] buttons reveal a folder in the system file manager. The server does the
 * opening (POST /open-folder, form field "path"); errors come back as plain text.
 * DiggoOpenFolder(path) is the same action for other scripts. */
(function () {
  'use strict';
  function openFolder(path) {
    if (!path) return Promise.resolve(false);
    var body = new URLSearchParams();
    body.set('path', path);
    return fetch('/open-folder', { method: 'POST', body: body })
      .then(function (r) {
        if (r.ok) return true;
        return r.text().then(function (msg) {
          if (window.DiggoAlert) window.DiggoAlert.show(msg);
          return false;
        });
      })
      .catch(function (err) {
        if (window.DiggoAlert) window.DiggoAlert.show(String(err));
        return false;
      });
  }
  window.DiggoOpenFolder = openFolder;

  document.addEventListener('click', function (e) {
    var btn = e.target.closest && e.target.closest('[data-open-folder]');
    if (!btn) return;
    e.preventDefault();
    openFolder(btn.getAttribute('data-open-folder'));
  });
})();
