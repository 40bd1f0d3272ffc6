package fr.zalritia.diggo.lib.settings;

/**
 * The alternatives download cache.
 */
public class AlternativesCacheSettings {

    /**
     * Default cap in percent; it already lies inside the 1..50 range that effectivePercent
     * enforces.
     */
    public static final int DEFAULT_PERCENT = 1;

    /** Maximum free disk space the cache may use, in percent. */
    private int maxPercentOfFreeDisk = DEFAULT_PERCENT;

    public int getMaxPercentOfFreeDisk() {
        return maxPercentOfFreeDisk;
    }

    public void setMaxPercentOfFreeDisk(int maxPercentOfFreeDisk) {
        this.maxPercentOfFreeDisk = maxPercentOfFreeDisk;
    }

    /** The percentage actually used, clamped to 1..50. */
    public int effectivePercent() {
        // Clamps both ways: 0 or a negative value gives 1, and 80 gives 50.
        return Math.max(1, Math.min(50, maxPercentOfFreeDisk));
    }
}
