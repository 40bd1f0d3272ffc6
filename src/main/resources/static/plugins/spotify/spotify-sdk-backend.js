/* Player backend "spotify": plays a Spotify URI in the page through the Spotify Web Playback
 * SDK (https://sdk.scdn.co/spotify-player.js, loaded on first use). The user's token comes from
 * GET /oauth/spotify/player-token ({ok, accessToken, expiresAt}; 404 when no account is
 * connected). Registered as window.DiggoPlayerBackends.spotify with the same object shape as the
 * built-in backends (player/howler-backend.js):
 *   create(uri, slotEl, on) -> {kind, play, pause, playing, seek, duration, volume, mute, unload}
 * on: {load, play, pause, end, error} callbacks. */
(function () {
  'use strict';
  var SDK_URL = 'https://sdk.scdn.co/spotify-player.js';
  var sdkReady = null;
  var shared = null; // {player, deviceId}
  var token = null;  // {value, expiresAt}

  function fetchToken() {
    if (token && token.expiresAt && Date.parse(token.expiresAt) - Date.now() > 60000) {
      return Promise.resolve(token.value);
    }
    return fetch('/oauth/spotify/player-token', { headers: { 'Accept': 'application/json' } }).then(function (r) {
      if (!r.ok) throw new Error(r.status === 404 ? 'not_connected' : 'token_' + r.status);
      return r.json();
    }).then(function (d) {
      if (!d.ok || !d.accessToken) throw new Error('not_connected');
      token = { value: d.accessToken, expiresAt: d.expiresAt };
      return d.accessToken;
    });
  }

  function loadSdk() {
    if (sdkReady) return sdkReady;
    sdkReady = new Promise(function (resolve, reject) {
      if (window.Spotify && window.Spotify.Player) { resolve(); return; }
      window.onSpotifyWebPlaybackSDKReady = function () { resolve(); };
      var s = document.createElement('script');
      s.src = SDK_URL;
      s.async = true;
      s.onerror = function () { sdkReady = null; reject(new Error('sdk')); };
      document.head.appendChild(s);
    });
    return sdkReady;
  }

  /* One SDK player (one Spotify Connect device) for the page. */
  function device() {
    if (shared) return Promise.resolve(shared);
    return loadSdk().then(function () {
      return new Promise(function (resolve, reject) {
        var player = new window.Spotify.Player({
          name: 'Diggo',
          volume: 1,
          getOAuthToken: function (cb) { fetchToken().then(cb).catch(function () { cb(''); }); }
        });
        var listeners = [];
        player.addListener('ready', function (e) {
          shared = { player: player, deviceId: e.device_id, listeners: listeners };
          resolve(shared);
        });
        player.addListener('not_ready', function () { shared = null; });
        ['initialization_error', 'authentication_error', 'account_error'].forEach(function (name) {
          player.addListener(name, function (e) { reject(new Error(e && e.message || name)); });
        });
        player.addListener('player_state_changed', function (state) {
          listeners.forEach(function (fn) { fn(state); });
        });
        player.connect();
      });
    });
  }

  function startOn(deviceId, uri, positionMs) {
    return fetchToken().then(function (value) {
      return fetch('https://api.spotify.com/v1/me/player/play?device_id=' + encodeURIComponent(deviceId), {
        method: 'PUT',
        headers: { 'Authorization': 'Bearer ' + value, 'Content-Type': 'application/json' },
        body: JSON.stringify({ uris: [uri], position_ms: positionMs || 0 })
      });
    }).then(function (r) {
      if (!r.ok && r.status !== 204) throw new Error('play_' + r.status);
    });
  }

  function create(uri, slotEl, on) {
    on = on || {};
    var state = { paused: true, position: 0, duration: 0, at: Date.now() };
    var started = false;
    var level = 1;
    var isMuted = false;
    var gone = false;
    var listener = null;

    function onState(s) {
      if (gone || !s || !s.track_window || !s.track_window.current_track) return;
      if (s.track_window.current_track.uri !== uri && !(s.track_window.current_track.linked_from || {}).uri) return;
      var wasPaused = state.paused;
      state = { paused: s.paused, position: s.position, duration: s.duration, at: Date.now() };
      if (wasPaused && !s.paused && on.play) on.play();
      if (!wasPaused && s.paused) {
        if (s.position === 0 && started && on.end) on.end(); else if (on.pause) on.pause();
      }
    }

    function withDevice(fn) {
      return device().then(function (d) {
        if (!listener) { listener = onState; d.listeners.push(listener); }
        return fn(d);
      }).catch(function (e) { if (on.error) on.error(e.message || e); });
    }

    return {
      kind: 'spotify',
      play: function () {
        withDevice(function (d) {
          if (!started) {
            started = true;
            return startOn(d.deviceId, uri, state.position).then(function () {
              d.player.setVolume(isMuted ? 0 : level);
              if (on.load) on.load();
            });
          }
          return d.player.resume();
        });
      },
      pause: function () { if (shared) shared.player.pause(); },
      playing: function () { return started && !state.paused; },
      seek: function (s) {
        if (s === undefined) {
          var pos = state.position + (state.paused ? 0 : Date.now() - state.at);
          return Math.max(0, pos / 1000);
        }
        state.position = Math.max(0, s * 1000);
        state.at = Date.now();
        if (shared && started) shared.player.seek(Math.round(state.position));
        return s;
      },
      duration: function () { return (state.duration || 0) / 1000; },
      volume: function (v) { level = v; if (shared && !isMuted) shared.player.setVolume(v); },
      mute: function (m) { isMuted = !!m; if (shared) shared.player.setVolume(isMuted ? 0 : level); },
      unload: function () {
        gone = true;
        if (shared) {
          if (started) shared.player.pause();
          var i = shared.listeners.indexOf(listener);
          if (i >= 0) shared.listeners.splice(i, 1);
        }
      }
    };
  }

  window.DiggoPlayerBackends = window.DiggoPlayerBackends || {};
  window.DiggoPlayerBackends.spotify = {
    id: 'spotify',
    create: create,
    available: function () {
      return fetchToken().then(function () { return true; }, function () { return false; });
    }
  };
})();
