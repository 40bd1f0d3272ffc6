/* Scan button (_scan_library_btn): scanLibrary(button, scanUrl, targetId) posts scanUrl and
 * puts the returned HTML fragment into #targetId (the error fragment too). */
(function () {
  'use strict';
  window.scanLibrary = function (btn, scanUrl, targetId) {
    if (!btn || btn.disabled) return;
    var target = document.getElementById(targetId);
    btn.disabled = true;
    btn.classList.add('is-scanning');
    btn.setAttribute('aria-busy', 'true');
    fetch(scanUrl, { method: 'POST', headers: { 'HX-Request': 'true' } })
      .then(function (r) { return r.text().then(function (html) { return { ok: r.ok, html: html }; }); })
      .then(function (res) {
        if (target) {
          target.innerHTML = res.html;
          if (window.htmx) window.htmx.process(target);
        } else if (!res.ok && window.DiggoAlert) {
          window.DiggoAlert.show(res.html);
        }
      })
      .catch(function (err) {
        if (window.DiggoAlert) window.DiggoAlert.show(String(err));
      })
      .finally(function () {
        btn.disabled = false;
        btn.classList.remove('is-scanning');
        btn.removeAttribute('aria-busy');
      });
  };
})();
