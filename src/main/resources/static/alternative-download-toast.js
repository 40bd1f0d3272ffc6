/* diggoAlternativeDownload (HX-Trigger, {toasts:[{tone, message, href?, actionLabel?}]}):
 * the notices of a download request (started, refused, finished). */
(function () {
  'use strict';
  document.addEventListener('diggoAlternativeDownload', function (evt) {
    var d = evt.detail || {};
    if (!window.DiggoToast || !Array.isArray(d.toasts)) return;
    d.toasts.forEach(function (toast) {
      if (!toast || !toast.message) return;
      window.DiggoToast.show(toast.message, {
        tone: toast.tone || 'info', href: toast.href, actionLabel: toast.actionLabel
      });
    });
  });
})();
