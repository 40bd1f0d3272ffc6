/* Onboarding dialog (#onboarding-dialog on the home page, or the /onboarding page).
 * Tiles [data-onb-group][data-onb-id] toggle aria-pressed and rewrite the hidden answers in
 * [data-onb-values=<name>] that the step posts send along with the form:
 *   software -> software, shops -> shops (+ shopsNone for the "none" tile),
 *   criteria -> criteria ([data-onb-all] selects or clears them all), enrich -> enrichPlugins.
 * The "other" tile shows its [data-onb-other] free-text field. */
(function () {
  'use strict';
  var FIELD = { software: 'software', shops: 'shops', criteria: 'criteria', enrich: 'enrichPlugins' };

  function form() { return document.getElementById('onboarding-form'); }

  function tiles(group) {
    var f = form() || document;
    return Array.prototype.slice.call(f.querySelectorAll('[data-onb-group="' + group + '"][data-onb-id]'));
  }

  function pressed(el) { return el.getAttribute('aria-pressed') === 'true'; }

  function setPressed(el, on) {
    el.setAttribute('aria-pressed', String(on));
    el.classList.toggle('is-selected', on);
  }

  function sync(group) {
    var f = form();
    if (!f) return;
    var name = FIELD[group] || group;
    var box = f.querySelector('[data-onb-values="' + name + '"]');
    var chosen = tiles(group).filter(pressed).map(function (el) { return el.getAttribute('data-onb-id'); });
    if (box) {
      box.innerHTML = '';
      chosen.forEach(function (id) {
        if (group === 'shops' && id === 'none') return;
        var input = document.createElement('input');
        input.type = 'hidden';
        input.name = name;
        input.value = id;
        box.appendChild(input);
      });
    }
    if (group === 'shops') {
      var noneBox = f.querySelector('[data-onb-values="shopsNone"]');
      if (noneBox) {
        noneBox.innerHTML = chosen.indexOf('none') >= 0 ? '<input type="hidden" name="shopsNone" value="true">' : '';
      }
    }
    f.querySelectorAll('[data-onb-other="' + group + '"]').forEach(function (other) {
      other.hidden = chosen.indexOf('other') < 0;
    });
    var all = f.querySelector('[data-onb-all]');
    if (all && group === 'criteria') {
      var list = tiles('criteria');
      all.setAttribute('aria-pressed', String(list.length > 0 && list.every(pressed)));
    }
  }

  document.addEventListener('click', function (e) {
    var all = e.target.closest && e.target.closest('[data-onb-all]');
    if (all) {
      var list = tiles('criteria');
      var on = !list.every(pressed);
      list.forEach(function (el) { setPressed(el, on); });
      sync('criteria');
      return;
    }
    var tile = e.target.closest && e.target.closest('[data-onb-group][data-onb-id]');
    if (!tile || tile.disabled || tile.classList.contains('is-soon')) return;
    var group = tile.getAttribute('data-onb-group');
    var id = tile.getAttribute('data-onb-id');
    var on = !pressed(tile);
    setPressed(tile, on);
    if (group === 'shops' && on) {
      // "none" excludes every shop, and any shop excludes "none".
      tiles('shops').forEach(function (el) {
        var other = el.getAttribute('data-onb-id');
        if (el !== tile && (id === 'none' || other === 'none')) setPressed(el, false);
      });
    }
    sync(group);
    if (id === 'other' && on) {
      var field = document.querySelector('[data-onb-other="' + group + '"] input');
      if (field) field.focus();
    }
  });

  function openDialog() {
    var dlg = document.getElementById('onboarding-dialog');
    if (dlg && !dlg.open && typeof dlg.showModal === 'function') dlg.showModal();
    if (dlg) {
      dlg.addEventListener('cancel', function (e) { e.preventDefault(); });
    }
  }

  // After each step swap, move focus to the new step title for keyboard and screen readers.
  document.addEventListener('htmx:afterSettle', function (e) {
    var target = e.detail && e.detail.target;
    if (!target || target.id !== 'onboarding-dialog-body') return;
    var title = target.querySelector('.onb-title');
    if (title) title.focus();
  });

  document.addEventListener('DOMContentLoaded', openDialog);
})();
