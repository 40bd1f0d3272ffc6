// Duplicates merge page (.merge-align-page): the arrow buttons copy the right track's value
// ([data-field][data-value]) or cover into the keeper's field, #merge-pending-hint counts the
// staged changes, #btn-merge-discard puts the keeper's values back, and #btn-merge-save posts
// #duplicate-merge-apply-form with the staged fields, the cue strategy and the chosen cover.
(function () {
  'use strict';
  if (window.DiggoMergeAlign) return;
  window.DiggoMergeAlign = true;

  function page() { return document.querySelector('.merge-align-page'); }

  function inputs(root) {
    return Array.prototype.slice.call(root.querySelectorAll('.merge-left-field .field-input[name]'));
  }

  function remember(root) {
    inputs(root).forEach(function (inp) {
      if (inp.dataset.original === undefined) inp.dataset.original = inp.value;
    });
  }

  function changed(root) {
    var n = inputs(root).filter(function (inp) { return inp.value !== inp.dataset.original; }).length;
    if (root.dataset.artworkUrl) n++;
    return n;
  }

  function hint(root) {
    var el = document.getElementById('merge-pending-hint');
    if (!el) return;
    var n = changed(root);
    el.textContent = n ? n + ' ✎' : '';
    inputs(root).forEach(function (inp) {
      var cell = inp.closest('tr');
      if (cell) cell.classList.toggle('is-staged', inp.value !== inp.dataset.original);
    });
  }

  function setRating(root, value) {
    var sel = document.getElementById('merge-left-rating');
    if (sel) sel.value = String(value);
    if (typeof window.updateStars === 'function') {
      var widget = root.querySelector('.merge-left-cell .star-widget');
      if (widget) window.updateStars(widget, parseInt(value, 10) || 0);
    }
  }

  document.addEventListener('click', function (e) {
    var root = page();
    if (!root || !e.target.closest) return;
    remember(root);
    var copy = e.target.closest('.btn-copy-field[data-field]');
    if (copy && !copy.disabled) {
      var field = copy.getAttribute('data-field');
      var value = copy.getAttribute('data-value') || '';
      if (field === 'rating') setRating(root, value);
      var inp = document.getElementById('merge-left-' + field);
      if (inp) {
        inp.value = value;
        inp.dispatchEvent(new Event('input', { bubbles: true }));
      }
      hint(root);
      return;
    }
    var art = e.target.closest('#btn-copy-artwork');
    if (art && art.getAttribute('data-artwork-url')) {
      root.dataset.artworkUrl = art.getAttribute('data-artwork-url');
      var img = document.getElementById('merge-left-artwork');
      if (img) { img.src = root.dataset.artworkUrl; img.style.display = ''; }
      hint(root);
      return;
    }
    if (e.target.closest('#btn-merge-discard')) {
      inputs(root).forEach(function (i) { i.value = i.dataset.original; });
      var rating = document.getElementById('merge-left-rating');
      if (rating) setRating(root, rating.dataset.original || rating.value);
      if (root.dataset.artworkUrl) {
        delete root.dataset.artworkUrl;
        var left = document.getElementById('merge-left-artwork');
        if (left) left.src = left.src.split('?')[0] + '?r=' + Date.now();
      }
      hint(root);
      return;
    }
    if (e.target.closest('#btn-merge-save')) {
      var form = document.getElementById('duplicate-merge-apply-form');
      if (!form) return;
      form.querySelectorAll('[data-staged]').forEach(function (n) { n.remove(); });
      function add(name, value) {
        var h = document.createElement('input');
        h.type = 'hidden';
        h.name = name;
        h.value = value;
        h.setAttribute('data-staged', '');
        form.appendChild(h);
      }
      inputs(root).forEach(function (i) { add(i.name, i.value); });
      var cue = root.querySelector('input[name="cueStrategy"]:checked');
      if (cue) add('cueStrategy', cue.value);
      if (root.dataset.artworkUrl) add('artworkUrl', root.dataset.artworkUrl);
      form.submit();
    }
  });

  document.addEventListener('input', function (e) {
    var root = page();
    if (root && e.target.closest && e.target.closest('.merge-left-field')) { remember(root); hint(root); }
  });

  document.addEventListener('DOMContentLoaded', function () {
    var root = page();
    if (root) { remember(root); hint(root); }
  });
})();
