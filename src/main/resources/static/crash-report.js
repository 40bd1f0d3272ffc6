/* After a crash the previous run leaves a report; offer to send it.
 * GET /crash-report/pending -> {pending}; POST /crash-report/send -> {mailto, bundle};
 * POST /crash-report/dismiss archives it unsent. */
(function () {
  'use strict';
  function t(key, fallback) {
    return (window.DiggoI18n && window.DiggoI18n[key]) || fallback;
  }

  function send() {
    fetch('/crash-report/send', { method: 'POST', headers: { Accept: 'application/json' } })
      .then(function (r) { return r.ok ? r.json() : null; })
      .then(function (res) {
        if (!res) return;
        if (res.mailto) {
          if (window.DiggoOpenExternal) window.DiggoOpenExternal(res.mailto);
          else window.location.href = res.mailto;
        }
        if (res.bundle && window.DiggoAlert) {
          window.DiggoAlert.show(t('js.crash.bundle_ready', 'The report is ready. Attach this file to the e-mail:') + '\n' + res.bundle);
        }
      })
      .catch(function () {});
  }

  function check() {
    if (document.body.getAttribute('data-bare') === 'true') return;
    fetch('/crash-report/pending', { headers: { Accept: 'application/json' } })
      .then(function (r) { return r.ok ? r.json() : null; })
      .then(function (res) {
        if (!res || !res.pending || !window.DiggoConfirm) return;
        return window.DiggoConfirm.ask({
          title: t('js.crash.title', 'Diggo closed unexpectedly'),
          message: t('js.crash.message', 'A crash report was saved. Send it to help fix the problem?'),
          confirmLabel: t('js.crash.send', 'Send the report'),
          cancelLabel: t('js.crash.dismiss', 'Not now')
        }).then(function (ok) {
          if (ok) send();
          else fetch('/crash-report/dismiss', { method: 'POST' }).catch(function () {});
        });
      })
      .catch(function () {});
  }

  document.addEventListener('DOMContentLoaded', check);
})();
