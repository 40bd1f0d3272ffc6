/* Filename patterns of the "local" enrich plugin (settings/_local_patterns.jte).
 * Rows (.local-pattern-row) carry the pattern (readonly until ✏ .local-pattern-edit) and its
 * enabled flag (checkbox mirrored into the hidden localPatterns.enabled); ✕ removes a row;
 * #add-pattern-btn (or Enter in #new-pattern-input) adds one from #local-pattern-row-template;
 * the token buttons [data-token] insert into the pattern being typed; #reset-patterns-btn puts
 * back the rows of #local-patterns-defaults. Rows are reordered by their .drag-handle; the order
 * is the priority saved with the form. */
(function () {
  'use strict';
  if (window.__diggoLocalPatterns) return;
  window.__diggoLocalPatterns = true;
  var lastField = null;
  var dragged = null;

  function list() { return document.getElementById('local-patterns-list'); }

  function prepare(row) {
    var handle = row.querySelector('.drag-handle');
    if (handle && !window.Sortable) {
      row.draggable = true;
    }
  }

  function init() {
    var l = list();
    if (!l || l._diggoInit) return;
    l._diggoInit = true;
    if (window.Sortable) window.Sortable.create(l, { handle: '.drag-handle', animation: 120 });
    l.querySelectorAll('.local-pattern-row').forEach(prepare);
  }

  function addRow(pattern) {
    var l = list();
    var tpl = document.getElementById('local-pattern-row-template');
    if (!l || !tpl || !pattern) return;
    var exists = Array.prototype.some.call(l.querySelectorAll('input[name="localPatterns.pattern"]'),
      function (i) { return i.value === pattern; });
    if (exists) return;
    var row = tpl.content.firstElementChild.cloneNode(true);
    row.querySelector('input[name="localPatterns.pattern"]').value = pattern;
    l.appendChild(row);
    prepare(row);
  }

  document.addEventListener('click', function (e) {
    var t = e.target;
    if (!t.closest || !t.closest('#local-patterns-form')) return;
    var row = t.closest('.local-pattern-row');
    if (t.closest('.local-pattern-remove') && row) {
      e.preventDefault();
      row.remove();
    } else if (t.closest('.local-pattern-edit') && row) {
      e.preventDefault();
      var input = row.querySelector('input[name="localPatterns.pattern"]');
      input.readOnly = !input.readOnly;
      if (!input.readOnly) { input.focus(); lastField = input; }
    } else if (t.closest('#add-pattern-btn')) {
      e.preventDefault();
      var field = document.getElementById('new-pattern-input');
      if (field && field.value.trim()) {
        addRow(field.value.trim());
        field.value = '';
        field.focus();
      }
    } else if (t.closest('[data-token]')) {
      e.preventDefault();
      var target = lastField && lastField.isConnected && !lastField.readOnly ? lastField
        : document.getElementById('new-pattern-input');
      if (!target) return;
      var token = t.closest('[data-token]').getAttribute('data-token');
      var start = target.selectionStart == null ? target.value.length : target.selectionStart;
      var end = target.selectionEnd == null ? start : target.selectionEnd;
      target.value = target.value.slice(0, start) + token + target.value.slice(end);
      target.focus();
      target.setSelectionRange(start + token.length, start + token.length);
    } else if (t.closest('#reset-patterns-btn')) {
      e.preventDefault();
      var defaults = document.getElementById('local-patterns-defaults');
      var l = list();
      if (!defaults || !l) return;
      l.innerHTML = '';
      Array.prototype.forEach.call(defaults.content.children, function (r) {
        var copy = r.cloneNode(true);
        l.appendChild(copy);
        prepare(copy);
      });
    }
  });

  document.addEventListener('change', function (e) {
    if (!e.target.classList || !e.target.classList.contains('local-pattern-enabled')) return;
    var row = e.target.closest('.local-pattern-row');
    var hidden = row && row.querySelector('input[name="localPatterns.enabled"]');
    if (hidden) hidden.value = e.target.checked ? 'true' : 'false';
  });

  document.addEventListener('focusin', function (e) {
    var el = e.target;
    if (el.id === 'new-pattern-input' || (el.name === 'localPatterns.pattern' && !el.readOnly)) lastField = el;
  });

  document.addEventListener('keydown', function (e) {
    if (e.key !== 'Enter') return;
    if (e.target.id === 'new-pattern-input') {
      e.preventDefault();
      document.getElementById('add-pattern-btn').click();
    } else if (e.target.name === 'localPatterns.pattern' && e.target.closest('#local-patterns-form')) {
      e.preventDefault();
      e.target.readOnly = true;
    }
  });

  // Plain drag and drop when Sortable is not loaded.
  document.addEventListener('dragstart', function (e) {
    var row = e.target.closest && e.target.closest('#local-patterns-list .local-pattern-row');
    if (!row) return;
    dragged = row;
    e.dataTransfer.effectAllowed = 'move';
  });
  document.addEventListener('dragover', function (e) {
    if (!dragged) return;
    var over = e.target.closest && e.target.closest('#local-patterns-list .local-pattern-row');
    if (!over || over === dragged) return;
    e.preventDefault();
    var rect = over.getBoundingClientRect();
    over.parentNode.insertBefore(dragged, e.clientY > rect.top + rect.height / 2 ? over.nextSibling : over);
  });
  document.addEventListener('dragend', function () { dragged = null; });

  if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', init); else init();
  document.addEventListener('htmx:afterSettle', init);
})();
