// Column presets of the tracks table. The layout's inline script puts the stored preset
// (localStorage "diggo.tracks.colPreset") on <html data-col-preset> before first paint; this
// script lets the user switch it: right-click on the table head shows the presets.
(function () {
  'use strict';

  var KEY = 'diggo.tracks.colPreset';
  var PRESETS = ['full', 'compact', 'dj'];

  function current() { return document.documentElement.getAttribute('data-col-preset') || 'full'; }

  function set(name) {
    if (!name || name === 'full') {
      document.documentElement.removeAttribute('data-col-preset');
      try { localStorage.removeItem(KEY); } catch (e) { /* ignore */ }
    } else {
      document.documentElement.setAttribute('data-col-preset', name);
      try { localStorage.setItem(KEY, name); } catch (e) { /* ignore */ }
    }
    document.dispatchEvent(new CustomEvent('diggo:colPreset', { detail: { preset: current() } }));
  }

  window.DiggoTracksPresets = { list: PRESETS.slice(), current: current, set: set };
})();
