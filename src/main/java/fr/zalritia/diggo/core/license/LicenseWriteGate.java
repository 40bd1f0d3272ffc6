package fr.zalritia.diggo.core.license;

import fr.zalritia.diggo.lib.library.WriteGate;
import fr.zalritia.diggo.lib.library.WriteKind;

import java.util.Collection;

/**
 * The commercial decision to write, backed by the {@link LicenseService}. The data primitives live in
 * {@link WriteGate}; this is the core implementation.
 *
 * <p>The gate is consulted with {@link #permits} before writing, and title writes are charged with
 * {@link #written} afterwards, so only what was effectively written is counted.
 */
public final class LicenseWriteGate implements WriteGate {

    private final LicenseService licence;

    public LicenseWriteGate(LicenseService licence) {
        this.licence = licence;
    }

    @Override
    public boolean permits(WriteKind kind, Collection<String> trackIds) {
        return switch (kind) {
            case FREE -> true;
            case LIBRARY -> licence.status().syncUnlimited();
            // Allowed while unlimited or while any free allowance remains.
            case HYGIENE -> licence.status().syncUnlimited() || licence.status().freeSyncRemaining() > 0;
            // A title batch passes only when nothing is denied, so a partial plan refuses the
            // whole batch instead of writing part of it.
            case TITLE -> licence.syncPlan(trackIds).denied().isEmpty();
        };
    }

    @Override
    public void written(WriteKind kind, Collection<String> trackIds) {
        // Only title writes are charged; free, library and hygiene writes never touch the counter.
        if (kind == WriteKind.TITLE) {
            licence.recordSynced(trackIds);
        }
    }
}
