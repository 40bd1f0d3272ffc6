package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.settings.DiggoSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Re-validates the stored Deezer ARL once at startup and records the outcome as the plugin's
 * verification flag.
 *
 * <p>A no-op when Deezer isn't configured. A runtime failure of the check is caught and logged;
 * only the verification flag changes.</p>
 */
public final class DeezerStartupValidator {

    private static final Logger log = LoggerFactory.getLogger(DeezerStartupValidator.class);

    private final Runnable connectionCheck;

    /** @param connectionCheck credential check; succeeds iff the stored ARL is accepted. */
    public DeezerStartupValidator(Runnable connectionCheck) {
        this.connectionCheck = connectionCheck;
    }

    /**
     * Validates the stored Deezer ARL when one is configured.
     *
     * @return {@code true} when the ARL was accepted, {@code false} when it was rejected or when
     *         Deezer isn't configured.
     */
    public boolean validateIfConfigured(DiggoSettings settings) {
        String arl = settings.getCredentials().getDeezerCookieArl();
        // With no ARL, the check never runs and the verification flag is left as it was.
        if (arl == null || arl.isBlank()) {
            return false;
        }
        try {
            connectionCheck.run();
            // The flag is set only after connectionCheck returns normally. Any RuntimeException
            // means the ARL was rejected.
            settings.setPluginVerified("deezer", true);
            log.debug("Deezer ARL validated at startup");
            return true;
        } catch (RuntimeException e) {
            settings.setPluginVerified("deezer", false);
            log.warn("Deezer ARL validation failed at startup, connection will retry on demand", e);
            return false;
        }
    }
}
