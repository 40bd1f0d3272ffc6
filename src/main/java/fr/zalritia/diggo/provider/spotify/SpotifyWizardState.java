package fr.zalritia.diggo.provider.spotify;

/**
 * Where the Spotify connect wizard should resume, derived from the saved state.
 */
public record SpotifyWizardState(boolean credentials, boolean verified, boolean oauth, boolean featuresConfirmed) {

    /**
     * The step the wizard opens on.
     *
     * @return 1 without a client id and secret, 3 (the credentials form) while they are
     * unverified, 5 (the feature choice) before the features are confirmed, 6 (the account
     * connection) without user tokens, and 0 when nothing is left to resume
     */
    public int startStep() {
        // Checks run in order; steps 2 (create the app) and 4 (the check itself) are only reached
        // from the step before them.
        if (!credentials) return 1;
        // Flags set out of order still resume at the earliest gap; e.g. verified with oauth true
        // but features unconfirmed gives 5.
        if (!verified) return 3;
        if (!featuresConfirmed) return 5;
        if (!oauth) return 6;
        return 0;
    }
}
