package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.genre.GenreMappingOrigin;

import java.util.Locale;

/**
 * Which rows of the genre mapping list are rendered. The fallback view shows the unresolved
 * rows.
 */
public enum GenreMappingView {
    UNRESOLVED,
    USER,
    DEFAULT,
    ALL;

    /**
     * The fallback is exposed separately so callers share the same default as parse.
     */
    public static final GenreMappingView FALLBACK = UNRESOLVED;

    /** Unknown or blank values fall back to the unresolved view so a stale link still works. */
    public static GenreMappingView parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return FALLBACK;
        }
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            // "missing" and "yours" are accepted as aliases; queryValue always writes the
            // canonical name.
            case "unresolved", "missing" -> UNRESOLVED;
            case "user", "yours" -> USER;
            case "default" -> DEFAULT;
            case "all" -> ALL;
            default -> FALLBACK;
        };
    }

    public String queryValue() {
        return name().toLowerCase(Locale.ROOT);
    }

    public boolean matches(GenreMappingRow row) {
        if (row == null) {
            return false;
        }
        return switch (this) {
            case UNRESOLVED -> row.unresolved();
            // The USER and DEFAULT views both exclude unresolved rows, so each row falls into
            // exactly one of UNRESOLVED, USER and DEFAULT.
            case USER -> !row.unresolved() && row.origin() != GenreMappingOrigin.DEFAULT;
            case DEFAULT -> !row.unresolved() && row.origin() == GenreMappingOrigin.DEFAULT;
            case ALL -> true;
        };
    }
}
