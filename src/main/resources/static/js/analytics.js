/* Consent-gated analytics. Loaded only when an analytics container id is configured; the
 * consent banner in the layout stores "true"/"false" under diggo-analytics-consent.
 * Until consent is "true" nothing is sent: gtag consent stays "denied". */
(function () {
  'use strict';
  var KEY = 'diggo-analytics-consent';
  function consent() {
    try { return localStorage.getItem(KEY) === 'true'; } catch (e) { return false; }
  }
  function gtagSafe() {
    if (typeof window.gtag === 'function') window.gtag.apply(window, arguments);
  }
  function applyConsent() {
    gtagSafe('consent', 'update', { analytics_storage: consent() ? 'granted' : 'denied' });
  }
  gtagSafe('consent', 'default', { analytics_storage: 'denied' });
  applyConsent();
  // The banner's accept/decline write localStorage; pick the choice up from any tab.
  window.addEventListener('storage', function (e) { if (e.key === KEY) applyConsent(); });
  document.addEventListener('click', function (e) {
    if (e.target.closest && e.target.closest('#analytics-consent-banner button')) setTimeout(applyConsent, 0);
  });

  window.DiggoAnalytics = {
    hasConsent: consent,
    track: function (name, params) { if (consent()) gtagSafe('event', name, params || {}); }
  };
  // Boosted navigations do not reload the page: report them as page views.
  document.addEventListener('htmx:pushedIntoHistory', function () {
    if (consent()) gtagSafe('event', 'page_view', { page_path: window.location.pathname });
  });
})();
