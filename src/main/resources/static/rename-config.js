/* Rename template and top folder form (#rename-settings-form, rename/_config_form.jte).
 * The form shows the saved values; the pencil [data-rename-edit-btn] or a double click on a value
 * [data-rename-edit] switches it to editing (class is-editing), [data-rename-config-cancel] puts
 * the saved values back. While editing, the inputs reload the live example into
 * #rename-template-preview (the answer is the #rename-preview fragment). */
(function () {
  'use strict';
  function formOf(el) { return el && el.closest ? el.closest('#rename-settings-form') : null; }

  function setEditing(form, on) {
    form.classList.toggle('is-editing', on);
    var view = form.querySelector('.rename-config-view');
    var edit = form.querySelector('.rename-config-edit');
    if (view) view.hidden = on;
    if (edit) edit.hidden = !on;
  }

  function init() {
    document.querySelectorAll('#rename-settings-form').forEach(function (form) {
      if (form._diggoRenameConfig) return;
      form._diggoRenameConfig = true;
      setEditing(form, false);
    });
  }

  function startEdit(form) {
    if (!form) return;
    setEditing(form, true);
    var input = form.querySelector('#rename-template');
    if (input) { input.focus(); input.select(); }
  }

  function cancelEdit(form) {
    if (!form) return;
    form.reset();
    setEditing(form, false);
    var input = form.querySelector('#rename-template');
    if (input && window.htmx) window.htmx.trigger(input, 'change');
  }

  document.addEventListener('click', function (e) {
    var t = e.target;
    if (!t.closest) return;
    if (t.closest('[data-rename-edit-btn]')) {
      e.preventDefault();
      var form = formOf(t);
      if (form && form.classList.contains('is-editing')) cancelEdit(form); else startEdit(form);
    } else if (t.closest('[data-rename-config-cancel]')) {
      e.preventDefault();
      cancelEdit(formOf(t));
    }
  });

  if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', function () { init(); });
  else init();
  document.addEventListener('htmx:afterSettle', function () { init(); });

  document.addEventListener('dblclick', function (e) {
    var v = e.target.closest && e.target.closest('[data-rename-edit]');
    if (v) startEdit(formOf(v));
  });

  document.addEventListener('keydown', function (e) {
    if (e.key !== 'Escape') return;
    var form = formOf(e.target);
    if (form && form.classList.contains('is-editing')) cancelEdit(form);
  });

  // The preview inputs target #rename-template-preview with hx-select=".rename-template-preview",
  // a class the answer (#rename-preview) does not carry: swap the answer's #rename-preview into
  // the container's own #rename-preview so the container stays for the next keystroke.
  document.addEventListener('htmx:beforeSwap', function (evt) {
    var target = evt.detail && evt.detail.target;
    if (!target || target.id !== 'rename-template-preview') return;
    var inner = target.querySelector('#rename-preview');
    if (!inner) return;
    evt.detail.target = inner;
    evt.detail.selectOverride = '#rename-preview';
  });
})();
