package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.download.ResolveStep;

/**
 * Shared holder of the currently running resolve task's status —
 * <strong>one active resolve at a time</strong>.
 *
 * <p>Exactly one {@link #message()} is kept at a time: only the <em>current</em> step is
 * shown. The {@link #percent()} is a rough percentage: first the items are counted
 * ({@code album}/{@code track} steps), then the metadata step fills the rest of a 0–100 bar.
 * It is only set once a determinate step has run — {@code null} means an indeterminate bar.
 * Readers gate on {@link #isRunning()} so a stale status is not shown after {@link #finish()}.
 *
 * <p>The {@link ResolveStep} is turned into a text through {@link Messages} when reported.
 */
public final class DownloadResolveProgress {

    /**
     * A process-wide singleton; its volatile fields let one thread write and others read without
     * locking.
     */
    private static final DownloadResolveProgress INSTANCE = new DownloadResolveProgress();

    private volatile boolean running;
    private volatile String message;
    private volatile Integer percent;
    /** {@code true} once an item step (album/track) has set the bar (to see if metadata is a finalisation). */
    private volatile boolean sawItems;

    /** Share of the bar granted to the item count; the metadata step fills the 10% that remain. */
    private static final int ITEMS_SHARE = 90;

    private DownloadResolveProgress() {
    }

    public static DownloadResolveProgress get() {
        return INSTANCE;
    }

    /** Marks a resolve operation as open. */
    public void begin() {
        // percent is reset to null so a new resolve starts with an indeterminate bar.
        message = Messages.t("download.resolve.opening");
        percent = null;
        sawItems = false;
        running = true;
    }

    /** Updates the status from the latest step; ignored when null or when no resolve is open. */
    public void report(ResolveStep step) {
        // Steps reported after finish are dropped, so a late callback cannot bring back a stale
        // status.
        if (step != null && running) {
            message = message(step);
            updatePercent(step);
        }
    }

    /** Closes the operation ({@link #isRunning()} false). */
    public void finish() {
        running = false;
    }

    /** Resets the status. */
    public void clear() {
        running = false;
        message = null;
        percent = null;
        sawItems = false;
    }

    /**
     * The 0-100 percentage, or {@code null} to keep an <strong>indeterminate</strong> bar (no
     * determinate step has run yet).
     */
    public Integer percent() {
        return percent;
    }

    /**
     * Deterministic formula per step so the bar does not zigzag between two callbacks of
     * the same step: {@code index/total} populates the bar proportionally. Items occupy the
     * first {@link #ITEMS_SHARE} %, the metadata step the rest.
     */
    private void updatePercent(ResolveStep step) {
        // A total of zero or less gives no ratio; the percentage from earlier steps is kept.
        if (step.total() <= 0) return; // no determinate step → indeterminate bar kept
        // The ratio is capped at 1 so an index past the total cannot go beyond the share of its
        // step.
        double done = Math.min(1.0, (double) step.index() / (double) step.total());
        switch (step.key() == null ? "" : step.key()) {
            case "album", "track" -> {
                sawItems = true;
                // For example, item 45 of 100 gives round(90 × 0.45) = 41.
                percent = (int) Math.round(ITEMS_SHARE * done);
            }
            // After items, metadata 1 of 2 gives 90 + round(10 × 0.5) = 95; with no items before
            // it, it gives 50.
            case "metadata" -> percent = sawItems
                    ? ITEMS_SHARE + (int) Math.round((100 - ITEMS_SHARE) * done)
                    : (int) Math.round(100 * done); // no item steps before it → whole bar
            default -> {
                // other steps leave the bar as is
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    public String message() {
        return message;
    }

    /** The i18n status text for a step; unknown steps use the generic opening text. */
    static String message(ResolveStep step) {
        // Only the listed step keys map to their own resource key; a null or unknown key uses the
        // opening text.
        final String resourceKey = switch (step.key() == null ? "" : step.key()) {
            case "profile", "collection_page", "album", "track", "metadata" ->
                    "download.resolve." + step.key();
            default -> "download.resolve.opening"; // unknown step → generic
        };
        // The detail, index and total are passed as format arguments; a null detail becomes an
        // empty string.
        return Messages.t(resourceKey, step.detail() == null ? "" : step.detail(), step.index(), step.total());
    }
}
