/* [data-pick="dir"|"file"|"audio"] buttons fill the text field just before them with a path
 * chosen in the desktop shell's native dialog. A plain browser cannot hand out file-system
 * paths, so there the buttons are hidden and the path is typed (or pasted) in the field. */
(function () {
  'use strict';
  var PICK = 'button[data-pick="dir"], button[data-pick="file"], button[data-pick="audio"]';

  function dialogApi() {
    var T = window.__TAURI__;
    return T && T.dialog && T.dialog.open ? T.dialog : null;
  }

  function fieldFor(btn) {
    var el = btn.previousElementSibling;
    while (el) {
      if (el.matches('input[type="text"], input:not([type])')) return el;
      var inner = el.querySelector && el.querySelector('input[type="text"], input:not([type])');
      if (inner) return inner;
      el = el.previousElementSibling;
    }
    var scope = btn.closest('form, .setup-field, label, div');
    return scope ? scope.querySelector('input[type="text"], input:not([type])') : null;
  }

  function prepare(root) {
    var scope = root && root.querySelectorAll ? root : document;
    scope.querySelectorAll(PICK).forEach(function (btn) {
      if (!dialogApi()) btn.hidden = true;
    });
  }

  document.addEventListener('click', function (e) {
    var btn = e.target.closest && e.target.closest(PICK);
    var api = dialogApi();
    if (!btn || !api) return;
    e.preventDefault();
    var kind = btn.getAttribute('data-pick');
    var field = fieldFor(btn);
    var opts = { directory: kind === 'dir', multiple: false, defaultPath: field && field.value ? field.value : undefined };
    if (kind === 'audio') {
      opts.filters = [{ name: 'Audio', extensions: ['mp3', 'flac', 'wav', 'aiff', 'aif', 'm4a', 'aac', 'ogg', 'opus', 'alac'] }];
    }
    Promise.resolve(api.open(opts)).then(function (picked) {
      if (!picked || !field) return;
      field.value = Array.isArray(picked) ? picked[0] : picked;
      field.dispatchEvent(new Event('input', { bubbles: true }));
      field.dispatchEvent(new Event('change', { bubbles: true }));
    }).catch(function () {});
  });

  document.addEventListener('DOMContentLoaded', function () { prepare(document); });
  document.addEventListener('htmx:afterSettle', function (e) { prepare(e.detail && e.detail.elt); });
})();
