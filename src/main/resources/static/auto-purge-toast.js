/* diggoAutoPurge (HX-Trigger, {topic, messages:[{message}]}): one toast per purged artist,
 * genre, album or label. The messages are composed and HTML-escaped on the server. */
(function () {
  'use strict';
  document.addEventListener('diggoAutoPurge', function (evt) {
    var d = evt.detail || {};
    if (!window.DiggoToast || !Array.isArray(d.messages)) return;
    d.messages.forEach(function (m) {
      if (m && m.message) {
        window.DiggoToast.show(m.message, { tone: 'info', html: true, topic: d.topic, kind: 'event' });
      }
    });
  });
})();
