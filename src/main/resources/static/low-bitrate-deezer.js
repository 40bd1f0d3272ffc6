/* Low-bitrate pages (cleanup/low_bitrate.jte, cleanup/low_bitrate_deezer.jte) and the cleanup
 * dashboard (cleanup/index.jte), which load this script.
 * - .low-bitrate-deezer-ignore: POST /cleanup/low-bitrate/deezer/{id}/ignore ({ok, title});
 *   on the Deezer sources page the section goes away, on the raw list the button turns into
 *   "stop ignoring" (data-stop-ignoring-label);
 * - .low-bitrate-deezer-undismiss: POST .../undismiss;
 * - .low-bitrate-deezer-delete: GET .../delete-preview ({label, playlists:[{id,name}]}), confirm,
 *   POST .../delete ({ok, title, artist, label});
 * - diggoLowBitrateReplaced (after a Deezer audio replace) and markTreated(trackId) (after an
 *   import link is opened) take the track's section off the page;
 * - scanCleanupRow(btn, url) and refreshCleanupDashboard(btn): the dashboard's row scan and
 *   refresh buttons. Toast texts come from window.DiggoLowBitrateDeezerMessages. */
(function () {
  'use strict';
  // Loaded by page templates: a boosted navigation may run it again.
  if (window.__diggoLowBitrateDeezer) return;
  window.__diggoLowBitrateDeezer = true;
  function t(key, fallback) {
    return (window.DiggoI18n && window.DiggoI18n[key]) || fallback;
  }
  function msg(name) {
    var m = window.DiggoLowBitrateDeezerMessages || {};
    return m[name] || '';
  }
  function toast(text, tone) {
    if (text && window.DiggoToast) window.DiggoToast.show(text, { tone: tone || 'success' });
  }
  function fill(text, value) {
    return (text || '').replace('{0}', value == null ? '' : value);
  }
  function base(id) {
    return '/cleanup/low-bitrate/deezer/' + encodeURIComponent(id);
  }
  function post(url) {
    return fetch(url, { method: 'POST' }).then(function (r) {
      return r.json().catch(function () { return {}; }).then(function (data) {
        if (!r.ok || data.ok === false) throw new Error(String(r.status));
        return data;
      });
    });
  }

  /* The section (Deezer sources page) or the table row (raw list) of a track. */
  function holderOf(trackId, from) {
    var el = from && from.closest && (from.closest('[data-low-bitrate-track-id]') || from.closest('tr'));
    if (el) return el;
    return document.querySelector('section[data-low-bitrate-track-id="' + CSS.escape(trackId) + '"]');
  }

  function removeTrack(trackId, from) {
    var el = holderOf(trackId, from);
    if (el && el.tagName !== 'FORM') el.remove();
    else {
      var s = document.querySelector('section[data-low-bitrate-track-id="' + CSS.escape(trackId) + '"]');
      if (s) s.remove();
    }
  }

  function fail() {
    toast(t('js.low_bitrate.failed', 'Something went wrong.'), 'danger');
  }

  function ignore(btn) {
    var id = btn.getAttribute('data-track-id');
    btn.disabled = true;
    post(base(id) + '/ignore').then(function (data) {
      toast(fill(msg('ignoredToast'), data.title));
      var stop = btn.getAttribute('data-stop-ignoring-label');
      if (stop) {
        btn.classList.remove('low-bitrate-deezer-ignore');
        btn.classList.add('low-bitrate-deezer-undismiss');
        btn.setAttribute('data-ignore-label', btn.textContent);
        btn.textContent = stop;
        btn.disabled = false;
      } else {
        removeTrack(id, btn);
      }
    }).catch(function () { btn.disabled = false; fail(); });
  }

  function undismiss(btn) {
    var id = btn.getAttribute('data-track-id');
    btn.disabled = true;
    post(base(id) + '/undismiss').then(function () {
      var label = btn.getAttribute('data-ignore-label');
      if (!label) { window.location.reload(); return; }
      btn.classList.remove('low-bitrate-deezer-undismiss');
      btn.classList.add('low-bitrate-deezer-ignore');
      btn.setAttribute('data-stop-ignoring-label', btn.textContent);
      btn.textContent = label;
      btn.disabled = false;
    }).catch(function () { btn.disabled = false; fail(); });
  }

  function del(btn) {
    var id = btn.getAttribute('data-track-id');
    fetch(base(id) + '/delete-preview').then(function (r) {
      if (!r.ok) throw new Error(String(r.status));
      return r.json();
    }).then(function (p) {
      var box = document.createElement('div');
      var q = document.createElement('p');
      q.textContent = fill(t('js.low_bitrate.delete_confirm', 'Delete "{0}"? Its file goes to the Diggo trash.'), p.label || p.title);
      box.appendChild(q);
      if (p.playlists && p.playlists.length) {
        var h = document.createElement('p');
        h.textContent = t('js.low_bitrate.delete_playlists', 'It is also removed from these playlists:');
        box.appendChild(h);
        var ul = document.createElement('ul');
        p.playlists.forEach(function (pl) {
          var li = document.createElement('li');
          li.textContent = pl.name;
          ul.appendChild(li);
        });
        box.appendChild(ul);
      }
      return window.DiggoConfirm.ask({ html: box.innerHTML, danger: true,
        confirmLabel: t('js.confirm.delete', 'Delete') });
    }).then(function (ok) {
      if (!ok) return;
      btn.disabled = true;
      return post(base(id) + '/delete').then(function (data) {
        toast(fill(msg('deletedToast'), data.label || data.title));
        removeTrack(id, btn);
      });
    }).catch(function () { btn.disabled = false; fail(); });
  }

  document.addEventListener('click', function (e) {
    var btn = e.target.closest && e.target.closest('button[data-track-id]');
    if (!btn) return;
    if (btn.classList.contains('low-bitrate-deezer-ignore')) { e.preventDefault(); ignore(btn); }
    else if (btn.classList.contains('low-bitrate-deezer-undismiss')) { e.preventDefault(); undismiss(btn); }
    else if (btn.classList.contains('low-bitrate-deezer-delete')) { e.preventDefault(); del(btn); }
  });

  document.addEventListener('diggoLowBitrateReplaced', function (evt) {
    var d = evt.detail || {};
    if (!d.trackId || !document.querySelector('[data-low-bitrate-track-id]')) return;
    toast(fill(msg('replacedToast'), d.label));
    var s = document.querySelector('section[data-low-bitrate-track-id="' + CSS.escape(d.trackId) + '"]');
    if (s) s.remove();
  });

  // Clearing the ignore list (POST /cleanup/low-bitrate/deezer-dismissals/clear).
  document.addEventListener('htmx:afterRequest', function (evt) {
    var cfg = evt.detail && evt.detail.requestConfig;
    if (!cfg || !/\/cleanup\/low-bitrate\/deezer-dismissals\/clear/.test(cfg.path || '')) return;
    if (evt.detail.successful) toast(msg('clearedToast'));
  });

  /* ---- cleanup dashboard ---- */

  function setBusy(btn, on) {
    if (!btn) return;
    btn.disabled = on;
    btn.setAttribute('data-busy', on ? 'true' : 'false');
  }

  /* Runs a row's scan (POST url). The answer is the scanned row (.cleanup-row), or an empty
   * body when the scan runs as a background task: the dashboard is then refreshed when the
   * background tasks are done. */
  window.scanCleanupRow = function (btn, url) {
    if (!btn || !url) return;
    var row = btn.closest('.cleanup-row');
    setBusy(btn, true);
    fetch(url, { method: 'POST', headers: { 'HX-Request': 'true' } }).then(function (r) {
      return r.text().then(function (html) {
        if (!r.ok) {
          toast(html.replace(/<[^>]*>/g, '').trim() || t('js.cleanup.scan_failed', 'The scan failed.'), 'danger');
          setBusy(btn, false);
          return;
        }
        var tpl = document.createElement('template');
        tpl.innerHTML = html.trim();
        var fresh = tpl.content.querySelector('.cleanup-row');
        if (fresh && row) {
          row.replaceWith(fresh);
          if (window.htmx) window.htmx.process(fresh);
          return;
        }
        document.body.addEventListener('diggo:tasks-idle', function once() {
          document.body.removeEventListener('diggo:tasks-idle', once);
          var refresh = document.querySelector('.cleanup-refresh-btn');
          if (refresh) window.refreshCleanupDashboard(refresh);
        });
      });
    }).catch(function () {
      setBusy(btn, false);
      toast(t('js.cleanup.scan_failed', 'The scan failed.'), 'danger');
    });
  };

  /* Rescans the library and swaps in the fresh #cleanup-dashboard (POST data-url). */
  window.refreshCleanupDashboard = function (btn) {
    var url = (btn && btn.getAttribute('data-url')) || '/cleanup/refresh';
    if (btn && btn.getAttribute('data-busy') === 'true') return;
    setBusy(btn, true);
    fetch(url, { method: 'POST', headers: { 'HX-Request': 'true' } }).then(function (r) {
      if (!r.ok) throw new Error(String(r.status));
      return r.text();
    }).then(function (html) {
      var tpl = document.createElement('template');
      tpl.innerHTML = html.trim();
      var fresh = tpl.content.querySelector('#cleanup-dashboard');
      var current = document.getElementById('cleanup-dashboard');
      if (fresh && current) {
        current.replaceWith(fresh);
        if (window.htmx) window.htmx.process(fresh);
      } else {
        setBusy(btn, false);
      }
    }).catch(function () {
      setBusy(btn, false);
      toast(t('js.cleanup.refresh_failed', 'The cleanup could not be refreshed.'), 'danger');
    });
  };

  window.DiggoLowBitrateDeezer = {
    markTreated: function (trackId) {
      if (!trackId) return;
      var s = document.querySelector('section[data-low-bitrate-track-id="' + CSS.escape(trackId) + '"]');
      if (s) s.classList.add('is-treated');
    }
  };
})();
