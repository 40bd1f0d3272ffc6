package fr.zalritia.diggo.lib.externalsource;

import java.util.Map;
import java.util.Objects;

/** Outcome of saving a provider settings panel. On success,
 *  {@code credentialPatches} carry the values to persist; on failure they are
 *  empty and {@code error} names the problem. */
public final class ProviderSettingsApplyResult {

    private final boolean ok;
    private final String error;
    private final Map<String, String> credentialPatches;

    private ProviderSettingsApplyResult(boolean ok, String error, Map<String, String> credentialPatches) {
        this.ok = ok;
        this.error = error;
        // The patches are copied, so a success result is immutable and has no null keys or values.
        this.credentialPatches = Map.copyOf(credentialPatches != null ? credentialPatches : Map.of());
    }

    public static ProviderSettingsApplyResult ok(Map<String, String> credentialPatches) {
        return new ProviderSettingsApplyResult(true, null, credentialPatches);
    }

    public static ProviderSettingsApplyResult error(String message) {
        // An error always carries a non-null message and empty patches; error() is null only on
        // success.
        return new ProviderSettingsApplyResult(false, Objects.requireNonNull(message, "message"), Map.of());
    }

    public boolean ok() { return ok; }
    public String error() { return error; }
    public Map<String, String> credentialPatches() { return credentialPatches; }
}
