// Previous / next in the track editor: the header's [data-nav-url] answers
// {prev:{id,title}, next:{id,title}, position, total}; the arrows (and Alt+←/→) move to the
// neighbour keeping the list context (the query after "id=").
(function () {
  'use strict';

  var cache = null;

  function navHost() { return document.querySelector('#track-editor [data-nav-url]'); }

  function load() {
    var h = navHost();
    if (!h) return Promise.resolve(null);
    var url = h.getAttribute('data-nav-url');
    if (cache && cache.url === url) return Promise.resolve(cache.body);
    return fetch(url).then(function (r) { return r.ok ? r.json() : null; }).then(function (body) {
      cache = { url: url, body: body };
      paint(h, body);
      return body;
    }).catch(function () { return null; });
  }

  function paint(h, body) {
    var prev = h.querySelector('[data-action="nav-prev"]');
    var next = h.querySelector('[data-action="nav-next"]');
    if (prev) { prev.disabled = !(body && body.prev); prev.title = body && body.prev ? body.prev.title : ''; }
    if (next) { next.disabled = !(body && body.next); next.title = body && body.next ? body.next.title : ''; }
    if (body && body.total) h.setAttribute('title', body.position + ' / ' + body.total);
  }

  function go(dir) {
    var h = navHost();
    if (!h) return;
    load().then(function (body) {
      var target = body && body[dir];
      if (!target) return;
      var url = h.getAttribute('data-nav-url');
      var qs = url.indexOf('&') >= 0 ? url.substring(url.indexOf('&') + 1) : '';
      window.location.href = '/tracks/' + encodeURIComponent(target.id) + (qs ? '?' + qs : '');
    });
  }

  document.addEventListener('click', function (e) {
    var btn = e.target.closest && e.target.closest('#track-editor [data-action="nav-prev"], #track-editor [data-action="nav-next"]');
    if (!btn) return;
    e.preventDefault();
    go(btn.getAttribute('data-action') === 'nav-prev' ? 'prev' : 'next');
  });

  document.addEventListener('keydown', function (e) {
    if (!e.altKey || (e.key !== 'ArrowLeft' && e.key !== 'ArrowRight') || !navHost()) return;
    e.preventDefault();
    go(e.key === 'ArrowLeft' ? 'prev' : 'next');
  });

  document.addEventListener('DOMContentLoaded', load);
  document.addEventListener('diggo:trackEditorOpened', function () { cache = null; load(); });

  window.DiggoTrackEditorNav = { go: go };
})();
