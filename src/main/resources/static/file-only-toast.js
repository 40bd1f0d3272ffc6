/* diggoFileOnlySave (HX-Trigger after a save that reached the audio file but not the library,
 * {topic?, message?, href?, actionLabel?, notSavedMessage?}): a toast linking to the
 * tags-out-of-sync cleanup, plus a warning for the fields saved nowhere. */
(function () {
  'use strict';
  document.addEventListener('diggoFileOnlySave', function (evt) {
    var d = evt.detail || {};
    if (!window.DiggoToast) return;
    if (d.message) {
      window.DiggoToast.show(d.message, {
        tone: 'info', topic: d.topic, kind: 'event', href: d.href, actionLabel: d.actionLabel,
        key: 'file-only-save'
      });
    }
    if (d.notSavedMessage) {
      window.DiggoToast.show(d.notSavedMessage, { tone: 'warn', key: 'file-only-not-saved' });
    }
  });
})();
