package fr.zalritia.diggo.core.mir;

import fr.zalritia.diggo.lib.genre.MirGenreChip;

import java.util.Locale;

/**
 * Which genre-suggestion chips to tick by default in the modal. The choice is a
 * <em>cumulative confidence tier</em>: selecting {@link #LIKELY} also selects
 * every {@linkplain MirGenreChip.Confidence#HIGH HIGH} chip, because if the
 * analyser is {@linkplain MirGenreChip.Confidence#MEDIUM MEDIUM}-sure about
 * something it is, all the more, HIGH-sure. The same applies downward.
 *
 * <p>Order is meaningful: a higher ordinal selects a superset of a lower one.
 * {@link #NONE} is the special rank-0 level (tick nothing).
 */
public enum GenrePreselect {
    /** Tick nothing; the user opts in. */
    NONE,
    /** HIGH. the surest suggestions only. Default. */
    SURE,
    /** HIGH + MEDIUM. likely suggestions. */
    LIKELY,
    /** HIGH + MEDIUM + LOW. */
    POSSIBLE,
    /** All chips, including the very-low ones. */
    UNCERTAIN;

    /**
     * The CSS modifier of the <em>deepest</em> tier this level includes
     * ({@code -high} / {@code -medium} / {@code -low} / {@code -very-low}), or
     * {@code null} for {@link #NONE}. The deepest tier is the weakest suggestion
     * currently pre-selected.
     */
    public String cssModifier() {
        // NONE has no deepest tier, so callers must handle a null modifier; the other levels map
        // one-to-one onto the weakest confidence they include.
        return switch (this) {
            case NONE -> null;
            case SURE -> MirGenreChip.Confidence.HIGH.cssModifier();
            case LIKELY -> MirGenreChip.Confidence.MEDIUM.cssModifier();
            case POSSIBLE -> MirGenreChip.Confidence.LOW.cssModifier();
            case UNCERTAIN -> MirGenreChip.Confidence.VERY_LOW.cssModifier();
        };
    }

    /** i18n key for this level's tooltip fragment (e.g. {@code genre_suggestions.preselect.sure}). */
    public String messageKey() {
        // Locale.ROOT keeps the key stable under locales with special casing rules, so "UNCERTAIN"
        // always yields "genre_suggestions.preselect.uncertain".
        return "genre_suggestions.preselect." + name().toLowerCase(java.util.Locale.ROOT);
    }

    /** This level's rank (0 for NONE … 4 for UNCERTAIN); higher = more permissive. */
    public int rank() {
        // Rank is the declaration order, so reordering or inserting constants changes both the
        // tiers and which confidences includes() accepts.
        return ordinal();
    }

    /**
     * Whether this level pre-selects a chip with the given confidence. Cumulative
     * rule: a chip is selected iff its overall confidence falls within this
     * level's tier/rank. SURE→HIGH, LIKELY→HIGH+MEDIUM, POSSIBLE→HIGH+MEDIUM+LOW,
     * UNCERTAIN→all.
     */
    public boolean includes(MirGenreChip.Confidence best) {
        // rankOf starts at 1, so NONE (rank 0) would already exclude everything; the explicit
        // check keeps that true even if confidence ranks change. Example: LIKELY (rank 2) includes
        // MEDIUM (rank 2) but not LOW (rank 3).
        return this != NONE && rankOf(best) <= rank();
    }

    /** Numeric rank of a confidence; lower = surer (HIGH=1 … VERY_LOW=4). */
    public static int rankOf(MirGenreChip.Confidence c) {
        // Relies on Confidence being declared HIGH, MEDIUM, LOW, VERY_LOW; the +1 offset lines
        // HIGH up with SURE at rank 1.
        return c.ordinal() + 1;
    }

    /**
     * Parses a persisted preference value, falling back to {@link #SURE} for
     * {@code null}, blank, or unknown values so a hand-edited settings file can
     * never crash the empty state.
     */
    public static GenrePreselect parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return SURE;
        }
        // Matching is case-insensitive and ignores surrounding whitespace, so " likely " parses as
        // LIKELY.
        String key = raw.strip().toUpperCase(java.util.Locale.ROOT);
        for (GenrePreselect level : values()) {
            if (level.name().equals(key)) {
                return level;
            }
        }
        // Unknown names fall back to the default instead of throwing, as valueOf would.
        return SURE;
    }
}
