// What the in-page player can play: the browser's audio codecs (canPlayType per
// data-play-format codec) and the library's capabilities (<body data-library-caps>, e.g. CUES).
(function () {
  'use strict';

  var probe = typeof Audio === 'function' ? new Audio() : null;
  var TYPES = {
    mp3: 'audio/mpeg', aac: 'audio/mp4; codecs="mp4a.40.2"', m4a: 'audio/mp4', mp4: 'audio/mp4', alac: 'audio/mp4; codecs="alac"',
    flac: 'audio/flac', wav: 'audio/wav', aiff: 'audio/aiff', aif: 'audio/aiff', ogg: 'audio/ogg', opus: 'audio/ogg; codecs="opus"'
  };

  function canPlay(format) {
    if (!format) return true;
    var f = String(format).toLowerCase();
    var type = TYPES[f] || (f.indexOf('/') > 0 ? f : 'audio/' + f);
    return !!(probe && probe.canPlayType(type));
  }

  function libraryCaps() {
    var raw = document.body ? document.body.getAttribute('data-library-caps') || '' : '';
    return raw.split(/[\s,]+/).filter(Boolean).map(function (c) { return c.toUpperCase(); });
  }

  function has(cap) { return libraryCaps().indexOf(String(cap).toUpperCase()) >= 0; }

  window.DiggoPlayerCaps = { canPlay: canPlay, libraryCaps: libraryCaps, has: has };
})();
