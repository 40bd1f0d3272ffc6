// Camelot key picker: a popover built from the #camelot-picker-template wheel (slots carry
// data-pick-key). It opens on the merge page's key input (#merge-left-key) and on any input
// marked data-camelot-picker; picking a slot writes the code into the input and fires "input".
(function () {
  'use strict';

  var open = null;

  function close() {
    if (!open) return;
    open.pop.remove();
    document.removeEventListener('mousedown', outside, true);
    open = null;
  }

  function outside(e) {
    if (open && !open.pop.contains(e.target) && e.target !== open.input) close();
  }

  function mark(pop, value) {
    var code = window.DiggoCamelot ? window.DiggoCamelot.extractCode(value) : value;
    pop.querySelectorAll('[data-pick-key]').forEach(function (slot) {
      var on = slot.getAttribute('data-pick-key') === code;
      slot.classList.toggle('is-in', on);
      slot.setAttribute('aria-pressed', on ? 'true' : 'false');
    });
  }

  function set(input, value) {
    input.value = value;
    input.dispatchEvent(new Event('input', { bubbles: true }));
    input.dispatchEvent(new Event('change', { bubbles: true }));
  }

  function openFor(input, onPick) {
    var tpl = document.getElementById('camelot-picker-template');
    if (!tpl || input.readOnly || input.disabled) return false;
    close();
    var pop = document.createElement('div');
    pop.className = 'camelot-picker-popover';
    pop.appendChild(tpl.content.cloneNode(true));
    document.body.appendChild(pop);
    var r = input.getBoundingClientRect();
    pop.style.position = 'fixed';
    pop.style.top = (r.bottom + 6) + 'px';
    pop.style.left = Math.max(8, Math.min(r.left, window.innerWidth - 248)) + 'px';
    pop.style.width = '240px';
    pop.style.zIndex = '1000';
    mark(pop, input.value);
    pop.addEventListener('click', function (e) {
      var slot = e.target.closest('[data-pick-key]');
      if (slot) {
        var code = slot.getAttribute('data-pick-key');
        if (onPick) onPick(code); else set(input, code);
        close();
        return;
      }
      if (e.target.closest('[data-pick-clear]')) {
        if (onPick) onPick(''); else set(input, '');
        close();
      }
    });
    pop.addEventListener('keydown', function (e) {
      if (e.key === 'Escape') { close(); input.focus(); }
      if ((e.key === 'Enter' || e.key === ' ') && e.target.closest('[data-pick-key]')) {
        e.preventDefault();
        e.target.closest('[data-pick-key]').dispatchEvent(new MouseEvent('click', { bubbles: true }));
      }
    });
    open = { pop: pop, input: input };
    setTimeout(function () { document.addEventListener('mousedown', outside, true); }, 0);
    return true;
  }

  function isPickerInput(el) {
    return el && el.matches && (el.matches('#merge-left-key') || el.matches('input[data-camelot-picker]'));
  }

  document.addEventListener('click', function (e) {
    if (isPickerInput(e.target)) openFor(e.target);
  });
  document.addEventListener('keydown', function (e) {
    if (e.key === 'Escape' && open) close();
  });

  window.DiggoCamelotPicker = { open: openFor, close: close };
})();
