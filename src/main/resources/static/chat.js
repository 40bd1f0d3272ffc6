/* Chat panel (#diggo-chat-panel, filled from GET /chat/panel on the "chat-open" event).
 * - [data-chat-open] opens the panel, [data-chat-close] closes it;
 * - the home prompt form [data-chat-open-on-submit] posts /chat/open into the panel: the panel
 *   opens and, when it comes back with #diggo-chat[data-chat-autosend], its draft is sent;
 * - the composer #diggo-chat-form sends through POST /chat/stream (Server-Sent Events:
 *   status, user_html, thinking, tool, token, html, error, done; each data line is a JSON string);
 * - [data-chat-attach-track], [data-chat-attach-playlist] and [data-chat-ask] attach chips
 *   (trackIds/trackLabels, playlistIds/playlistLabels, labels joined by U+001F);
 * - [data-chat-followup] sends its data-chat-followup-text;
 * - the confirm/cancel forms [data-chat-confirm-form] post to /chat/confirm|cancel and the card
 *   is replaced by the answer;
 * - the LLM select posts /chat/provider (hx-swap none): a returned note goes into the log. */
(function () {
  'use strict';
  var SEP = '\u001F';

  function t(key, fallback) {
    return (window.DiggoI18n && window.DiggoI18n[key]) || fallback;
  }
  function panel() { return document.getElementById('diggo-chat-panel'); }
  function log() { return document.getElementById('diggo-chat-log'); }
  function form() { return document.getElementById('diggo-chat-form'); }

  function scrollLog() {
    var l = log();
    if (l) l.scrollTop = l.scrollHeight;
  }

  function setLauncher(open) {
    var b = document.getElementById('diggo-chat-launcher');
    if (b) b.setAttribute('aria-expanded', open ? 'true' : 'false');
  }

  function isOpen() {
    var p = panel();
    return !!p && !p.hidden;
  }

  /* Shows the panel; loads it from /chat/panel unless it already holds the chat. */
  function openPanel(reload) {
    var p = panel();
    if (!p) return Promise.resolve();
    p.hidden = false;
    p.setAttribute('aria-hidden', 'false');
    document.documentElement.classList.add('diggo-chat-open');
    setLauncher(true);
    if (!reload && document.getElementById('diggo-chat')) {
      focusComposer();
      return Promise.resolve();
    }
    return new Promise(function (resolve) {
      var done = function () { p.removeEventListener('htmx:afterSettle', done); resolve(); };
      p.addEventListener('htmx:afterSettle', done);
      if (window.htmx) window.htmx.trigger(p, 'chat-open'); else resolve();
    });
  }

  function closePanel() {
    var p = panel();
    if (!p) return;
    p.hidden = true;
    p.setAttribute('aria-hidden', 'true');
    document.documentElement.classList.remove('diggo-chat-open');
    setLauncher(false);
  }

  function focusComposer() {
    var f = form();
    var ta = f && f.querySelector('textarea[name="message"]');
    if (ta) ta.focus();
  }

  /* ---- attachments ---- */
  function attachmentsBox() {
    var f = form();
    return f ? f.querySelector('[data-chat-attachments]') : null;
  }

  function addChip(type, id, label) {
    var box = attachmentsBox();
    if (!box || !id) return;
    if (box.querySelector('[data-chip-type="' + type + '"][data-chip-id="' + CSS.escape(id) + '"]')) return;
    var chip = document.createElement('span');
    chip.className = 'diggo-chat-chip diggo-chat-chip--' + type;
    chip.setAttribute('data-chip-type', type);
    chip.setAttribute('data-chip-id', id);
    chip.setAttribute('data-chip-label', label || '');
    var icon = document.createElement('i');
    icon.className = type === 'playlist' ? 'fa-solid fa-list' : 'fa-solid fa-music';
    icon.setAttribute('aria-hidden', 'true');
    var text = document.createElement('span');
    text.className = 'diggo-chat-chip-label';
    text.textContent = label || id;
    var remove = document.createElement('button');
    remove.type = 'button';
    remove.className = 'diggo-chat-chip-remove';
    remove.setAttribute('aria-label', '\u00d7');
    remove.textContent = '\u00d7';
    remove.addEventListener('click', function () { chip.remove(); });
    chip.appendChild(icon);
    chip.appendChild(text);
    chip.appendChild(remove);
    box.appendChild(chip);
  }

  function chipFields(fd) {
    var box = attachmentsBox();
    if (!box) return;
    ['track', 'playlist'].forEach(function (type) {
      var chips = box.querySelectorAll('[data-chip-type="' + type + '"]');
      if (!chips.length) return;
      var ids = [], labels = [];
      chips.forEach(function (c) {
        ids.push(c.getAttribute('data-chip-id'));
        labels.push(c.getAttribute('data-chip-label') || '');
      });
      fd.set(type + 'Ids', ids.join(','));
      fd.set(type + 'Labels', labels.join(SEP));
    });
  }

  function clearChips() {
    var box = attachmentsBox();
    if (box) box.innerHTML = '';
  }

  /* ---- streaming ---- */
  var sending = false;

  function appendHtml(html) {
    var l = log();
    if (!l || !html) return null;
    var tpl = document.createElement('template');
    tpl.innerHTML = html;
    var nodes = Array.prototype.slice.call(tpl.content.childNodes);
    l.appendChild(tpl.content);
    nodes.forEach(function (n) {
      if (n.nodeType === 1 && window.htmx) window.htmx.process(n);
    });
    scrollLog();
    return nodes;
  }

  function liveBubble() {
    var l = log();
    var b = l && l.querySelector('[data-chat-live]');
    if (b) return b;
    b = document.createElement('div');
    b.className = 'diggo-chat-bubble diggo-chat-bubble-assistant is-streaming';
    b.setAttribute('data-chat-live', '');
    var label = document.createElement('div');
    label.className = 'diggo-chat-bubble-label';
    label.textContent = t('js.chat.role_diggo', 'Diggo');
    var status = document.createElement('div');
    status.className = 'diggo-chat-status';
    status.setAttribute('data-chat-live-status', '');
    var text = document.createElement('div');
    text.className = 'diggo-chat-bubble-text';
    text.setAttribute('data-chat-live-text', '');
    b.appendChild(label);
    b.appendChild(status);
    b.appendChild(text);
    if (l) l.appendChild(b);
    return b;
  }

  function setStatus(text) {
    var s = liveBubble().querySelector('[data-chat-live-status]');
    if (s) s.textContent = text || '';
  }

  function removeLive() {
    var l = log();
    var b = l && l.querySelector('[data-chat-live]');
    if (b) b.remove();
  }

  function showError(message) {
    var div = document.createElement('div');
    div.className = 'diggo-chat-bubble diggo-chat-bubble-error';
    div.setAttribute('role', 'alert');
    var text = document.createElement('div');
    text.className = 'diggo-chat-bubble-text';
    text.textContent = message || t('js.chat.error', 'Something went wrong. Try again.');
    div.appendChild(text);
    var l = log();
    if (l) l.appendChild(div);
    scrollLog();
  }

  function handleEvent(name, data, state) {
    switch (name) {
      case 'status':
        setStatus(t('js.chat.thinking', 'Thinking\u2026'));
        break;
      case 'user_html':
        removeLive();
        appendHtml(data);
        liveBubble();
        setStatus(t('js.chat.thinking', 'Thinking\u2026'));
        break;
      case 'thinking':
        setStatus(t('js.chat.thinking', 'Thinking\u2026'));
        break;
      case 'tool':
        setStatus(t('js.chat.tool', 'Looking up: {0}').replace('{0}', data));
        break;
      case 'token': {
        var b = liveBubble();
        setStatus('');
        var text = b.querySelector('[data-chat-live-text]');
        text.textContent += data;
        scrollLog();
        break;
      }
      case 'html':
        removeLive();
        appendHtml(data);
        state.gotHtml = true;
        break;
      case 'error':
        removeLive();
        showError(data);
        state.failed = true;
        break;
      case 'done':
        removeLive();
        state.done = true;
        break;
    }
  }

  /* Parses "event:/data:" blocks out of the response body as they arrive. */
  function readStream(response, state) {
    var reader = response.body.getReader();
    var decoder = new TextDecoder();
    var buffer = '';
    function flushBlock(block) {
      var name = 'message', data = '';
      block.split('\n').forEach(function (line) {
        if (line.indexOf('event:') === 0) name = line.slice(6).trim();
        else if (line.indexOf('data:') === 0) data += line.slice(5).trim();
      });
      var value = '';
      if (data) {
        try { value = JSON.parse(data); } catch (e) { value = data; }
      }
      handleEvent(name, value == null ? '' : String(value), state);
    }
    function pump() {
      return reader.read().then(function (r) {
        if (r.done) {
          if (buffer.trim()) flushBlock(buffer);
          return;
        }
        buffer += decoder.decode(r.value, { stream: true }).replace(/\r\n/g, '\n');
        var idx;
        while ((idx = buffer.indexOf('\n\n')) >= 0) {
          var block = buffer.slice(0, idx);
          buffer = buffer.slice(idx + 2);
          if (block.trim()) flushBlock(block);
        }
        return pump();
      });
    }
    return pump();
  }

  function send(message) {
    var f = form();
    if (!f || sending) return;
    var ta = f.querySelector('textarea[name="message"]');
    var text = message != null ? message : (ta ? ta.value : '');
    if (!text || !text.trim()) {
      if (ta) ta.focus();
      return;
    }
    var fd = new FormData();
    fd.set('message', text);
    chipFields(fd);
    var select = document.querySelector('#diggo-chat .diggo-chat-llm-select');
    if (select && select.value) fd.set('provider', select.value);
    sending = true;
    f.classList.add('is-sending');
    var btn = f.querySelector('button[type="submit"]');
    if (btn) btn.disabled = true;
    if (ta) ta.value = '';
    clearChips();
    var state = { done: false, failed: false, gotHtml: false };
    liveBubble();
    setStatus(t('js.chat.thinking', 'Thinking\u2026'));
    scrollLog();
    fetch('/chat/stream', {
      method: 'POST',
      body: new URLSearchParams(fd),
      headers: { 'Accept': 'text/event-stream' }
    }).then(function (r) {
      if (!r.body) throw new Error('no body');
      return readStream(r, state);
    }).catch(function () {
      removeLive();
      if (!state.failed) showError(t('js.chat.error', 'Something went wrong. Try again.'));
    }).then(function () {
      removeLive();
      sending = false;
      f.classList.remove('is-sending');
      if (btn) btn.disabled = false;
      if (ta) ta.focus();
    });
  }

  /* After the panel's content is swapped in: scroll the log and run the auto-send. */
  function onPanelLoaded() {
    scrollLog();
    var chat = document.getElementById('diggo-chat');
    if (chat && chat.hasAttribute('data-chat-autosend')) {
      chat.removeAttribute('data-chat-autosend');
      var f = form();
      var ta = f && f.querySelector('textarea[name="message"]');
      if (ta && ta.value.trim()) send(ta.value);
    } else {
      focusComposer();
    }
  }

  document.addEventListener('htmx:afterSettle', function (evt) {
    var target = evt.detail && evt.detail.target;
    if (target && target.id === 'diggo-chat-panel') onPanelLoaded();
  });

  /* The home prompt: open the panel as the form posts /chat/open into it. */
  document.addEventListener('htmx:beforeRequest', function (evt) {
    var elt = evt.detail && evt.detail.elt;
    if (elt && elt.matches && elt.matches('form[data-chat-open-on-submit]')) {
      var p = panel();
      if (p) {
        p.hidden = false;
        p.setAttribute('aria-hidden', 'false');
        document.documentElement.classList.add('diggo-chat-open');
        setLauncher(true);
      }
    }
  });

  /* The composer is sent through the stream instead of htmx's POST /chat/send. */
  document.addEventListener('submit', function (e) {
    var f = e.target;
    if (!f || !f.matches) return;
    if (f.id === 'diggo-chat-form') {
      e.preventDefault();
      e.stopPropagation();
      send();
      return;
    }
    if (f.matches('form[data-chat-confirm-form]')) {
      e.preventDefault();
      e.stopPropagation();
      submitConfirm(f);
    }
  }, true);

  function submitConfirm(f) {
    var card = f.closest('[data-chat-confirm]');
    f.querySelectorAll('button').forEach(function (b) { b.disabled = true; });
    fetch(f.getAttribute('action'), {
      method: 'POST',
      body: new URLSearchParams(new FormData(f))
    }).then(function (r) { return r.text(); }).then(function (html) {
      var tpl = document.createElement('template');
      tpl.innerHTML = html;
      var first = tpl.content.firstElementChild;
      if (card && first) {
        card.replaceWith(tpl.content);
        if (window.htmx) window.htmx.process(first);
      } else {
        appendHtml(html);
      }
      scrollLog();
    }).catch(function () {
      f.querySelectorAll('button').forEach(function (b) { b.disabled = false; });
      showError(t('js.chat.error', 'Something went wrong. Try again.'));
    });
  }

  document.addEventListener('keydown', function (e) {
    var ta = e.target;
    if (e.key !== 'Enter' || e.shiftKey || e.isComposing) return;
    if (!ta || ta.tagName !== 'TEXTAREA' || !ta.closest('#diggo-chat-form')) return;
    e.preventDefault();
    send();
  });

  document.addEventListener('click', function (e) {
    var el = e.target.closest ? e.target : null;
    if (!el) return;
    var open = el.closest('[data-chat-open]');
    if (open) {
      e.preventDefault();
      if (isOpen()) closePanel(); else openPanel(false);
      return;
    }
    if (el.closest('[data-chat-close]')) {
      e.preventDefault();
      closePanel();
      return;
    }
    var chip = el.closest('[data-chat-attach-track], [data-chat-attach-playlist], [data-chat-ask]');
    if (chip) {
      e.preventDefault();
      var type = chip.getAttribute('data-chat-ask-type') === 'playlist' ? 'playlist' : 'track';
      var id = chip.getAttribute('data-chat-ask-id');
      var label = chip.getAttribute('data-chat-ask-label') || '';
      openPanel(false).then(function () {
        addChip(type, id, label);
        focusComposer();
      });
      return;
    }
    var follow = el.closest('[data-chat-followup]');
    if (follow) {
      e.preventDefault();
      var group = follow.closest('[data-chat-followups]');
      send(follow.getAttribute('data-chat-followup-text') || follow.textContent);
      if (group) group.remove();
    }
  });

  document.addEventListener('keydown', function (e) {
    if (e.key === 'Escape' && isOpen() && !document.querySelector('dialog[open]')) closePanel();
  });

  /* LLM choice: the note the server returns goes into the log; a 409 means unreachable. */
  document.addEventListener('htmx:afterRequest', function (evt) {
    var elt = evt.detail && evt.detail.elt;
    if (!elt || !elt.classList || !elt.classList.contains('diggo-chat-llm-select')) return;
    var xhr = evt.detail.xhr;
    if (!xhr) return;
    if (xhr.status >= 200 && xhr.status < 300) {
      if (xhr.responseText && xhr.responseText.trim()) appendHtml(xhr.responseText);
    } else if (window.DiggoToast) {
      window.DiggoToast.show(xhr.status === 409
        ? t('js.chat.provider_unreachable', 'This assistant cannot be reached right now.')
        : t('js.chat.error', 'Something went wrong. Try again.'), { tone: 'danger' });
    }
  });

  window.DiggoChat = { open: openPanel, close: closePanel, send: send, attach: addChip };
})();
