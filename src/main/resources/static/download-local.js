/* Download page (download/index.jte): a URL or local audio files.
 * Files dropped on #local-drop-zone (or picked through #local-file-input / #local-browse-link)
 * are uploaded to POST /discover/download/upload (multipart "files", answer {paths}); their
 * server paths go into #pathsText and the resolve form is sent. While the form's resolve runs,
 * GET /discover/download/resolve/progress (SSE "progress", {message, percent?}) feeds the busy
 * overlay. */
(function () {
  'use strict';
  if (window.__diggoDownloadLocal) return;
  window.__diggoDownloadLocal = true;

  function t(key, fallback) {
    return (window.DiggoI18n && window.DiggoI18n[key]) || fallback;
  }
  function form() { return document.getElementById('download-resolve-form'); }

  function status(text, tone) {
    var box = document.getElementById('local-upload-status');
    if (!box) return;
    box.textContent = text || '';
    box.hidden = !text;
    box.className = tone === 'error' ? 'flash-error' : 'flash-info';
  }

  function upload(files) {
    var f = form();
    if (!f || !files || !files.length) return;
    var data = new FormData();
    var names = [];
    Array.prototype.forEach.call(files, function (file) {
      data.append('files', file, file.name);
      names.push(file.name);
    });
    status(t('js.download.uploading', 'Uploading {0} file(s)\u2026').replace('{0}', names.length));
    if (window.DiggoBusy) window.DiggoBusy.show(t('js.download.uploading', 'Uploading {0} file(s)\u2026').replace('{0}', names.length));
    fetch('/discover/download/upload', { method: 'POST', body: data }).then(function (r) {
      if (!r.ok) return r.text().then(function (txt) { throw new Error(txt || String(r.status)); });
      return r.json();
    }).then(function (res) {
      if (window.DiggoBusy) window.DiggoBusy.hide();
      var paths = (res && res.paths) || [];
      if (!paths.length) throw new Error('');
      var text = document.getElementById('pathsText');
      if (text) text.value = paths.join('\n');
      var url = f.querySelector('#url');
      if (url) url.value = '';
      status(names.join(', '));
      if (f.requestSubmit) f.requestSubmit(); else f.submit();
    }).catch(function (e) {
      if (window.DiggoBusy) window.DiggoBusy.hide();
      status(e.message || t('js.download.upload_failed', 'The upload failed.'), 'error');
    });
  }

  function followResolve() {
    if (typeof EventSource === 'undefined') return;
    var es = new EventSource('/discover/download/resolve/progress');
    es.addEventListener('progress', function (e) {
      var p;
      try { p = JSON.parse(e.data); } catch (err) { return; }
      var label = document.getElementById('diggo-busy-label');
      if (label && p.message) label.textContent = p.message;
      if (window.DiggoBusy && typeof p.percent === 'number') window.DiggoBusy.progress(p.percent, 100, '');
    });
    es.onerror = function () { es.close(); };
    window.addEventListener('pagehide', function () { es.close(); }, { once: true });
  }

  document.addEventListener('submit', function (e) {
    if (e.target && e.target.id === 'download-resolve-form' && !e.defaultPrevented) followResolve();
  });

  document.addEventListener('click', function (e) {
    if (e.target.closest && e.target.closest('#local-browse-link, #local-drop-zone')) {
      if (e.target.closest('#local-file-input')) return;
      e.preventDefault();
      var input = document.getElementById('local-file-input');
      if (input) input.click();
    }
  });

  document.addEventListener('keydown', function (e) {
    if ((e.key === 'Enter' || e.key === ' ') && e.target.id === 'local-drop-zone') {
      e.preventDefault();
      var input = document.getElementById('local-file-input');
      if (input) input.click();
    }
  });

  document.addEventListener('change', function (e) {
    if (e.target.id === 'local-file-input') {
      upload(e.target.files);
      e.target.value = '';
    }
  });

  function zoneOf(e) { return e.target.closest ? e.target.closest('#local-drop-zone') : null; }
  document.addEventListener('dragover', function (e) {
    var zone = zoneOf(e);
    if (!zone) return;
    e.preventDefault();
    zone.classList.add('is-dragover');
  });
  document.addEventListener('dragleave', function (e) {
    var zone = zoneOf(e);
    if (zone && !zone.contains(e.relatedTarget)) zone.classList.remove('is-dragover');
  });
  document.addEventListener('drop', function (e) {
    var zone = zoneOf(e);
    if (!zone) return;
    e.preventDefault();
    zone.classList.remove('is-dragover');
    upload(e.dataTransfer && e.dataTransfer.files);
  });
})();
