/* Busy overlay (#diggo-busy-overlay) for slow actions.
 * - links and plain forms with data-busy-message show the overlay until the next page loads;
 * - htmx requests from an element carrying data-busy-message show it until the response;
 * - elements with a data-busy attribute get data-busy="true" while their own request runs.
 * DiggoBusy.show(label) / hide() / progress(done, total, file) serve other scripts. */
(function () {
  'use strict';
  var overlay, label, progressBox, fill, fileLabel, bar;
  var depth = 0;
  var showTimer = null;

  function els() {
    overlay = overlay || document.getElementById('diggo-busy-overlay');
    label = label || document.getElementById('diggo-busy-label');
    progressBox = progressBox || document.getElementById('diggo-busy-progress');
    fill = fill || document.getElementById('diggo-busy-progress-fill');
    fileLabel = fileLabel || document.getElementById('diggo-busy-progress-file');
    bar = bar || (progressBox && progressBox.querySelector('[role="progressbar"]'));
    return overlay;
  }

  function defaultLabel() {
    return (window.DiggoI18n && window.DiggoI18n['js.busy.working']) || '';
  }

  function show(message, delayMs) {
    if (!els()) return;
    depth++;
    if (label) label.textContent = message || defaultLabel();
    if (progressBox) progressBox.hidden = true;
    clearTimeout(showTimer);
    // A short delay keeps fast requests from flashing the overlay.
    showTimer = setTimeout(function () {
      if (depth <= 0) return;
      overlay.hidden = false;
      overlay.setAttribute('aria-hidden', 'false');
      document.documentElement.classList.add('diggo-busy');
    }, delayMs == null ? 150 : delayMs);
  }

  function hide(force) {
    if (!els()) return;
    depth = force ? 0 : Math.max(0, depth - 1);
    if (depth > 0) return;
    clearTimeout(showTimer);
    overlay.hidden = true;
    overlay.setAttribute('aria-hidden', 'true');
    document.documentElement.classList.remove('diggo-busy');
    var icon = document.getElementById('diggo-busy-source-icon');
    if (icon) { icon.hidden = true; icon.innerHTML = ''; }
  }

  function progress(done, total, file) {
    if (!els() || !progressBox) return;
    var pct = total > 0 ? Math.max(0, Math.min(100, Math.round(done * 100 / total))) : 0;
    progressBox.hidden = false;
    if (fill) fill.style.width = pct + '%';
    if (bar) bar.setAttribute('aria-valuenow', String(pct));
    if (fileLabel) fileLabel.textContent = file || '';
  }

  function sourceIcon(iconClass) {
    var icon = document.getElementById('diggo-busy-source-icon');
    if (!icon) return;
    icon.innerHTML = '';
    if (iconClass) {
      var i = document.createElement('i');
      i.className = iconClass;
      i.setAttribute('aria-hidden', 'true');
      icon.appendChild(i);
    }
    icon.hidden = !iconClass;
  }

  window.DiggoBusy = { show: show, hide: hide, progress: progress, sourceIcon: sourceIcon };

  function isPlainClick(e) {
    return e.button === 0 && !e.metaKey && !e.ctrlKey && !e.shiftKey && !e.altKey;
  }

  // Full page navigations: the overlay stays until the browser leaves the page.
  document.addEventListener('click', function (e) {
    var a = e.target.closest && e.target.closest('a[data-busy-message]');
    if (!a || e.defaultPrevented || !isPlainClick(e)) return;
    if (a.target && a.target !== '_self') return;
    show(a.getAttribute('data-busy-message'));
  });

  document.addEventListener('submit', function (e) {
    var form = e.target;
    if (!form || !form.hasAttribute || !form.hasAttribute('data-busy-message') || e.defaultPrevented) return;
    if (form.hasAttribute('hx-post') || form.hasAttribute('hx-get')) return; // htmx path below
    show(form.getAttribute('data-busy-message'));
  });

  // htmx requests.
  function busyElt(evt) {
    var elt = evt.detail && evt.detail.elt;
    return elt && elt.closest ? elt.closest('[data-busy-message]') : null;
  }
  document.addEventListener('htmx:beforeRequest', function (evt) {
    var elt = evt.detail && evt.detail.elt;
    if (elt && elt.hasAttribute && elt.hasAttribute('data-busy')) elt.setAttribute('data-busy', 'true');
    var b = busyElt(evt);
    if (b) {
      evt.detail.elt._diggoBusy = true;
      show(b.getAttribute('data-busy-message'));
    }
  });
  document.addEventListener('htmx:afterRequest', function (evt) {
    var elt = evt.detail && evt.detail.elt;
    if (elt && elt.hasAttribute && elt.hasAttribute('data-busy')) elt.setAttribute('data-busy', 'false');
    if (elt && elt._diggoBusy) {
      elt._diggoBusy = false;
      hide();
    }
  });

  // Coming back through the history cache must not leave the overlay up.
  window.addEventListener('pageshow', function () { hide(true); });
})();
