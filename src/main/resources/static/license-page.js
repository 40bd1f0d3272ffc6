/* Licence page (license.jte). [data-reveal="activate"] opens the #panel-activate panel (class
 * "hidden" off) and focuses its key field, [data-hide="activate"] closes it; #license-page
 * [data-open-panel] names a panel open on load. The deactivate form asks first (data-confirm).
 * Connector tiles (.license-connector) toggle their pop-over on click or Enter. */
(function () {
  'use strict';
  if (window.__diggoLicensePage) return;
  window.__diggoLicensePage = true;

  function panel(name) { return document.getElementById('panel-' + name); }

  function open(name) {
    var p = panel(name);
    if (!p) return;
    p.classList.remove('hidden');
    p.hidden = false;
    p.scrollIntoView({ block: 'nearest', behavior: 'smooth' });
    var field = p.querySelector('input:not([type="hidden"])');
    if (field) field.focus();
  }

  function hide(name) {
    var p = panel(name);
    if (p) p.classList.add('hidden');
  }

  function init() {
    var page = document.getElementById('license-page');
    if (!page || page._diggoInit) return;
    page._diggoInit = true;
    var name = page.getAttribute('data-open-panel');
    if (name) open(name);
  }

  document.addEventListener('click', function (e) {
    var t = e.target;
    if (!t.closest || !t.closest('#license-page')) return;
    var reveal = t.closest('[data-reveal]');
    if (reveal) { e.preventDefault(); open(reveal.getAttribute('data-reveal')); return; }
    var h = t.closest('[data-hide]');
    if (h) { e.preventDefault(); hide(h.getAttribute('data-hide')); return; }
    var c = t.closest('.license-connector');
    if (c && !t.closest('.license-connector-pop')) {
      document.querySelectorAll('.license-connector.is-open').forEach(function (o) { if (o !== c) o.classList.remove('is-open'); });
      c.classList.toggle('is-open');
    }
  });

  document.addEventListener('keydown', function (e) {
    var c = e.target.classList && e.target.classList.contains('license-connector') ? e.target : null;
    if (c && (e.key === 'Enter' || e.key === ' ')) { e.preventDefault(); c.classList.toggle('is-open'); }
    if (e.key === 'Escape') document.querySelectorAll('.license-connector.is-open').forEach(function (o) { o.classList.remove('is-open'); });
  });

  document.addEventListener('submit', function (e) {
    var form = e.target;
    if (!form.matches || !form.matches('#license-page form[data-confirm]') || form._diggoConfirmed) return;
    e.preventDefault();
    var ask = window.DiggoConfirm ? window.DiggoConfirm.ask({ message: form.getAttribute('data-confirm'), danger: true })
      : Promise.resolve(window.confirm(form.getAttribute('data-confirm')));
    ask.then(function (ok) {
      if (!ok) return;
      form._diggoConfirmed = true;
      form.submit();
    });
  });

  if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', init); else init();
  document.addEventListener('htmx:afterSettle', init);
})();
