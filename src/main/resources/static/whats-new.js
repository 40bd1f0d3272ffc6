/* "What's new" dialog: shows the release notes of a new minor version once.
 * GET /whats-new/pending -> {pending, minor, title, html, helpUrl}; closing posts
 * /whats-new/seen?minor=. The developer page buttons [data-whats-new-preview] (GET
 * /whats-new/content) and [data-whats-new-reset] (POST /dev/whats-new/reset) reuse it. */
(function () {
  'use strict';
  function t(key, fallback) {
    return (window.DiggoI18n && window.DiggoI18n[key]) || fallback;
  }

  function show(notes, markSeen) {
    var dlg = document.createElement('dialog');
    dlg.className = 'diggo-confirm-dialog whats-new-dialog';
    var h = document.createElement('h3');
    h.className = 'diggo-confirm-title';
    h.textContent = notes.title || '';
    var body = document.createElement('div');
    body.className = 'diggo-confirm-body whats-new-body help-body';
    body.innerHTML = notes.html || ''; // rendered by the server from the bundled help pages
    var actions = document.createElement('div');
    actions.className = 'diggo-confirm-actions';
    if (notes.helpUrl) {
      var more = document.createElement('a');
      more.className = 'btn-link';
      more.href = notes.helpUrl;
      more.setAttribute('data-diggo-open-help', '');
      more.textContent = t('js.whats_new.read_more', 'Open in help');
      actions.appendChild(more);
    }
    var ok = document.createElement('button');
    ok.type = 'button';
    ok.className = 'btn-primary';
    ok.textContent = t('js.whats_new.close', 'Got it');
    actions.appendChild(ok);
    dlg.appendChild(h);
    dlg.appendChild(body);
    dlg.appendChild(actions);
    function close() {
      if (dlg.open) dlg.close();
      dlg.remove();
      if (markSeen && notes.minor) {
        fetch('/whats-new/seen?minor=' + encodeURIComponent(notes.minor), { method: 'POST' }).catch(function () {});
      }
    }
    ok.addEventListener('click', close);
    dlg.addEventListener('cancel', function (e) { e.preventDefault(); close(); });
    document.body.appendChild(dlg);
    dlg.showModal();
  }

  function getJson(url) {
    return fetch(url, { headers: { Accept: 'application/json' } }).then(function (r) { return r.ok ? r.json() : null; });
  }

  document.addEventListener('click', function (e) {
    var preview = e.target.closest && e.target.closest('[data-whats-new-preview]');
    if (preview) {
      getJson('/whats-new/content').then(function (n) {
        if (n) show(n, false);
        else if (window.DiggoToast) window.DiggoToast.show(t('js.whats_new.none', 'No release notes.'), { tone: 'info' });
      }).catch(function () {});
      return;
    }
    var reset = e.target.closest && e.target.closest('[data-whats-new-reset]');
    if (reset) {
      fetch('/dev/whats-new/reset', { method: 'POST' }).then(function (r) {
        if (r.ok && window.DiggoToast) window.DiggoToast.show(reset.getAttribute('data-done') || '', { tone: 'success' });
      }).catch(function () {});
    }
  });

  document.addEventListener('DOMContentLoaded', function () {
    if (document.getElementById('onboarding-dialog')) return; // onboarding comes first
    getJson('/whats-new/pending').then(function (n) {
      if (n && n.pending) show(n, true);
    }).catch(function () {});
  });
})();
