/* diggoGenreNormalized (HX-Trigger after the genre normalization apply,
 * {topic, messages:[{message}]}): one toast per applied genre pair. The messages are composed
 * and HTML-escaped on the server. */
(function () {
  'use strict';
  document.addEventListener('diggoGenreNormalized', function (evt) {
    var d = evt.detail || {};
    if (!window.DiggoToast || !Array.isArray(d.messages)) return;
    d.messages.forEach(function (m) {
      if (m && m.message) {
        window.DiggoToast.show(m.message, { tone: 'success', html: true, topic: d.topic, kind: 'event' });
      }
    });
  });
})();
