package fr.zalritia.diggo.core.license;

import java.time.Instant;

/** Snapshot of the current licensing state, for the UI. */
public record LicenseStatus(
        LicenseTier tier,
        String email,
        String djName,
        Instant expiresAt,
        LicenseNotice notice,
        int freeSyncUsed,
        // This machine's configured free allowance.
        int freeSyncLimit,
        boolean welcomeCompleted,
        boolean keyOnFile) {

    public boolean syncUnlimited() {
        return tier.syncUnlimited();
    }

    /** How many free updates this machine still shows, never below zero. */
    public int freeSyncRemaining() {
        // Clamped so the UI never shows a negative count, e.g. limit 10 and used 12 gives 0, not
        // -2.
        return Math.max(0, freeSyncLimit - freeSyncUsed);
    }

    /** A Bedroom status with no identity and no notice, carrying the configured free allowance. */
    public static LicenseStatus bedroomAnonymous() {
        // The limit comes from the configured allowance; the used count starts at 0 and both flags
        // start false.
        return new LicenseStatus(LicenseTier.BEDROOM, null, null, null, LicenseNotice.NONE, 0,
                DefaultLicenseService.configuredAllowance(), false, false);
    }
}
