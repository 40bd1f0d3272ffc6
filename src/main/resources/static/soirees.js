// Soirées pages: dialogs ([data-dialog-open="<id>"], [data-dialog-close], dialogs marked
// data-open-now open on load), the playlist picker of the "add playlists" dialog ([data-pick]:
// filter, folder toggles, "no match"), the optional date with its readable form and clear link,
// confirmations of delete / remove forms (data-confirm; data-dont-ask names the skippable
// confirmation), the "saving…" state of submitted forms, and "Open Rekordbox"
// (POST /rekordbox/open → {result: LAUNCHED | UNSUPPORTED | FAILED}) with its guide dialog.
(function () {
  'use strict';
  if (window.DiggoSoirees) return;

  function t(key, fallback) { return (window.DiggoI18n && window.DiggoI18n[key]) || fallback; }

  function openDialog(id) {
    var d = document.getElementById(id);
    if (d && !d.open) d.showModal();
    var first = d && d.querySelector('input[type="text"], input[type="search"], input:not([type="hidden"])');
    if (first) first.focus();
  }

  function humanDate(input) {
    var wrap = input.closest('.soiree-date');
    if (!wrap) return;
    var human = wrap.querySelector('[data-soiree-date-human]');
    var clear = wrap.querySelector('[data-soiree-date-clear]');
    if (human) {
      if (input.value) {
        var d = new Date(input.value + 'T12:00:00');
        human.textContent = isNaN(d) ? input.value
          : d.toLocaleDateString(document.documentElement.lang || undefined, { weekday: 'long', day: 'numeric', month: 'long', year: 'numeric' });
      } else {
        human.textContent = human.getAttribute('data-optional') || '';
      }
    }
    if (clear) clear.hidden = !input.value;
  }

  function filterPick(input) {
    var pick = input.closest('[data-pick]');
    if (!pick) return;
    var q = input.value.trim().toLowerCase();
    var shown = 0;
    pick.querySelectorAll('li[data-pick-name]').forEach(function (li) {
      var on = !q || (li.getAttribute('data-pick-name') || '').toLowerCase().indexOf(q) >= 0;
      li.hidden = !on;
      if (on) shown++;
    });
    if (q) {
      // Folders holding a match stay visible and open.
      pick.querySelectorAll('li[data-pick-name]:not([hidden])').forEach(function (li) {
        var p = li.parentElement && li.parentElement.closest('li');
        while (p && pick.contains(p)) {
          p.hidden = false;
          var ul = p.querySelector(':scope > ul');
          if (ul) ul.hidden = false;
          p = p.parentElement && p.parentElement.closest('li');
        }
      });
    }
    var none = pick.querySelector('[data-pick-none]');
    if (none) none.hidden = shown > 0;
  }

  function togglePickFolder(toggle) {
    var li = toggle.closest('li');
    var ul = li && li.querySelector(':scope > ul');
    var open = toggle.getAttribute('aria-expanded') !== 'true';
    toggle.setAttribute('aria-expanded', open ? 'true' : 'false');
    if (li) li.classList.toggle('open', open);
    if (ul) ul.hidden = !open;
    var icon = toggle.querySelector('.fa-folder, .fa-folder-open');
    if (icon) { icon.classList.toggle('fa-folder-open', open); icon.classList.toggle('fa-folder', !open); }
  }

  function skipped(key) {
    var host = document.getElementById('diggo-confirm-skip');
    var keys = host ? (host.getAttribute('data-keys') || '').split(/[\s,]+/) : [];
    return key && keys.indexOf(key) >= 0;
  }

  function openRekordbox(btn) {
    var end = btn.closest('[data-rekordbox-end]');
    var guide = document.getElementById('rekordbox-guide');
    btn.disabled = true;
    fetch('/rekordbox/open', { method: 'POST' })
      .then(function (r) { return r.json(); })
      .catch(function () { return { result: 'FAILED' }; })
      .then(function (body) {
        btn.disabled = false;
        var result = body && body.result;
        if (!guide) return;
        var intro = guide.querySelector('[data-guide-intro]');
        var text = result === 'LAUNCHED' ? guide.getAttribute('data-launched')
          : result === 'FAILED' ? guide.getAttribute('data-failed') : guide.getAttribute('data-manual');
        if (intro && text) intro.textContent = text;
        if (end) end.setAttribute('data-result', result || '');
        guide.showModal();
      });
  }

  document.addEventListener('click', function (e) {
    var el = e.target;
    if (!el.closest) return;
    var opener = el.closest('[data-dialog-open]');
    if (opener) { e.preventDefault(); openDialog(opener.getAttribute('data-dialog-open')); return; }
    var closer = el.closest('[data-dialog-close]');
    if (closer) {
      var d = closer.closest('dialog');
      if (d) { e.preventDefault(); d.close(); }
      return;
    }
    var toggle = el.closest('[data-pick] [data-pick-toggle]');
    if (toggle) { togglePickFolder(toggle); return; }
    var clear = el.closest('[data-soiree-date-clear]');
    if (clear) {
      e.preventDefault();
      var input = clear.closest('.soiree-date').querySelector('[data-soiree-date]');
      if (input) { input.value = ''; humanDate(input); }
      return;
    }
    var rb = el.closest('[data-rekordbox-open]');
    if (rb) { e.preventDefault(); openRekordbox(rb); return; }
    var how = el.closest('[data-rekordbox-guide]');
    if (how) {
      e.preventDefault();
      var guide = document.getElementById('rekordbox-guide');
      if (guide) {
        var intro = guide.querySelector('[data-guide-intro]');
        if (intro && guide.getAttribute('data-manual')) intro.textContent = guide.getAttribute('data-manual');
        guide.showModal();
      }
    }
  });

  document.addEventListener('keydown', function (e) {
    if ((e.key === 'Enter' || e.key === ' ') && e.target.matches && e.target.matches('[data-pick] [data-pick-toggle]')) {
      e.preventDefault();
      togglePickFolder(e.target);
    }
  });

  document.addEventListener('input', function (e) {
    if (!e.target.matches) return;
    if (e.target.matches('[data-pick-filter]')) filterPick(e.target);
    else if (e.target.matches('[data-soiree-date]')) humanDate(e.target);
  });
  document.addEventListener('change', function (e) {
    if (e.target.matches && e.target.matches('[data-soiree-date]')) humanDate(e.target);
  });

  document.addEventListener('submit', function (e) {
    var form = e.target;
    if (!form.closest || !form.closest('.soiree-dialog, .soiree-delete-form, .soiree-remove-form, [data-soiree-form]')
        && !form.matches('.soiree-form, .soiree-delete-form, .soiree-remove-form')) return;
    if (form.method === 'dialog') return;
    var message = form.getAttribute('data-confirm');
    if (message && !form.dataset.confirmed && !skipped(form.getAttribute('data-dont-ask'))) {
      e.preventDefault();
      var ask = window.DiggoConfirm && window.DiggoConfirm.ask
        ? window.DiggoConfirm.ask({ message: message, danger: form.hasAttribute('data-soiree-delete') || form.hasAttribute('data-soiree-remove') })
        : Promise.resolve(window.confirm(message));
      ask.then(function (ok) {
        if (!ok) return;
        form.dataset.confirmed = '1';
        form.requestSubmit ? form.requestSubmit() : form.submit();
      });
      return;
    }
    var submit = form.querySelector('button[type="submit"]:not([data-dialog-close])');
    if (submit) {
      submit.disabled = true;
      submit.textContent = form.querySelector('input[name="includeAudio"]') ? t('js.soirees.copying', 'Copying…') : t('js.soirees.saving', 'Saving…');
    }
  });

  function init(root) {
    (root || document).querySelectorAll('[data-soiree-date]').forEach(humanDate);
    (root || document).querySelectorAll('dialog[data-open-now]').forEach(function (d) { if (!d.open) d.showModal(); });
  }

  document.addEventListener('DOMContentLoaded', function () { init(document); });
  document.addEventListener('htmx:afterSettle', function (e) { init(e.detail && e.detail.target); });

  window.DiggoSoirees = { open: openDialog };
})();
