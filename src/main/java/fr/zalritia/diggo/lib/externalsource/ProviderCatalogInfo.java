package fr.zalritia.diggo.lib.externalsource;

import java.util.List;
import java.util.Objects;

/** Optional provider metadata used by host UIs that map settings blobs into catalog entries. */
public record ProviderCatalogInfo(String homeUrl,
                                  String iconClass,
                                  List<ProviderCredentialField> credentialFields,
                                  // i18n key of a provider-supplied reason shown when a
                                  // provider is configured but its feed is out of reach.
                                  String missingReasonKey,
                                  // True when "connected" simply means "this provider is
                                  // enabled" — no credential check.
                                  boolean readyWhenProviderEnabled) {

    /**
     * Shorthand that treats the provider as ready only after a credential check.
     */
    public ProviderCatalogInfo(String homeUrl,
                               String iconClass,
                               List<ProviderCredentialField> credentialFields,
                               String missingReasonKey) {
        this(homeUrl, iconClass, credentialFields, missingReasonKey, false);
    }

    public ProviderCatalogInfo {
        Objects.requireNonNull(homeUrl, "homeUrl");
        Objects.requireNonNull(iconClass, "iconClass");
        // A null list becomes empty. Otherwise the list is copied, so later changes to the
        // caller's list are not seen, and List.copyOf rejects null elements.
        credentialFields = credentialFields == null ? List.of() : List.copyOf(credentialFields);
    }
}
