package fr.zalritia.diggo.lib.genre;

/**
 * Per-model inclusion policy for the MIR quick-pick genre chips.
 *
 * <p>The top proposal is kept when its probability reaches {@code topFloor}; every other proposal
 * is kept when {@code probability >= threshold && probability >= relativeToTop * top}. At most
 * {@code max} chips are rendered.
 *
 * @param threshold     absolute probability floor on the {@code 0–1} scale
 * @param relativeToTop minimum fraction of the top probability a proposal needs to survive;
 *                      {@code 0} disables dominance pruning
 * @param topFloor      minimum top probability needed to render any chips
 * @param max           hard cap on rendered chips; must be {@code >= 1}
 */
public record MirChipPolicy(double threshold, double relativeToTop, double topFloor, int max) {

    /** The legacy chip rule: absolute {@code 0.40} floor, no dominance, cap 5. */
    public static final MirChipPolicy LEGACY = new MirChipPolicy(0.40, 0.0, 0.40, 5);

    /** The EffNet chip rule: {@code 0.15} floor with half-top dominance, {@code 0.1} top floor, cap 3. */
    public static final MirChipPolicy EFFNET = new MirChipPolicy(0.15, 0.5, 0.1, 3);

    public MirChipPolicy {
        requireUnitInterval(threshold, "threshold");
        requireUnitInterval(relativeToTop, "relativeToTop");
        requireUnitInterval(topFloor, "topFloor");
        if (max < 1) {
            throw new IllegalArgumentException("max must be at least 1: " + max);
        }
    }

    private static void requireUnitInterval(double value, String name) {
        // Written in negated form so that NaN, which fails every comparison, is rejected too.
        if (!(value >= 0.0 && value <= 1.0)) {
            throw new IllegalArgumentException(name + " must be within [0,1]: " + value);
        }
    }

    /**
     * The policy for a MIR model id: {@code discogs-effnet} gets {@link #EFFNET}, every other model
     * keeps the {@link #LEGACY} rule.
     */
    public static MirChipPolicy forModel(String model) {
        // Exact, case-sensitive match. Null or any other id gets LEGACY.
        return "discogs-effnet".equals(model) ? EFFNET : LEGACY;
    }
}
