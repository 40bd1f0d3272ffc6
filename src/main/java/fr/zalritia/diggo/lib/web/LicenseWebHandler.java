package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.license.LicenseActivationService;
import fr.zalritia.diggo.core.license.LicenseException;
import fr.zalritia.diggo.core.license.LicenseService;
import fr.zalritia.diggo.core.license.LicenseStatus;
import fr.zalritia.diggo.core.license.LicenseTier;

import gg.jte.TemplateEngine;

import io.javalin.http.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Web handler for the licence surface: the key-activation page, the continue-with-Bedroom action,
 * the deactivate action and the status refresh. Licence logic is delegated to the
 * {@link LicenseService} and {@link LicenseActivationService}; this handler only owns the HTTP/view
 * rendering.
 */
public final class LicenseWebHandler {

  private final LicenseService licenseService;
  private final TemplateEngine templates;
  private final LicenseActivationService activation;

  public LicenseWebHandler(LicenseService licenseService, TemplateEngine templates) {
    this.licenseService = licenseService;
    this.templates = templates;
    // The activation service is built here around the same license service, so both share one
    // licence state.
    this.activation = new LicenseActivationService(licenseService);
  }

  /** The licence page. */
  public void handleLicensePage(Context ctx) {
    renderLicensePage(ctx, 200, "", "");
  }

  /** Continue with Bedroom, then return to the library. */
  public void handleBedroomPost(Context ctx) {
    licenseService.continueBedroom();
    // 303 makes the browser follow with a GET, so a reload does not resubmit the form.
    ctx.status(303).header("Location", "/");
  }

  /**
   * Activation: the submitted key is passed to {@link LicenseActivationService#activate}. A failed
   * activation re-renders the page with the localized error; success redirects.
   */
  public void handleActivatePost(Context ctx) {
    String key = blankToNull(ctx.formParam("key"));
    // Read before activation, since a successful activation may mark the welcome as completed and
    // change the redirect.
    boolean firstRun = !licenseService.status().welcomeCompleted();
    // A missing or blank key is passed as an empty string so the service reports the error rather
    // than receiving null.
    LicenseActivationService.Outcome outcome = activation.activate(key == null ? "" : key);
    if (!outcome.ok()) {
      ctx.status(400);
      renderLicensePage(
          ctx,
          400,
          outcome.errorKey() != null ? Messages.t(outcome.errorKey()) : outcome.rawMessage(),
          "activate");
      return;
    }
    // On first launch a completed activation returns to the library; otherwise to the licence page.
    ctx.status(303).header("Location", firstRun ? "/" : "/license");
  }

  /** Deactivation, then return to the licence page. */
  public void handleDeactivatePost(Context ctx) {
    try {
      licenseService.deactivate();
    } catch (LicenseException e) {
      ctx.status(400);
      // The exception message is shown translated when it maps to a known key, else verbatim.
      renderLicensePage(ctx, 400, translateLicenseError(e.getMessage()), "");
      return;
    }
    ctx.status(303).header("Location", "/license");
  }

  /** Refresh the licence status and return to the licence page. */
  public void handleRefreshPost(Context ctx) {
    licenseService.refresh();
    ctx.status(303).header("Location", "/license");
  }

  /**
   * Renders the licence page with the current status, checkout/portal links and an optional error.
   * {@code openPanel} optionally expands a section.
   */
  private void renderLicensePage(Context ctx, int status, String error, String openPanel) {
    LicenseStatus licenseStatus = licenseService.status();
    Map<String, Object> params = new HashMap<>();
    params.put("status", licenseStatus);
    // Null error or panel becomes empty so the template always receives strings.
    params.put("error", error == null ? "" : error);
    params.put("openPanel", openPanel == null ? "" : openPanel);
    params.put("clubUrl", WebLicenseInfo.checkoutUrl(LicenseTier.CLUB).orElse(""));
    params.put("festivalUrl", WebLicenseInfo.checkoutUrl(LicenseTier.FESTIVAL).orElse(""));
    params.put("portalUrl", WebLicenseInfo.portalUrl().orElse(""));
    ctx.status(status);
    JteRenderer.render(templates, ctx, "license.jte", params);
  }

  /** Translate a {@link LicenseException} message into a localized string when it maps to a known error key. */
  static String translateLicenseError(String raw) {
    // Null or blank messages yield an empty string, which the page treats as no error.
    if (raw == null || raw.isBlank()) {
      return "";
    }
    return LicenseActivationService.errorKeyOf(raw).map(Messages::t).orElse(raw);
  }

  private static String blankToNull(String value) {
    // Leading and trailing whitespace is stripped from a non-blank key.
    return value == null || value.isBlank() ? null : value.strip();
  }
}
