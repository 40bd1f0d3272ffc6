/* Plugin grid filter (settings/plugins.jte). Each chip .plugin-filter-chip[data-feature] toggles
 * (aria-pressed); a tile (.plugin-tile[data-features], space-separated keys) shows when one of
 * its keys is pressed. [data-filter-all] / [data-filter-none] press or release every chip.
 * [data-plugins-no-filter] shows when no chip is pressed, [data-plugins-empty] when chips are
 * pressed but no tile matches; [data-feature-block] blocks follow their chip. */
(function () {
  'use strict';
  if (window.__diggoPluginsFilter) return;
  window.__diggoPluginsFilter = true;

  function chips() { return Array.prototype.slice.call(document.querySelectorAll('.plugin-filter-chip[data-feature]')); }

  function apply() {
    var all = chips();
    if (!all.length) return;
    var on = all.filter(function (c) { return c.getAttribute('aria-pressed') === 'true'; })
      .map(function (c) { return c.getAttribute('data-feature'); });
    var shown = 0;
    document.querySelectorAll('.plugin-tile[data-features]').forEach(function (tile) {
      var keys = (tile.getAttribute('data-features') || '').split(/\s+/).filter(Boolean);
      var visible = keys.some(function (k) { return on.indexOf(k) >= 0; });
      tile.hidden = !visible;
      if (visible) shown++;
    });
    document.querySelectorAll('[data-feature-block]').forEach(function (b) {
      b.hidden = on.indexOf(b.getAttribute('data-feature-block')) < 0;
    });
    var none = document.querySelector('[data-plugins-no-filter]');
    if (none) none.hidden = on.length > 0;
    var empty = document.querySelector('[data-plugins-empty]');
    if (empty) empty.hidden = !(on.length > 0 && shown === 0);
  }

  document.addEventListener('click', function (e) {
    var t = e.target;
    if (!t.closest) return;
    var chip = t.closest('.plugin-filter-chip[data-feature]');
    if (chip) {
      e.preventDefault();
      chip.setAttribute('aria-pressed', chip.getAttribute('aria-pressed') === 'true' ? 'false' : 'true');
      apply();
    } else if (t.closest('[data-filter-all]') || t.closest('[data-filter-none]')) {
      e.preventDefault();
      var value = t.closest('[data-filter-all]') ? 'true' : 'false';
      chips().forEach(function (c) { c.setAttribute('aria-pressed', value); });
      apply();
    }
  });
})();
