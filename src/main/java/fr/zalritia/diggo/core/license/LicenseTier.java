package fr.zalritia.diggo.core.license;

/** Licensing tiers surfaced to the user. */
public enum LicenseTier {
    BEDROOM,
    CLUB,
    FESTIVAL,
    FRIENDS;

    /** True if publishing is unlimited, i.e. any tier but Bedroom. */
    public boolean syncUnlimited() {
        // Any tier added later counts as unlimited unless it is excluded here.
        return this != BEDROOM;
    }

    /** True if the festival benefits are unlocked (Festival and Friends). */
    public boolean festivalEntitlements() {
        return this == FESTIVAL || this == FRIENDS;
    }

    /** True if the friends-pack supplementary benefits are unlocked. */
    public boolean friendsEntitlements() {
        return this == FRIENDS;
    }
}
