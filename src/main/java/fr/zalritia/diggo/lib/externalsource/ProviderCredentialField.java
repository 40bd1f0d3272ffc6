/*
 * Immutable description of one settings-page credential input. The canonical constructor rejects a
 * null key, labelKey or inputType, and the two shorter constructors fill in defaults for the other
 * fields.
 */
package fr.zalritia.diggo.lib.externalsource;

import java.util.Objects;

/** Credential or OAuth field surfaced by a provider on the settings page. */
public record ProviderCredentialField(String key,
                                      String labelKey,
                                      boolean secret,
                                      boolean required,
                                      String inputType,
                                      boolean prefillFromLicenseEmail,
                                      String missingReasonKey) {

    public ProviderCredentialField {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(labelKey, "labelKey");
        Objects.requireNonNull(inputType, "inputType");
    }

    public ProviderCredentialField(String key, String labelKey, boolean secret, boolean required,
                                   String inputType, boolean prefillFromLicenseEmail) {
        // Leaves missingReasonKey null, which the canonical constructor allows.
        this(key, labelKey, secret, required, inputType, prefillFromLicenseEmail, null);
    }

    public ProviderCredentialField(String key, String labelKey, boolean secret) {
        // Defaults to required, no license-email prefill and no reason key. The input type follows
        // secret, so ("token", "label", true) gets inputType "password".
        this(key, labelKey, secret, true, secret ? "password" : "text", false, null);
    }
}
