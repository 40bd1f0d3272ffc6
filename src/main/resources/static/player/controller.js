// Player controller: two decks (DiggoSlotSession "left" / "right"), the active deck, loading a
// track into it with the right backend (howler for files and previews, the embed widget for
// data-embed-url sources), transport (toggle, seek, skip, previous / next in the deck's list)
// and volume. Every change is announced as a "diggo:player" event for the chrome.
(function () {
  'use strict';

  var decks = { left: new window.DiggoSlotSession('left'), right: new window.DiggoSlotSession('right') };
  var active = 'left';
  var level = 1;
  var muted = false;

  function emit(slot, what) {
    document.dispatchEvent(new CustomEvent('diggo:player', { detail: { slot: slot, what: what } }));
  }

  function deck(slot) { return decks[slot || active]; }

  function embedSlot(slot) {
    return document.querySelector('#player-deck-' + slot + ' [data-player="embed"]');
  }

  function load(meta, opts) {
    opts = opts || {};
    var slot = opts.slot || active;
    var d = decks[slot];
    var backend;
    if (meta.embedUrl) {
      backend = window.DiggoDeezerEmbedBackend.create(meta.embedUrl, embedSlot(slot));
    } else {
      if (!window.DiggoHowlerBackend || !window.DiggoHowlerBackend.available()) return;
      backend = window.DiggoHowlerBackend.create(meta.src, meta.format, {
        load: function () {
          if (opts.seek) backend.seek(opts.seek);
          emit(slot, 'load');
        },
        play: function () { emit(slot, 'play'); },
        pause: function () { emit(slot, 'pause'); },
        end: function () {
          emit(slot, 'end');
          var n = d.neighbour(1);
          if (n) load(n, { slot: slot, queue: d.queue });
        },
        error: function (err) { d.error = String(err || 'error'); emit(slot, 'error'); }
      });
      backend.volume(level);
      backend.mute(muted);
    }
    // Only one deck plays at a time.
    Object.keys(decks).forEach(function (s) {
      if (s !== slot && decks[s].backend && decks[s].backend.playing()) decks[s].backend.pause();
    });
    d.load(meta, backend, opts.queue);
    active = slot;
    emit(slot, 'meta');
    backend.play();
    if (opts.seek && meta.embedUrl === undefined) {
      try { backend.seek(opts.seek); } catch (e) { /* applied on load */ }
    }
  }

  function toggle(slot) {
    var d = deck(slot);
    if (!d.backend) return;
    if (d.backend.playing()) d.backend.pause();
    else {
      Object.keys(decks).forEach(function (s) {
        if (s !== d.slot && decks[s].backend && decks[s].backend.playing()) decks[s].backend.pause();
      });
      d.backend.play();
      active = d.slot;
    }
    emit(d.slot, 'state');
  }

  function seek(seconds, slot) {
    var d = deck(slot);
    if (!d.backend) return;
    d.backend.seek(Math.max(0, Math.min(seconds, d.backend.duration() || seconds)));
    emit(d.slot, 'seek');
  }

  function skip(delta, slot) {
    var d = deck(slot);
    if (d.backend) seek(d.backend.seek() + delta, d.slot);
  }

  function step(dir, slot) {
    var d = deck(slot);
    if (dir < 0 && d.backend && d.backend.seek() > 3) { seek(0, d.slot); return; }
    var n = d.neighbour(dir);
    if (n) load(n, { slot: d.slot, queue: d.queue });
  }

  function eject(slot) {
    var d = deck(slot);
    d.unload();
    emit(d.slot, 'eject');
  }

  function setVolume(v) {
    level = Math.max(0, Math.min(1, v));
    Object.keys(decks).forEach(function (s) { if (decks[s].backend) decks[s].backend.volume(level); });
  }

  function setMuted(m) {
    muted = !!m;
    Object.keys(decks).forEach(function (s) { if (decks[s].backend) decks[s].backend.mute(muted); });
  }

  function setActive(slot) { if (decks[slot]) { active = slot; emit(slot, 'active'); } }

  function swap() {
    var l = decks.left, r = decks.right;
    decks.left = r; decks.right = l;
    decks.left.slot = 'left'; decks.right.slot = 'right';
    emit('left', 'meta'); emit('right', 'meta');
  }

  window.DiggoPlayerController = {
    deck: deck, active: function () { return active; }, setActive: setActive, load: load, toggle: toggle,
    seek: seek, skip: skip, step: step, eject: eject, swap: swap, setVolume: setVolume, setMuted: setMuted,
    volume: function () { return level; }, muted: function () { return muted; }
  };
})();
