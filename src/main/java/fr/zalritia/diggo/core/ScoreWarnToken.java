package fr.zalritia.diggo.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Recovers the {@code score:warn} / {@code -score:warn} state from a parsed query,
 * whether it appears as a free-text token or as an extra-field filter.
 */
public final class ScoreWarnToken {

    public static final String FIELD = "score";
    private static final String VALUE = "warn";
    private static final String TOKEN = FIELD + ':' + VALUE;

    /** The token's state in a query. */
    public enum Mode { NONE, WARN, OK }

    /** A query remainder and the score:warn state recovered from its tokens. */
    public record Split(String rest, Mode mode) {}

    private ScoreWarnToken() {}

    /**
     * Removes score:warn/-score:warn tokens from a bare query remainder; the last one
     * found sets the mode.
     */
    public static Split split(final String remainder) {
        if (remainder == null || remainder.isBlank()) {
            return new Split("", Mode.NONE);
        }
        Mode mode = Mode.NONE;
        final List<String> rest = new ArrayList<>();
        // Splitting on runs of whitespace joins the remainder back with single spaces, e.g. "a
        // score:warn   b" becomes "a b" with mode WARN.
        for (final String token : remainder.trim().split("\\s+")) {
            final Mode tokenMode = modeOf(token);
            if (tokenMode == Mode.NONE) {
                rest.add(token);
            } else {
                mode = tokenMode;
            }
        }
        return new Split(String.join(" ", rest), mode);
    }

    /**
     * Every score:warn state present in a query: the free-text one first, then one per
     * matching extra-field filter.
     */
    public static List<Mode> modesOf(final QueryFacets facets) {
        final List<Mode> modes = new ArrayList<>();
        final Mode text = split(facets.remainder()).mode();
        if (text != Mode.NONE) {
            modes.add(text);
        }
        for (final QueryFacets.ExtraFilter extra : facets.extraFilters()) {
            final Mode chip = modeOf(extra);
            if (chip != Mode.NONE) {
                modes.add(chip);
            }
        }
        return modes;
    }

    /**
     * The query with the score:warn state removed, in whichever form carried it
     * (free-text token or extra-field filter).
     */
    public static QueryFacets withoutScore(final QueryFacets facets) {
        // Both forms are removed, so no score:warn state survives whether it was typed as text or
        // applied as a filter.
        return facets.withRemainder(split(facets.remainder()).rest())
                .withoutExtraField(FIELD);
    }

    private static Mode modeOf(final String token) {
        // Case-insensitive; a '-' prefix marks the negated form.
        final String lower = token.toLowerCase(Locale.ROOT);
        if (lower.equals(TOKEN)) {
            return Mode.WARN;
        }
        if (lower.equals('-' + TOKEN)) {
            return Mode.OK;
        }
        return Mode.NONE;
    }

    private static Mode modeOf(final QueryFacets.ExtraFilter extra) {
        // The field name is matched exactly while the value ignores case; an excluded filter means
        // the negated form, OK.
        if (FIELD.equals(extra.field()) && VALUE.equals(extra.value().toLowerCase(Locale.ROOT))) {
            return extra.excluded() ? Mode.OK : Mode.WARN;
        }
        return Mode.NONE;
    }

    /** The health intent of a query, taken from the first score:warn state found. */
    public enum PanelState { ANY, ISSUE, HEALTHY }

    /**
     * modesOf lists the free-text mode before filters, so a typed token outweighs a conflicting
     * filter.
     */
    public static PanelState panelStateOf(final QueryFacets facets) {
        for (final Mode mode : modesOf(facets)) {
            if (mode == Mode.WARN) {
                return PanelState.ISSUE;
            }
            if (mode == Mode.OK) {
                return PanelState.HEALTHY;
            }
        }
        return PanelState.ANY;
    }
}
