// Track editor "Similar" tab: a click on a similar track's row (outside its buttons) opens that
// track in the editor; the criteria chips re-render the tab through their own htmx form.
(function () {
  'use strict';

  document.addEventListener('click', function (e) {
    var row = e.target.closest && e.target.closest('#te-similar .te-similar-row[data-track-id]');
    if (!row || e.target.closest('a, button, input, label') || !window.DiggoTrackEditor) return;
    window.DiggoTrackEditor.open([row.getAttribute('data-track-id')]);
  });
})();
