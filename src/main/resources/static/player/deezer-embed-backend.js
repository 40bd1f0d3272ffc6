// Embedded-widget backend ([data-deezer-embed-play] with data-embed-url): the source's own player
// shows in the deck's [data-player=embed] slot; the page cannot drive it, so transport buttons
// only show or remove it.
(function () {
  'use strict';

  function create(embedUrl, slotEl) {
    var frame = null;
    function mount() {
      if (!slotEl || frame) return;
      frame = document.createElement('iframe');
      frame.src = embedUrl;
      frame.title = 'embed';
      frame.width = '100%';
      frame.height = '92';
      frame.setAttribute('frameborder', '0');
      frame.setAttribute('allow', 'encrypted-media; clipboard-write; autoplay');
      slotEl.appendChild(frame);
      slotEl.hidden = false;
    }
    return {
      kind: 'embed',
      play: mount,
      pause: function () {},
      playing: function () { return !!frame; },
      seek: function () { return 0; },
      duration: function () { return 0; },
      volume: function () {},
      mute: function () {},
      unload: function () {
        if (frame) frame.remove();
        frame = null;
        if (slotEl) slotEl.hidden = true;
      }
    };
  }

  window.DiggoDeezerEmbedBackend = { create: create };
})();
