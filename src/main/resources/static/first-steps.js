/* First-steps column (#first-steps, layout partial _first_steps).
 * - [data-first-steps-toggle] opens/closes the column;
 * - the hide form posts /first-steps/hide as JSON (204) and removes the column in place;
 * - data-just-done ("title|title") announces the lessons just completed. */
(function () {
  'use strict';
  function t(key, fallback) {
    return (window.DiggoI18n && window.DiggoI18n[key]) || fallback;
  }

  document.addEventListener('click', function (e) {
    var toggle = e.target.closest && e.target.closest('[data-first-steps-toggle]');
    if (!toggle) return;
    var aside = toggle.closest('#first-steps');
    if (!aside) return;
    var open = !aside.classList.contains('is-open');
    aside.classList.toggle('is-open', open);
    toggle.setAttribute('aria-expanded', String(open));
  });

  document.addEventListener('submit', function (e) {
    var form = e.target;
    if (!form.classList || !form.classList.contains('first-steps-hide')) return;
    e.preventDefault();
    fetch(form.action, { method: 'POST', headers: { Accept: 'application/json' } })
      .then(function (r) {
        if (!r.ok) throw new Error('HTTP ' + r.status);
        var aside = document.getElementById('first-steps');
        if (aside) aside.remove();
      })
      .catch(function () { form.submit(); });
  });

  function announce(root) {
    var aside = (root && root.querySelector) ? root.querySelector('#first-steps[data-just-done]') : null;
    if (!aside || aside._diggoAnnounced) return;
    aside._diggoAnnounced = true;
    var toggle = aside.querySelector('[data-first-steps-toggle]');
    if (toggle) toggle.setAttribute('aria-expanded', String(aside.classList.contains('is-open')));
    var titles = (aside.getAttribute('data-just-done') || '').split('|').filter(Boolean);
    if (!titles.length) return;
    aside.classList.add('is-celebrating');
    setTimeout(function () { aside.classList.remove('is-celebrating'); }, 2500);
    titles.forEach(function (title) {
      if (window.DiggoToast) {
        window.DiggoToast.show(t('js.first_steps.done', 'Lesson done: {0}').replace('{0}', title), { tone: 'success' });
      }
    });
  }

  document.addEventListener('DOMContentLoaded', function () { announce(document); });
  document.addEventListener('htmx:afterSettle', function () { announce(document); });
})();
