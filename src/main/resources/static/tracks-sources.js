// Sources rail of the tracks page: its icons ([data-rail-open="<source>:root"]) bring the
// collapsed sources pane back and reveal that source — the local collection tree or a catalog
// section (its lazy playlists load through the layout's toggleFolder).
(function () {
  'use strict';

  function reveal(source) {
    var tree = document.getElementById('playlist-tree');
    if (!tree) return;
    var target;
    if (source === 'local') {
      target = tree.querySelector('.playlist-root');
    } else {
      target = tree.querySelector('[data-source="' + source + '"], [data-catalog-source="' + source + '"]');
      var toggle = target && target.querySelector('.folder-toggle');
      if (toggle && !toggle.classList.contains('open') && typeof window.toggleFolder === 'function') {
        window.toggleFolder(toggle);
      }
    }
    if (target) {
      target.scrollIntoView({ block: 'start', behavior: 'smooth' });
      target.classList.add('is-flash');
      setTimeout(function () { target.classList.remove('is-flash'); }, 1200);
    }
  }

  document.addEventListener('click', function (e) {
    var icon = e.target.closest && e.target.closest('[data-rail-open]');
    if (!icon) return;
    e.preventDefault();
    var raw = icon.getAttribute('data-rail-open') || '';
    var source = raw.split(':')[0];
    if (window.DiggoTracksPanes) window.DiggoTracksPanes.expand('left');
    reveal(source);
  });

  window.DiggoTracksSources = { reveal: reveal };
})();
