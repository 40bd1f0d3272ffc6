package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.license.LicenseActivationService;

import java.util.Optional;

/**
 * Activates a license key for the onboarding wizard, returning the error message key on failure
 * (empty on success).
 */
@FunctionalInterface
interface OnboardingLicenseActivator {

  /** @return empty on success, the message-catalogue key to surface on failure. */
  Optional<String> activate(String key);

  /** Delegates to the shared {@link LicenseActivationService}, mapping its outcome to an error key. */
  static OnboardingLicenseActivator using(LicenseActivationService service) {
    // Every attempt goes through the shared service; this only translates its outcome.
    return key -> toErrorKey(service.activate(key));
  }

  /**
   * Maps a {@link LicenseActivationService.Outcome} to the optional error key the wizard renders.
   */
  static Optional<String> toErrorKey(LicenseActivationService.Outcome outcome) {
    if (outcome.ok()) {
      return Optional.empty();
    }
    return Optional.of(
        outcome.errorKey() != null ? outcome.errorKey() : "error.generic");
  }
}
