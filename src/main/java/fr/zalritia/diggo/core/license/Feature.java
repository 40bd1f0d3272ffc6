package fr.zalritia.diggo.core.license;

/** Paid features checked with {@link LicenseService#can}, each unlocked by a set of tiers. */
public enum Feature {
    /** Soirée bundle sharing and the exchange inbox: Festival and Friends. */
    EXCHANGE,
    /** Deezer downloads and versions: Friends only. */
    DEEZER_DOWNLOAD;

    /** True if {@code tier} unlocks this feature. */
    public boolean unlockedBy(LicenseTier tier) {
        // The switch names every constant, so a new feature does not compile until it says which
        // tier check unlocks it.
        return switch (this) {
            case EXCHANGE -> tier.festivalEntitlements();
            case DEEZER_DOWNLOAD -> tier.friendsEntitlements();
        };
    }
}
