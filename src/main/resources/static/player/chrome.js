// Player bar (#player-bar): paints each deck (title, artist, genre / BPM / key, artwork, time,
// seek bar with cue marks, play state, source link) and binds its buttons ([data-player=...]),
// the seek bar, the deck toggles ([data-deck-toggle]) and the swap button.
(function () {
  'use strict';

  function ctl() { return window.DiggoPlayerController; }
  function t(key, fallback) { return (window.DiggoI18n && window.DiggoI18n[key]) || fallback; }

  function deckEl(slot) { return document.getElementById('player-deck-' + slot); }
  function part(el, name) { return el ? el.querySelector('[data-player="' + name + '"]') : null; }

  function fmt(s) {
    s = Math.max(0, Math.floor(s || 0));
    return Math.floor(s / 60) + ':' + String(s % 60).padStart(2, '0');
  }

  function text(el, value) { if (el) el.textContent = value || ''; }

  function paintMeta(slot) {
    var el = deckEl(slot);
    if (!el || !ctl()) return;
    var d = ctl().deck(slot);
    var m = d.meta;
    var bar = document.getElementById('player-bar');
    if (m && bar) bar.hidden = false;
    if (m && slot === 'right') showRight(true);
    var empty = part(el, 'empty');
    if (empty) empty.hidden = !!m;
    var title = part(el, 'title');
    if (title) {
      title.textContent = m ? (m.title || '—') : '';
      title.setAttribute('href', m && m.trackId ? '/tracks/' + encodeURIComponent(m.trackId) : (m && m.sourceUrl) || '#');
    }
    text(part(el, 'artist'), m && m.artist);
    text(part(el, 'genre'), m && m.genre);
    text(part(el, 'bpm'), m && m.bpm ? ' · ' + m.bpm : '');
    var key = part(el, 'key');
    if (key) {
      key.innerHTML = '';
      if (m && m.key) {
        key.appendChild(document.createTextNode(' · '));
        var badge = window.DiggoCamelot ? window.DiggoCamelot.badge(m.key) : null;
        key.appendChild(badge || document.createTextNode(m.key));
      }
    }
    var art = part(el, 'artwork');
    if (art) {
      var src = m ? (m.artwork || (m.trackId ? '/artwork/' + encodeURIComponent(m.trackId) : '')) : '';
      if (src) { art.src = src; art.style.visibility = ''; } else { art.removeAttribute('src'); art.style.visibility = 'hidden'; }
      art.onerror = function () { art.style.visibility = 'hidden'; };
    }
    var eject = part(el, 'eject');
    if (eject) eject.hidden = !m;
    var open = part(el, 'open');
    if (open) open.hidden = !(m && m.sourceUrl);
    var badgeEl = part(el, 'badge');
    if (badgeEl) { badgeEl.hidden = !(m && m.source); badgeEl.textContent = m && m.source ? m.source : ''; }
    var err = part(el, 'error');
    if (err) { err.hidden = !d.error; err.textContent = d.error ? t('js.player.error', 'Cannot play this file.') : ''; }
    paintCues(slot);
    paintState(slot);
  }

  function paintCues(slot) {
    var el = deckEl(slot);
    var holder = part(el, 'seek-cues');
    if (!holder || !ctl()) return;
    holder.innerHTML = '';
    var d = ctl().deck(slot);
    var dur = d.backend ? d.backend.duration() : 0;
    var cues = (d.meta && d.meta.cues) || [];
    var strip = slot === 'left' ? document.getElementById('player-cues') : part(document.querySelector('[data-toolbar="right"]'), 'cues');
    if (strip) strip.innerHTML = '';
    cues.forEach(function (c) {
      var sec = (c.ms || 0) / 1000;
      if (dur > 0) {
        var mark = document.createElement('span');
        mark.className = 'player-cue-mark';
        mark.style.left = (sec / dur * 100) + '%';
        if (c.color) mark.style.background = c.color;
        mark.title = c.slot || '';
        holder.appendChild(mark);
      }
      if (strip && c.slot) {
        var b = document.createElement('button');
        b.type = 'button';
        b.className = 'player-cue-btn';
        b.textContent = c.slot;
        if (c.color) b.style.setProperty('--cue-color', c.color);
        b.addEventListener('click', function () { ctl().seek(sec, slot); });
        strip.appendChild(b);
      }
    });
  }

  function paintState(slot) {
    var el = deckEl(slot);
    if (!el || !ctl()) return;
    var d = ctl().deck(slot);
    var playing = !!(d.backend && d.backend.playing());
    var icon = part(el, 'play') && part(el, 'play').querySelector('i');
    if (icon) icon.className = 'fa-solid ' + (playing ? 'fa-pause' : 'fa-play');
    document.querySelectorAll('[data-toolbar="' + slot + '"] [data-player="on-air"]').forEach(function (b) { b.hidden = !playing; });
    el.classList.toggle('is-active', ctl().active() === slot);
    document.querySelectorAll('tr.track-row.is-playing').forEach(function (r) { r.classList.remove('is-playing'); });
    var now = ctl().deck(ctl().active()).meta;
    if (now && now.trackId) {
      var row = document.getElementById('track-' + now.trackId);
      if (row) row.classList.add('is-playing');
    }
  }

  function paintTime(slot) {
    var el = deckEl(slot);
    if (!el || el.hidden || !ctl()) return;
    var d = ctl().deck(slot);
    var pos = d.backend ? d.backend.seek() : 0;
    var dur = d.backend ? d.backend.duration() : 0;
    text(part(el, 'current'), fmt(pos));
    text(part(el, 'duration'), fmt(dur));
    var pct = dur > 0 ? Math.min(100, pos / dur * 100) : 0;
    var fill = part(el, 'seek-fill');
    if (fill) fill.style.width = pct + '%';
    var dot = part(el, 'seek-dot');
    if (dot) dot.style.left = pct + '%';
    if (slot === ctl().active()) {
      var line = document.getElementById('player-prog-fill');
      if (line) line.style.width = pct + '%';
    }
  }

  function tick() {
    paintTime('left');
    paintTime('right');
    requestAnimationFrame(tick);
  }

  function showRight(on) {
    var right = deckEl('right');
    if (right) right.hidden = !on;
    document.querySelectorAll('[data-deck-toggle="right"]').forEach(function (b) {
      b.classList.toggle('is-off', !on);
      b.setAttribute('aria-pressed', on ? 'true' : 'false');
    });
    var swap = document.querySelector('[data-player-swap]');
    if (swap) swap.hidden = !on;
  }

  document.addEventListener('diggo:player', function (e) {
    var d = e.detail || {};
    if (d.what === 'meta' || d.what === 'eject' || d.what === 'error' || d.what === 'load') paintMeta(d.slot);
    else paintState(d.slot);
  });

  document.addEventListener('click', function (e) {
    if (!e.target.closest || !ctl()) return;
    var toggle = e.target.closest('[data-deck-toggle]');
    if (toggle) {
      var side = toggle.getAttribute('data-deck-toggle');
      if (side === 'right') {
        var right = deckEl('right');
        showRight(right && right.hidden);
        if (right && right.hidden && ctl().deck('right').backend) ctl().deck('right').backend.pause();
      }
      ctl().setActive(side === 'right' && deckEl('right') && !deckEl('right').hidden ? 'right' : 'left');
      return;
    }
    if (e.target.closest('[data-player-swap]')) { ctl().swap(); return; }
    var btn = e.target.closest('#player-bar [data-player]');
    if (!btn) return;
    var deck = btn.closest('.player-deck');
    var slot = deck ? deck.getAttribute('data-slot') : ctl().active();
    switch (btn.getAttribute('data-player')) {
      case 'play': ctl().toggle(slot); break;
      case 'prev': ctl().step(-1, slot); break;
      case 'next': ctl().step(1, slot); break;
      case 'skip-back': ctl().skip(-10, slot); break;
      case 'skip-fwd': ctl().skip(10, slot); break;
      case 'eject': ctl().eject(slot); break;
      case 'open': {
        var m = ctl().deck(slot).meta;
        if (m && m.sourceUrl) window.open(m.sourceUrl, '_blank', 'noopener');
        break;
      }
      case 'title': {
        var meta = ctl().deck(slot).meta;
        if (meta && meta.trackId && window.DiggoTrackEditor && document.getElementById('track-editor-host')) {
          e.preventDefault();
          window.DiggoTrackEditor.open([meta.trackId]);
        } else if (!meta) {
          e.preventDefault();
        }
        break;
      }
      default: break;
    }
  });

  document.addEventListener('pointerdown', function (e) {
    var bar = e.target.closest && e.target.closest('#player-bar [data-player="seek"]');
    if (!bar || !ctl()) return;
    var deck = bar.closest('.player-deck');
    var slot = deck ? deck.getAttribute('data-slot') : 'left';
    var d = ctl().deck(slot);
    if (!d.backend) return;
    var r = bar.getBoundingClientRect();
    ctl().seek((e.clientX - r.left) / r.width * d.backend.duration(), slot);
  });

  document.addEventListener('keydown', function (e) {
    if (e.code !== 'Space' || !ctl() || !ctl().deck().backend) return;
    var tag = (e.target.tagName || '').toLowerCase();
    if (tag === 'input' || tag === 'textarea' || tag === 'select' || tag === 'button' || e.target.isContentEditable) return;
    e.preventDefault();
    ctl().toggle();
  });

  document.addEventListener('DOMContentLoaded', function () { requestAnimationFrame(tick); });

  window.DiggoPlayerChrome = { paint: paintMeta, showRight: showRight };
})();
