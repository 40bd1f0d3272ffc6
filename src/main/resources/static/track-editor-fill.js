// Track editor "Fill" tab (the proposals grid): a proposal's take button
// ([data-field][data-value]) copies the value into the matching field of the Infos tab, which
// then counts as an edit; an artwork proposal becomes the pending cover.
(function () {
  'use strict';

  function fieldFor(code) {
    var want = String(code || '').toUpperCase();
    var found = null;
    document.querySelectorAll('#te-form .te-field[data-field]').forEach(function (f) {
      if (f.getAttribute('data-field').toUpperCase() === want) found = f;
    });
    return found;
  }

  document.addEventListener('click', function (e) {
    var take = e.target.closest && e.target.closest('#te-body .proposals-take[data-field]');
    if (!take) return;
    e.preventDefault();
    var code = take.getAttribute('data-field');
    var value = take.getAttribute('data-value') || '';
    if (code.toUpperCase() === 'ARTWORK' || code.toLowerCase() === 'artwork') {
      if (window.DiggoTrackEditorTabs && value) window.DiggoTrackEditorTabs.coverFromUrl(value);
      return;
    }
    var field = fieldFor(code);
    var input = field && field.querySelector('.te-input');
    if (!input) return;
    input.value = value;
    if (value === '') field.dataset.cleared = '1'; else delete field.dataset.cleared;
    if (window.DiggoTrackEditor) window.DiggoTrackEditor.refreshField(field);
    take.classList.add('is-taken');
    document.querySelectorAll('#te-body .proposals-take[data-field="' + CSS.escape(code) + '"]').forEach(function (b) {
      if (b !== take) b.classList.remove('is-taken');
    });
  });
})();
