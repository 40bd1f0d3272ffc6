// Track editor "Versions" tab: DiggoTrackEditorVersions.active() tells the alternatives tail's
// polling (hx-trigger "every 2s [window.DiggoTrackEditorVersions?.active()]") whether the tab is
// on screen, so a closed dialog or another tab stops the polling.
(function () {
  'use strict';

  function active() {
    var panel = document.querySelector('#track-editor .te-panel[data-panel="versions"]');
    var d = document.getElementById('track-editor');
    return !!(panel && !panel.hidden && d && (d.open || d.hasAttribute('open')));
  }

  window.DiggoTrackEditorVersions = { active: active };
})();
