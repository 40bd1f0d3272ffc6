package fr.zalritia.diggo.core.license;

import java.util.Optional;
import java.util.Set;

/**
 * Key activation as the licence page and the onboarding wizard run it: the key goes to
 * {@link LicenseService#activate}, and a failure comes back as an {@link Outcome} instead of an
 * exception.
 */
public final class LicenseActivationService {

    /** Message key of the "enter a key" error. */
    public static final String KEY_REQUIRED = "error.license_key_required";

    /** Failure messages that are message-catalogue keys rather than text. */
    private static final Set<String> ERROR_KEYS = Set.of(KEY_REQUIRED);

    /**
     * Result of an activation.
     *
     * @param ok         true on success
     * @param errorKey   message key of the failure when it has one, else null
     * @param rawMessage the failure's text when it has no key, else null
     */
    public record Outcome(boolean ok, String errorKey, String rawMessage) {

        static Outcome success() {
            return new Outcome(true, null, null);
        }

        static Outcome failure(String message) {
            // Only messages listed in ERROR_KEYS become a key. Any other text goes to rawMessage,
            // and a null message leaves both fields null.
            Optional<String> key = errorKeyOf(message);
            return new Outcome(false, key.orElse(null), key.isPresent() ? null : message);
        }
    }

    private final LicenseService licenseService;

    public LicenseActivationService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    /** Activates {@code key}; a blank key fails without asking the server. */
    public Outcome activate(String key) {
        // A null or blank key never reaches the server. KEY_REQUIRED is in ERROR_KEYS, so this
        // outcome carries the key and no raw text.
        if (key == null || key.isBlank()) {
            return Outcome.failure(KEY_REQUIRED);
        }
        try {
            // Surrounding whitespace is dropped, so a pasted key with a trailing newline is sent
            // as the bare key.
            licenseService.activate(key.strip());
            return Outcome.success();
        } catch (LicenseException e) {
            // The exception's message becomes the outcome's key or its raw text, as errorKeyOf
            // decides.
            return Outcome.failure(e.getMessage());
        }
    }

    /** The message key a {@link LicenseException} message stands for, if it is one. */
    public static Optional<String> errorKeyOf(String message) {
        return message != null && ERROR_KEYS.contains(message) ? Optional.of(message) : Optional.empty();
    }
}
