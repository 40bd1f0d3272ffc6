/* Header background-task menu (#header-bg-tasks) and the server's queued toasts.
 * Polls GET /tasks ({tasks:[{id,kind,label,count,href}], count, toasts:[...]}), shows the
 * running tasks with an open link and a stop button (POST /tasks/{id}/cancel), and hands
 * every drained toast to DiggoToast. Each toast is also dispatched as "diggo:background-toast"
 * so page scripts can react to their own types. */
(function () {
  'use strict';
  var FAST_MS = 2000;
  var SLOW_MS = 10000;
  var timer = null;
  var lastCount = 0;

  function t(key, fallback) {
    return (window.DiggoI18n && window.DiggoI18n[key]) || fallback;
  }

  function root() { return document.getElementById('header-bg-tasks'); }

  function render(payload) {
    var box = root();
    if (!box) return;
    var tasks = Array.isArray(payload.tasks) ? payload.tasks : [];
    var count = typeof payload.count === 'number' ? payload.count : tasks.length;
    box.hidden = count <= 0 && tasks.length === 0;
    box.classList.toggle('is-running', count > 0);
    var badge = box.querySelector('.header-bg-tasks-badge');
    if (badge) {
      badge.textContent = String(count);
      badge.hidden = count <= 1;
    }
    var menu = box.querySelector('.header-bg-tasks-menu');
    if (!menu) return;
    menu.innerHTML = '';
    var title = document.createElement('div');
    title.className = 'header-bg-tasks-title';
    title.textContent = box.getAttribute('data-title') || '';
    menu.appendChild(title);
    if (!tasks.length) {
      var empty = document.createElement('div');
      empty.className = 'header-bg-tasks-empty';
      empty.textContent = box.getAttribute('data-empty') || '';
      menu.appendChild(empty);
      return;
    }
    tasks.forEach(function (task) {
      var row = document.createElement('div');
      row.className = 'header-bg-tasks-row';
      row.setAttribute('role', 'menuitem');
      var label = document.createElement('span');
      label.className = 'header-bg-tasks-label';
      label.textContent = task.label + (task.count > 1 ? ' (' + task.count + ')' : '');
      row.appendChild(label);
      if (task.href) {
        var open = document.createElement('a');
        open.className = 'header-bg-tasks-open';
        open.href = task.href;
        open.textContent = box.getAttribute('data-open') || '';
        row.appendChild(open);
      }
      var stop = document.createElement('button');
      stop.type = 'button';
      stop.className = 'header-bg-tasks-stop';
      stop.setAttribute('data-task-id', task.id);
      stop.textContent = box.getAttribute('data-stop') || '';
      row.appendChild(stop);
      menu.appendChild(row);
    });
  }

  function overflowMessage(toast) {
    return t('js.tasks.overflow', '{0} more notifications').replace('{0}', toast.count);
  }

  function deliver(toasts) {
    (toasts || []).forEach(function (toast) {
      var ev = new CustomEvent('diggo:background-toast', { detail: toast, cancelable: true });
      document.body.dispatchEvent(ev);
      if (ev.defaultPrevented || !window.DiggoToast) return;
      var message = toast.kind === 'overflow' ? overflowMessage(toast) : toast.message;
      window.DiggoToast.show(message, {
        tone: toast.tone, sticky: toast.sticky === true, href: toast.href,
        actionLabel: toast.actionLabel, key: toast.key, topic: toast.topic, kind: toast.kind
      });
    });
  }

  function handle(payload) {
    if (!payload) return;
    render(payload);
    deliver(payload.toasts);
    var count = typeof payload.count === 'number' ? payload.count : 0;
    if (lastCount > 0 && count === 0) {
      document.body.dispatchEvent(new CustomEvent('diggo:tasks-idle'));
    }
    lastCount = count;
  }

  function schedule() {
    clearTimeout(timer);
    timer = setTimeout(poll, lastCount > 0 ? FAST_MS : SLOW_MS);
  }

  function poll() {
    if (document.hidden) { schedule(); return; }
    fetch('/tasks', { headers: { Accept: 'application/json' } })
      .then(function (r) { return r.ok ? r.json() : null; })
      .then(handle)
      .catch(function () { /* retried on the next tick */ })
      .finally(schedule);
  }

  document.addEventListener('click', function (e) {
    var box = root();
    if (!box) return;
    var toggle = e.target.closest && e.target.closest('.header-bg-tasks-toggle');
    var menu = box.querySelector('.header-bg-tasks-menu');
    if (toggle && box.contains(toggle)) {
      var open = menu.hidden;
      menu.hidden = !open;
      toggle.setAttribute('aria-expanded', String(open));
      return;
    }
    var stop = e.target.closest && e.target.closest('.header-bg-tasks-stop');
    if (stop && box.contains(stop)) {
      stop.disabled = true;
      fetch('/tasks/' + encodeURIComponent(stop.getAttribute('data-task-id')) + '/cancel', {
        method: 'POST', headers: { Accept: 'application/json' }
      }).then(function (r) { return r.ok ? r.json() : null; }).then(handle).catch(function () {});
      return;
    }
    if (menu && !menu.hidden && !box.contains(e.target)) {
      menu.hidden = true;
      var tg = box.querySelector('.header-bg-tasks-toggle');
      if (tg) tg.setAttribute('aria-expanded', 'false');
    }
  });

  // Other scripts that start a task can ask for a prompt refresh.
  window.DiggoBackgroundTasks = { refresh: function () { lastCount = Math.max(lastCount, 1); poll(); } };

  document.addEventListener('DOMContentLoaded', poll);
})();
