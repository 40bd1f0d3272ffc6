// The page's player entry points. DiggoPlayer.playTrack(id, {seek, slot}) plays a library track
// (/audio/{id}, streamed with Range requests) and DiggoPlayer.playUrl(url, meta) a preview.
// Clicks handled: [data-row-play] in the tracks tables (the table becomes the deck's list for
// previous / next), [data-detail-play] (track pages, merge page, editor tabs), [data-cue-pos]
// (seconds), [data-preview-play] / [data-preview-url] previews (re-resolved once through
// data-preview-refresh when they fail) and [data-deezer-embed-play] embeds.
(function () {
  'use strict';

  function ctl() { return window.DiggoPlayerController; }

  function cell(row, name) {
    var td = row && row.querySelector('td.col-' + name);
    var s = td ? td.textContent.trim() : '';
    return s === '—' ? '' : s;
  }

  function parseCues(raw) {
    if (!raw) return null;
    try { var c = JSON.parse(raw); return Array.isArray(c) ? c : null; } catch (e) { return null; }
  }

  function metaFromRow(row) {
    var id = row.dataset.trackId;
    return {
      id: id, trackId: id, src: '/audio/' + encodeURIComponent(id),
      title: cell(row, 'title'), artist: cell(row, 'artist'), genre: cell(row, 'genre'),
      bpm: cell(row, 'bpm'), key: cell(row, 'key'),
      cues: parseCues(row.getAttribute('data-play-cues')) || [],
      format: row.getAttribute('data-play-format') || null
    };
  }

  function withCues(meta) {
    if (meta.cues && meta.cues.length) return Promise.resolve(meta);
    if (window.DiggoPlayerCaps && !window.DiggoPlayerCaps.has('CUES')) return Promise.resolve(meta);
    return fetch('/tracks/' + encodeURIComponent(meta.trackId) + '/cues')
      .then(function (r) { return r.ok ? r.json() : []; })
      .then(function (cues) { meta.cues = Array.isArray(cues) ? cues : []; return meta; })
      .catch(function () { return meta; });
  }

  function start(meta, opts) {
    if (!ctl()) return;
    var d = ctl().deck(opts && opts.slot);
    // A click on the loaded track toggles it instead of restarting it.
    if (d.meta && d.meta.id === meta.id && d.backend && !(opts && opts.seek !== undefined)) {
      ctl().toggle(d.slot);
      return;
    }
    ctl().load(meta, opts || {});
  }

  function playTrack(id, opts) {
    opts = opts || {};
    var row = document.getElementById('track-' + id);
    var meta = row ? metaFromRow(row) : { id: id, trackId: id, src: '/audio/' + encodeURIComponent(id), title: '', cues: [] };
    if (opts.format) meta.format = opts.format;
    if (opts.cues) meta.cues = opts.cues;
    if (!row) {
      var heading = document.querySelector('#track-editor .te-title, .track-detail h1, .track-detail h2');
      meta.title = heading ? heading.textContent.trim() : '';
    }
    var d = ctl() && ctl().deck(opts.slot);
    if (d && d.meta && d.meta.id === id && d.backend && opts.seek !== undefined) {
      ctl().seek(opts.seek, d.slot);
      if (!d.backend.playing()) ctl().toggle(d.slot);
      return;
    }
    withCues(meta).then(function (m) { start(m, opts); });
  }

  function playUrl(url, meta, opts) {
    meta = meta || {};
    meta.id = meta.id || url;
    meta.src = url;
    start(meta, opts);
  }

  function queueOf(row) {
    var body = row.parentNode;
    return Array.prototype.filter.call(body.children, function (r) { return r.querySelector && r.querySelector('[data-row-play]'); })
      .map(metaFromRow);
  }

  function retryPreview(btn, meta) {
    var refresh = btn.getAttribute('data-preview-refresh');
    if (!refresh || btn.dataset.retried) return;
    btn.dataset.retried = '1';
    fetch(refresh, { method: 'POST' })
      .then(function (r) { return r.ok ? r.json() : null; })
      .then(function (body) {
        if (body && body.previewUrl) {
          btn.setAttribute('data-preview-url', body.previewUrl);
          playUrl(body.previewUrl, Object.assign({}, meta, { id: body.previewUrl }));
        }
      });
  }

  document.addEventListener('click', function (e) {
    if (!e.target.closest || !ctl()) return;
    var rowBtn = e.target.closest('[data-row-play]');
    if (rowBtn) {
      e.preventDefault();
      e.stopPropagation();
      var row = rowBtn.closest('tr.track-row');
      if (!row) { playTrack(rowBtn.getAttribute('data-row-play')); return; }
      var meta = metaFromRow(row);
      withCues(meta).then(function (m) { start(m, { queue: queueOf(row) }); });
      return;
    }
    var detail = e.target.closest('[data-detail-play]');
    if (detail) {
      e.preventDefault();
      e.stopPropagation();
      playTrack(detail.getAttribute('data-detail-play'), {
        format: detail.getAttribute('data-play-format') || null,
        cues: parseCues(detail.getAttribute('data-play-cues'))
      });
      return;
    }
    var cue = e.target.closest('[data-cue-pos]');
    if (cue) {
      var holder = cue.closest('[data-track-id]') || document.querySelector('[data-detail-play]');
      var id = holder && (holder.getAttribute('data-track-id') || holder.getAttribute('data-detail-play'));
      if (id) { e.preventDefault(); playTrack(id, { seek: parseFloat(cue.getAttribute('data-cue-pos')) || 0 }); }
      return;
    }
    var embed = e.target.closest('[data-deezer-embed-play]');
    if (embed) {
      e.preventDefault();
      start({
        id: embed.getAttribute('data-embed-url'), embedUrl: embed.getAttribute('data-embed-url'),
        title: embed.getAttribute('data-embed-title'), artist: embed.getAttribute('data-embed-artist'),
        artwork: embed.getAttribute('data-embed-artwork'), sourceUrl: embed.getAttribute('data-embed-external-url')
      });
      return;
    }
    var preview = e.target.closest('[data-preview-play], [data-preview-url]');
    if (preview && preview.getAttribute('data-preview-url')) {
      e.preventDefault();
      e.stopPropagation();
      var pmeta = {
        title: preview.getAttribute('data-preview-title') || '', artist: preview.getAttribute('data-preview-artist') || '',
        artwork: preview.getAttribute('data-preview-artwork') || '', sourceUrl: preview.getAttribute('data-preview-source-url') || '',
        source: preview.getAttribute('data-preview-source') || ''
      };
      if (!pmeta.title) {
        var r = preview.closest('tr, li');
        if (r) pmeta.title = (r.querySelector('.col-title, .title') || r).textContent.trim().slice(0, 120);
      }
      playUrl(preview.getAttribute('data-preview-url'), pmeta);
      var slot = ctl().active();
      var onErr = function (ev) {
        if (ev.detail.slot === slot && ev.detail.what === 'error') {
          document.removeEventListener('diggo:player', onErr);
          retryPreview(preview, pmeta);
        }
      };
      document.addEventListener('diggo:player', onErr);
    }
  });

  window.DiggoPlayer = { playTrack: playTrack, playUrl: playUrl };
})();
