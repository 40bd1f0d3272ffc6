// Track editor ↔ player: the Cues tab's rows and buttons ([data-te-cue-play="<ms>"]) play the
// opened track from that cue; the header cover starts it from the beginning.
(function () {
  'use strict';

  function trackId() {
    var ids = window.DiggoTrackEditor ? window.DiggoTrackEditor.ids() : [];
    return ids.length === 1 ? ids[0] : null;
  }

  document.addEventListener('click', function (e) {
    var el = e.target.closest && e.target.closest('#track-editor [data-te-cue-play], #track-editor .te-head-cover');
    if (!el || !window.DiggoPlayer) return;
    var id = trackId();
    if (!id) return;
    e.preventDefault();
    e.stopPropagation();
    var at = el.hasAttribute('data-te-cue-play') ? parseFloat(el.getAttribute('data-te-cue-play')) / 1000 : 0;
    window.DiggoPlayer.playTrack(id, { seek: isNaN(at) ? 0 : at });
  });
})();
