/* Rename offer after an edit. The server's diggo:rename-offer event ({id}) brings a banner
 * that loads the offer card (GET /tracks/{id}/rename-offer, 204 when there is nothing to offer).
 * The card's form (.rename-offer-form, hx-post, hx-swap none) saves the template and renames or
 * ignores; the answer carries diggo:rename-done ({id, path}) or diggo:rename-offer-done
 * ({id, action}), which close the banner. The template input's live example
 * (GET /cleanup/rename/example, JSON {ok, path, error}) is written as text into
 * .rename-offer-example; the card's data-count-url gives the pending-offer count pill. */
(function () {
  'use strict';
  function t(key, fallback) {
    return (window.DiggoI18n && window.DiggoI18n[key]) || fallback;
  }

  function banner() {
    var el = document.getElementById('rename-offer-banner');
    if (!el) {
      el = document.createElement('div');
      el.id = 'rename-offer-banner';
      el.className = 'rename-offer-banner';
      el.setAttribute('role', 'region');
      el.hidden = true;
      var close = document.createElement('button');
      close.type = 'button';
      close.className = 'btn-icon rename-offer-close';
      close.setAttribute('aria-label', '\u00d7');
      close.textContent = '\u00d7';
      close.addEventListener('click', hide);
      var body = document.createElement('div');
      body.className = 'rename-offer-body';
      var count = document.createElement('div');
      count.className = 'rename-offer-count';
      el.appendChild(close);
      el.appendChild(body);
      el.appendChild(count);
      document.body.appendChild(el);
    }
    return el;
  }

  function hide() {
    var el = document.getElementById('rename-offer-banner');
    if (!el) return;
    el.hidden = true;
    el.querySelector('.rename-offer-body').innerHTML = '';
  }

  function loadCount(card, el) {
    var url = card.getAttribute('data-count-url');
    var box = el.querySelector('.rename-offer-count');
    box.innerHTML = '';
    if (!url || parseInt(card.getAttribute('data-count') || '0', 10) <= 1) return;
    fetch(url).then(function (r) { return r.ok ? r.text() : ''; }).then(function (html) {
      var a = document.createElement('a');
      a.href = '/cleanup';
      a.className = 'rename-offer-count-pill';
      a.innerHTML = html;
      box.appendChild(a);
    }).catch(function () {});
  }

  function show(trackId) {
    if (!trackId) return;
    fetch('/tracks/' + encodeURIComponent(trackId) + '/rename-offer', { headers: { 'HX-Request': 'true' } })
      .then(function (r) {
        if (r.status !== 200) return null;
        return r.text();
      })
      .then(function (html) {
        if (!html) return;
        var el = banner();
        var body = el.querySelector('.rename-offer-body');
        body.innerHTML = html;
        if (window.htmx) window.htmx.process(body);
        el.hidden = false;
        var card = body.querySelector('.rename-offer');
        if (card) loadCount(card, el);
      })
      .catch(function () { /* no banner: the offer comes back on the next edit */ });
  }

  function detailOf(evt) {
    var d = evt.detail || {};
    return d.value && typeof d.value === 'object' ? d.value : d;
  }

  document.addEventListener('diggo:rename-offer', function (evt) { show(detailOf(evt).id); });

  document.addEventListener('diggo:rename-offer-done', function () { hide(); });

  document.addEventListener('diggo:rename-done', function (evt) {
    var d = detailOf(evt);
    hide();
    if (window.DiggoToast) {
      var name = d.path ? String(d.path).split(/[\\/]/).pop() : '';
      window.DiggoToast.show(t('js.rename_offer.done', 'Renamed: {0}').replace('{0}', name), { tone: 'success' });
    }
  });

  function inOfferForm(evt) {
    var elt = evt.detail && evt.detail.elt;
    return elt && elt.closest ? elt.closest('.rename-offer-form') : null;
  }

  // Refusals come back as plain text (400/404/409/500).
  document.addEventListener('htmx:responseError', function (evt) {
    if (!inOfferForm(evt)) return;
    var xhr = evt.detail.xhr;
    if (window.DiggoToast) {
      window.DiggoToast.show((xhr && xhr.responseText) || t('js.rename_offer.failed', 'The file could not be renamed.'),
        { tone: 'danger' });
    }
  });

  // The example endpoint answers JSON: show its path or the reason there is none.
  document.addEventListener('htmx:beforeSwap', function (evt) {
    var target = evt.detail && evt.detail.target;
    if (!target || !target.classList || !target.classList.contains('rename-offer-example')) return;
    evt.detail.shouldSwap = false;
    var data = null;
    try { data = JSON.parse(evt.detail.xhr.responseText); } catch (e) { data = null; }
    target.classList.remove('is-error');
    if (data && data.ok) {
      target.textContent = data.path || '';
    } else {
      target.textContent = (data && data.error) || '';
      target.classList.add('is-error');
    }
  });

  window.DiggoRenameOffer = { show: show, hide: hide };
})();
