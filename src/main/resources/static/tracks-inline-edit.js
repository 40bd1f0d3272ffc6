// In-table editing of the tracks table (rows marked data-cell-edit): double-click a title, artist,
// genre or key cell to edit it in place (POST /tracks/{id}/field, field + value, answers 204 or
// {field, display}); double-click the rating cell to pick 0–5 stars (POST /tracks/{id}/rating).
// Errors show under the table through window.diggoTableEditError(wrap, message).
(function () {
  'use strict';

  var TEXT_FIELDS = { title: 1, artist: 1, genre: 1, key: 1 };

  function t(key, fallback) {
    return (window.DiggoI18n && window.DiggoI18n[key]) || fallback;
  }

  function post(url, data) {
    var body = new URLSearchParams();
    Object.keys(data).forEach(function (k) { body.append(k, data[k]); });
    return fetch(url, {
      method: 'POST',
      headers: { 'Content-Type': 'application/x-www-form-urlencoded', 'HX-Request': 'true' },
      body: body.toString()
    });
  }

  // Shows msg above the table for a few seconds (also as a toast when the toast script is there).
  function showError(wrap, msg) {
    var text = (msg || '').trim() || t('error.generic', 'Something went wrong.');
    if (window.DiggoToast && typeof window.DiggoToast.show === 'function') {
      window.DiggoToast.show(text, { tone: 'error' });
      return;
    }
    if (!wrap) return;
    var box = wrap.querySelector('.cell-edit-error');
    if (!box) {
      box = document.createElement('p');
      box.className = 'cell-edit-error flash-error';
      box.setAttribute('role', 'alert');
      wrap.insertBefore(box, wrap.firstChild);
    }
    box.textContent = text;
    clearTimeout(box._timer);
    box._timer = setTimeout(function () { box.remove(); }, 6000);
  }
  window.diggoTableEditError = showError;

  function cellText(td) {
    var link = td.querySelector('a');
    var s = (link || td).textContent.trim();
    return s === '—' ? '' : s;
  }

  function setCell(td, text) {
    var link = td.querySelector('a');
    if (link) link.textContent = text || '—';
    else td.textContent = text;
  }

  function editText(td, row, field) {
    if (td.querySelector('.cell-edit-editor')) return;
    var wrap = td.closest('.tracks-table-wrap');
    var original = cellText(td);
    var saved = td.innerHTML;
    var editor = document.createElement('span');
    editor.className = 'cell-edit-editor';
    var input = document.createElement('input');
    input.type = 'text';
    input.className = 'field-input cell-edit-input';
    input.value = original;
    if (field === 'key') input.setAttribute('data-camelot-picker', '');
    editor.appendChild(input);
    td.innerHTML = '';
    td.appendChild(editor);
    input.focus();
    input.select();
    var done = false;

    function restore() { td.innerHTML = saved; }

    function commit() {
      if (done) return;
      done = true;
      var value = input.value.trim();
      if (window.DiggoCamelotPicker) window.DiggoCamelotPicker.close();
      if (value === original) { restore(); return; }
      td.classList.add('is-saving');
      post('/tracks/' + encodeURIComponent(row.dataset.trackId) + '/field', { field: field, value: value })
        .then(function (r) {
          td.classList.remove('is-saving');
          if (!r.ok) {
            restore();
            return r.text().then(function (msg) { showError(wrap, msg); });
          }
          restore();
          if (r.status === 204) { setCell(td, value); return; }
          return r.json().then(function (body) { setCell(td, body && body.display !== undefined ? body.display : value); })
            .catch(function () { setCell(td, value); });
        })
        .catch(function () {
          td.classList.remove('is-saving');
          restore();
          showError(wrap, t('error.generic', 'Something went wrong.'));
        });
    }

    input.addEventListener('keydown', function (e) {
      if (e.key === 'Enter') { e.preventDefault(); commit(); }
      else if (e.key === 'Escape') { e.preventDefault(); done = true; restore(); }
    });
    input.addEventListener('blur', function () {
      // Give the key picker a chance to write its value first.
      setTimeout(function () { if (!document.querySelector('.camelot-picker-popover')) commit(); }, 120);
    });
    input.addEventListener('change', function () {
      if (field === 'key' && !document.activeElement.isSameNode(input)) commit();
    });
  }

  function editRating(td, row) {
    if (td.querySelector('.cell-edit-editor')) return;
    var wrap = td.closest('.tracks-table-wrap');
    var current = (td.textContent.match(/★/g) || []).length;
    var saved = td.innerHTML;
    var editor = document.createElement('span');
    editor.className = 'cell-edit-editor star-widget';
    for (var i = 1; i <= 5; i++) {
      var s = document.createElement('span');
      s.className = 'star' + (i <= current ? ' filled' : '');
      s.dataset.value = String(i);
      s.textContent = i <= current ? '★' : '☆';
      editor.appendChild(s);
    }
    td.innerHTML = '';
    td.appendChild(editor);
    function finish(e) {
      if (td.contains(e.target)) return;
      document.removeEventListener('mousedown', finish, true);
      td.innerHTML = saved;
    }
    document.addEventListener('mousedown', finish, true);
    editor.addEventListener('click', function (e) {
      var star = e.target.closest('.star');
      if (!star) return;
      document.removeEventListener('mousedown', finish, true);
      var v = parseInt(star.dataset.value, 10);
      if (v === current) v = 0;
      post('/tracks/' + encodeURIComponent(row.dataset.trackId) + '/rating', { rating: String(v) })
        .then(function (r) {
          if (!r.ok) {
            td.innerHTML = saved;
            return r.text().then(function (msg) { showError(wrap, msg); });
          }
          td.textContent = '★'.repeat(v);
          if (row.hasAttribute('data-play-track-id')) row.setAttribute('data-play-rating', String(v));
        })
        .catch(function () { td.innerHTML = saved; showError(wrap, t('error.generic', 'Something went wrong.')); });
    });
  }

  document.addEventListener('dblclick', function (e) {
    var td = e.target.closest && e.target.closest('tr[data-cell-edit] td[data-field]');
    if (!td || document.body.getAttribute('data-read-only') === 'true') return;
    var row = td.closest('tr');
    var field = td.getAttribute('data-field');
    if (TEXT_FIELDS[field]) {
      e.preventDefault();
      e.stopPropagation();
      editText(td, row, field);
    } else if (field === 'rating') {
      e.preventDefault();
      e.stopPropagation();
      editRating(td, row);
    }
  }, true);
})();
