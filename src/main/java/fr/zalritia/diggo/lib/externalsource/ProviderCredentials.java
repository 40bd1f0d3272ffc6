package fr.zalritia.diggo.lib.externalsource;

import java.util.Map;
import java.util.Optional;

/**
 * Provider-neutral bag of credential values, keyed by the provider's own field names
 * ({@code apiKey}, {@code cookieArl}, {@code clientId} …). Immutable.
 */
public final class ProviderCredentials {

    private static final ProviderCredentials EMPTY = new ProviderCredentials(Map.of());

    private final Map<String, String> values;

    private ProviderCredentials(Map<String, String> values) {
        this.values = values;
    }

    /**
     * Copies {@code values}; null keys, null values and blank values are left out, so a present key
     * always has text.
     */
    public static ProviderCredentials of(Map<String, String> values) {
        if (values == null || values.isEmpty()) {
            return EMPTY;
        }
        Map<String, String> copy = new java.util.LinkedHashMap<>();
        values.forEach((key, value) -> {
            if (key != null && value != null && !value.isBlank()) {
                copy.put(key, value);
            }
        });
        return new ProviderCredentials(java.util.Collections.unmodifiableMap(copy));
    }

    public static ProviderCredentials empty() {
        return EMPTY;
    }

    /** The value stored under {@code key}, or empty when absent. */
    public Optional<String> get(String key) {
        return key == null ? Optional.empty() : Optional.ofNullable(values.get(key));
    }

    /** Whether every one of {@code keys} has a value. */
    public boolean hasAll(String... keys) {
        for (String key : keys) {
            if (get(key).isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
