package fr.zalritia.diggo.provider.deezer;

/**
 * Where the Deezer connect wizard should resume, derived from the saved state.
 */
public record DeezerWizardState(boolean configured, boolean verified, boolean featuresConfirmed) {

    /**
     * The step the wizard opens on.
     *
     * @return 1 when no ARL is saved, 3 (the check) when the ARL is unverified, 4 (the feature
     * choice) when the features are not yet confirmed, and 0 when nothing is left to resume
     */
    public int startStep() {
        // Checks run in order, so a missing ARL always opens step 1 whatever the other flags say;
        // step 2 (the capture) is only reached from step 1.
        if (!configured) return 1;
        // Checked before the feature flag, so an unverified ARL goes back to the check even when
        // the features were confirmed.
        if (!verified) return 3;
        if (!featuresConfirmed) return 4;
        // 0 is not a step; it means the wizard is finished.
        return 0;
    }
}
