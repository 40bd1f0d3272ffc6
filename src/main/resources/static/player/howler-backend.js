// Audio backend on howler.js (global Howl). html5 mode streams the file, so /audio/{id} is read
// with HTTP Range requests and seeking works before the file is fully loaded.
(function () {
  'use strict';

  function create(src, format, on) {
    on = on || {};
    // /audio/{id} has no file extension for howler to read the codec from. In html5 mode the
    // browser plays the served Content-Type, so an unknown format only needs to pass howler's check.
    var fmt = format ? [String(format).toLowerCase()]
      : (/\.[a-z0-9]+$/i.test(String(src).split('?')[0]) ? undefined : ['mp3']);
    var howl = new Howl({
      src: [src],
      html5: true,
      format: fmt,
      preload: 'metadata',
      onload: function () { if (on.load) on.load(); },
      onplay: function () { if (on.play) on.play(); },
      onpause: function () { if (on.pause) on.pause(); },
      onstop: function () { if (on.pause) on.pause(); },
      onend: function () { if (on.end) on.end(); },
      onloaderror: function (id, err) { if (on.error) on.error(err); },
      onplayerror: function (id, err) {
        howl.once('unlock', function () { howl.play(); });
        if (on.error && err && String(err).indexOf('interaction') < 0) on.error(err);
      }
    });
    return {
      kind: 'howler',
      play: function () { if (!howl.playing()) howl.play(); },
      pause: function () { howl.pause(); },
      playing: function () { return howl.playing(); },
      seek: function (s) { if (s === undefined) return Number(howl.seek()) || 0; howl.seek(Math.max(0, s)); return s; },
      duration: function () { return howl.duration() || 0; },
      volume: function (v) { howl.volume(v); },
      mute: function (m) { howl.mute(m); },
      unload: function () { howl.unload(); }
    };
  }

  window.DiggoHowlerBackend = { create: create, available: function () { return typeof window.Howl === 'function'; } };
})();
