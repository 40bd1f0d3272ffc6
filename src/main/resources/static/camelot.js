// Camelot helpers shared by the key picker, the inline key editor and the player: the 24 wheel
// codes, the code found in a key name ("8A", "8A - Am" …) and the badge classes the server's
// CamelotColors gives (camelot-badge camelot-8a / camelot-unknown).
(function () {
  'use strict';

  var KEYS = [];
  for (var n = 1; n <= 12; n++) { KEYS.push(n + 'A'); KEYS.push(n + 'B'); }
  // Two-digit codes first so "11B" never matches the "1B" prefix.
  var ORDER = ['10A', '10B', '11A', '11B', '12A', '12B', '1A', '1B', '2A', '2B', '3A', '3B', '4A', '4B',
    '5A', '5B', '6A', '6B', '7A', '7B', '8A', '8B', '9A', '9B'];

  function extractCode(name) {
    if (name === null || name === undefined) return null;
    var s = String(name).trim().toUpperCase();
    if (!s) return null;
    for (var i = 0; i < ORDER.length; i++) {
      var k = ORDER[i];
      if (s === k) return k;
      if (s.indexOf(k) === 0 && /[\s=(\-]/.test(s.charAt(k.length))) return k;
    }
    return null;
  }

  function cssClass(name) {
    var code = extractCode(name);
    return code ? 'camelot-' + code.toLowerCase() : null;
  }

  function badge(name) {
    if (name === null || name === undefined || String(name).trim() === '') return null;
    var span = document.createElement('span');
    var cls = cssClass(name);
    span.className = 'camelot-badge ' + (cls || 'camelot-unknown');
    span.textContent = extractCode(name) || String(name).trim();
    return span;
  }

  window.DiggoCamelot = { KEYS: KEYS, extractCode: extractCode, cssClass: cssClass, badge: badge };
})();
