/* Chat provider settings page (settings/chat_provider.jte).
 * The "Test connection" button [data-chat-settings-test] saves the form #settings-chat-form and
 * tests it: POST data-test-url (JSON answer {ok, message, hint, detail}); on success the model
 * field (.chat-model-field) is re-rendered from data-models-url. The button is enabled once the
 * required fields (data-required-fields, comma-separated input names) are filled. */
(function () {
  'use strict';

  function button() { return document.querySelector('[data-chat-settings-test]'); }
  function settingsForm() { return document.getElementById('settings-chat-form'); }

  function requiredFilled(btn, form) {
    var names = (btn.getAttribute('data-required-fields') || '').split(',').filter(Boolean);
    return names.every(function (name) {
      var input = form.querySelector('[name="' + CSS.escape(name) + '"]');
      // A saved secret is not echoed back: an empty field with a saved value still counts.
      return !input || input.value.trim() !== '' || input.getAttribute('data-saved') === 'true';
    });
  }

  function setState(btn, state, title) {
    btn.classList.remove('is-ok', 'is-fail', 'is-testing');
    if (state) btn.classList.add('is-' + state);
    var label = btn.getAttribute('data-label-' + (state || 'idle'));
    if (label) btn.textContent = label;
    if (title != null) btn.title = title;
  }

  function showResult(ok, data) {
    var form = settingsForm();
    if (!form) return;
    var old = document.querySelector('[data-chat-test-result]');
    if (old) old.remove();
    if (ok) return;
    var box = document.createElement('div');
    box.className = 'flash-error';
    box.setAttribute('data-chat-test-result', '');
    box.setAttribute('role', 'alert');
    var msg = document.createElement('p');
    msg.textContent = (data && (data.message || data.detail)) || '';
    box.appendChild(msg);
    if (data && data.hint) {
      var hint = document.createElement('p');
      hint.className = 'settings-hint';
      hint.textContent = data.hint;
      box.appendChild(hint);
    }
    form.parentNode.insertBefore(box, form);
  }

  function refreshModels(btn) {
    var url = btn.getAttribute('data-models-url');
    var field = document.querySelector('.chat-model-field');
    if (!url || !field) return Promise.resolve();
    return fetch(url).then(function (r) {
      if (!r.ok) return;
      return r.text().then(function (html) {
        var tpl = document.createElement('template');
        tpl.innerHTML = html.trim();
        var fresh = tpl.content.querySelector('.chat-model-field');
        if (fresh) field.replaceWith(fresh);
      });
    }).catch(function () { /* the old field stays */ });
  }

  function runTest(btn) {
    var form = settingsForm();
    if (!form || btn.disabled) return;
    setState(btn, 'testing');
    btn.disabled = true;
    fetch(btn.getAttribute('data-test-url'), {
      method: 'POST',
      headers: { 'Accept': 'application/json' },
      body: new URLSearchParams(new FormData(form))
    }).then(function (r) {
      var type = r.headers.get('Content-Type') || '';
      if (type.indexOf('application/json') >= 0) return r.json();
      // A validation error answers the page itself: show it as it is.
      return r.text().then(function (html) {
        var doc = new DOMParser().parseFromString(html, 'text/html');
        var err = doc.querySelector('.flash-error');
        return { ok: false, message: err ? err.textContent.trim() : '' };
      });
    }).then(function (data) {
      var ok = !!(data && data.ok);
      setState(btn, ok ? 'ok' : 'fail', ok ? '' : (data && data.detail) || '');
      showResult(ok, data);
      if (ok) return refreshModels(btn);
    }).catch(function () {
      setState(btn, 'fail');
      showResult(false, { message: (window.DiggoI18n && window.DiggoI18n['js.settings_chat.test_failed']) || '' });
    }).then(function () {
      btn.disabled = false;
    });
  }

  document.addEventListener('click', function (e) {
    var btn = e.target.closest && e.target.closest('[data-chat-settings-test]');
    if (!btn) return;
    e.preventDefault();
    runTest(btn);
  });

  document.addEventListener('input', function (e) {
    var form = settingsForm();
    var btn = button();
    if (!form || !btn || !form.contains(e.target)) return;
    if (btn.classList.contains('is-testing')) return;
    btn.disabled = !requiredFilled(btn, form);
    // Edited settings have not been tested yet.
    setState(btn, null);
  });
})();
