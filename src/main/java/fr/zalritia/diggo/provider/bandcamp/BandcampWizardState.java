package fr.zalritia.diggo.provider.bandcamp;

/**
 * Where the Bandcamp connect wizard should start, derived from the saved state.
 */
public record BandcampWizardState(boolean hasCookie, boolean verified, boolean featuresConfirmed) {

    /**
     * The step the wizard opens on.
     *
     * @return 1 when no cookie is saved, 3 when the cookie is unverified, 4 when verified but the
     * features are not yet confirmed, 5 otherwise
     */
    public int startStep() {
        // Checks run in order, so a missing cookie always opens step 1 whatever the other flags
        // say; step 2 is never returned here.
        if (!hasCookie) return 1;
        if (!verified) return 3;
        if (!featuresConfirmed) return 4;
        return 5;
    }
}
