package fr.zalritia.diggo.lib.externalsource;

import java.util.Map;

/** Mutator the credentials store uses to persist user-supplied patches. */
public interface ProviderCredentialMutator {
    /**
     * patches maps credential field keys to the new values to persist for providerId.
     */
    void patch(String providerId, Map<String, String> patches);
    void clearUserTokens(String providerId);
}
