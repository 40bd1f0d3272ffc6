package fr.zalritia.diggo.core.license;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The app's window on licensing.
 *
 * <p>Publishing tracks ({@link #syncPlan}) is gated by the current tier: the Bedroom tier gets a free
 * allowance, and paid features are checked with {@link #can}.
 */
public interface LicenseService {

    /** Current effective status. */
    LicenseStatus status();

    /** True if {@code feature} is on for the current effective tier. */
    boolean can(Feature feature);

    /**
     * Splits {@code trackIds} into what the current tier may still write ({@code allowed}) and what it
     * may not ({@code denied}).
     */
    SyncPlan syncPlan(Collection<String> trackIds);

    /** Whether a single track could still be written now. */
    default boolean canSync(String trackId) {
        // Plans a one-element batch, so the track is writable exactly when the plan puts it in
        // allowed; a plan that denies it yields false.
        return !syncPlan(List.of(trackId)).allowed().isEmpty();
    }

    /** Records written title ids so the counter won't charge them again. */
    void recordSynced(Collection<String> trackIds);

    /** The tracks that are covered by the persistent Bedroom ledger now. */
    Set<String> freeSyncedTrackIds();

    /** Declares that the user continues at the free Bedroom tier. */
    void continueBedroom();

    /** Activates a license key, or throws {@link LicenseException}. */
    void activate(String licenseKey);

    /** Forgets the current activation. */
    void deactivate();

    /** Forces an online re-validation now, regardless of the cached age. */
    void refresh();

    /** Revalidates online only if the cached validation is due. */
    void refreshIfDue();
}
