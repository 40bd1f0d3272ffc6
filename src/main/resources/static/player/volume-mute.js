// Player volume slider (#player-vol) and mute button (#player-mute); both are remembered in
// localStorage.
(function () {
  'use strict';

  function ctl() { return window.DiggoPlayerController; }

  function paint() {
    var btn = document.getElementById('player-mute');
    var slider = document.getElementById('player-vol');
    if (!ctl()) return;
    var m = ctl().muted(), v = ctl().volume();
    if (slider) slider.value = String(v);
    if (btn) {
      btn.setAttribute('aria-pressed', m ? 'true' : 'false');
      var icon = btn.querySelector('i');
      if (icon) icon.className = 'fa-solid ' + (m || v === 0 ? 'fa-volume-xmark' : v < 0.5 ? 'fa-volume-low' : 'fa-volume-high');
    }
  }

  function init() {
    if (!ctl()) return;
    var v = parseFloat(localStorage.getItem('diggo.player.volume'));
    if (!isNaN(v)) ctl().setVolume(v);
    ctl().setMuted(localStorage.getItem('diggo.player.muted') === '1');
    paint();
  }

  document.addEventListener('input', function (e) {
    if (e.target.id !== 'player-vol' || !ctl()) return;
    var v = parseFloat(e.target.value);
    ctl().setVolume(v);
    if (v > 0 && ctl().muted()) { ctl().setMuted(false); localStorage.removeItem('diggo.player.muted'); }
    localStorage.setItem('diggo.player.volume', String(v));
    paint();
  });

  document.addEventListener('click', function (e) {
    if (!e.target.closest || !e.target.closest('#player-mute') || !ctl()) return;
    ctl().setMuted(!ctl().muted());
    if (ctl().muted()) localStorage.setItem('diggo.player.muted', '1'); else localStorage.removeItem('diggo.player.muted');
    paint();
  });

  document.addEventListener('DOMContentLoaded', init);
  window.DiggoPlayerVolume = { paint: paint };
})();
