/* Sources manager dialog (tracks/_sources_manager.jte, dialog#sources-manager), opened by
 * #sources-manage. [data-source-add=id] posts /sources/{id}/add, [data-source-remove=id] asks
 * (data-confirm-message) then posts /sources/{id}/remove; both answer 204 and the page is
 * reloaded to show the new source list. [data-sources-manager-close] closes. Connecting a source
 * with an assistant ([data-source-connect]) is source-connect.js's job. */
(function () {
  'use strict';
  function t(key, fallback) {
    return (window.DiggoI18n && window.DiggoI18n[key]) || fallback;
  }
  function dialog() { return document.getElementById('sources-manager'); }

  function post(url, btn) {
    if (btn) btn.disabled = true;
    return fetch(url, { method: 'POST' }).then(function (r) {
      if (!r.ok) return r.text().then(function (txt) { throw new Error(txt); });
      window.location.reload();
    }).catch(function (e) {
      if (btn) btn.disabled = false;
      if (window.DiggoToast) window.DiggoToast.show(e.message || t('js.sources.failed', 'Something went wrong.'), { tone: 'danger' });
    });
  }

  document.addEventListener('click', function (e) {
    var el = e.target.closest ? e.target : null;
    if (!el) return;
    if (el.closest('#sources-manage')) {
      var d = dialog();
      if (d) { e.preventDefault(); if (!d.open) d.showModal(); }
      return;
    }
    if (!el.closest('#sources-manager')) return;
    if (el.closest('[data-sources-manager-close]')) {
      e.preventDefault();
      dialog().close();
      return;
    }
    var add = el.closest('[data-source-add]');
    if (add) {
      e.preventDefault();
      post('/sources/' + encodeURIComponent(add.getAttribute('data-source-add')) + '/add', add);
      return;
    }
    var remove = el.closest('[data-source-remove]');
    if (remove) {
      e.preventDefault();
      var id = remove.getAttribute('data-source-remove');
      var ask = window.DiggoConfirm
        ? window.DiggoConfirm.ask({ message: remove.getAttribute('data-confirm-message') || '', danger: true })
        : Promise.resolve(true);
      ask.then(function (ok) {
        if (ok) post('/sources/' + encodeURIComponent(id) + '/remove', remove);
      });
    }
  });

  // A click on the backdrop closes the dialog.
  document.addEventListener('click', function (e) {
    var d = dialog();
    if (d && d.open && e.target === d) d.close();
  });
})();
