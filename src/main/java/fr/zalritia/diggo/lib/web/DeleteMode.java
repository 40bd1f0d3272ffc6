package fr.zalritia.diggo.lib.web;

import java.util.Locale;

/** How {@code deleteTracks} disposes of the files. */
enum DeleteMode {
    LIBRARY,
    /** Move to the trash. */
    TRASH;

    /** Maps the UI mode values ({@code library} / {@code trash}); blank/null → {@link #LIBRARY}. */
    static DeleteMode parse(String raw) {
        // Blank or null input maps to LIBRARY, but an unrecognised non-blank value is rejected.
        if (raw == null || raw.isBlank()) return LIBRARY;
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "library" -> LIBRARY;
            case "trash" -> TRASH;
            default -> throw new IllegalArgumentException("Unknown delete mode: " + raw);
        };
    }
}
