// One player deck ("left" / "right"): the loaded track's details, its audio backend and the list
// it was started from (for previous / next).
(function () {
  'use strict';

  function SlotSession(slot) {
    this.slot = slot;
    this.meta = null;
    this.backend = null;
    this.queue = [];
    this.error = null;
  }

  SlotSession.prototype.load = function (meta, backend, queue) {
    this.unload();
    this.meta = meta;
    this.backend = backend;
    this.error = null;
    if (queue) this.queue = queue;
  };

  SlotSession.prototype.unload = function () {
    if (this.backend) {
      try { this.backend.unload(); } catch (e) { /* already gone */ }
    }
    this.backend = null;
    this.meta = null;
  };

  SlotSession.prototype.neighbour = function (step) {
    if (!this.meta || !this.queue.length) return null;
    var i = -1;
    for (var k = 0; k < this.queue.length; k++) {
      if (this.queue[k].id === this.meta.id) { i = k; break; }
    }
    if (i < 0) return null;
    return this.queue[i + step] || null;
  };

  window.DiggoSlotSession = SlotSession;
})();
