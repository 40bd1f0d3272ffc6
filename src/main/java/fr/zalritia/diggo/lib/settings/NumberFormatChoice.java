package fr.zalritia.diggo.lib.settings;

import java.util.Locale;
import java.util.Optional;

/**
 * Number display format choices, named by their grouping and decimal separators. Each choice
 * formats through the {@link #locale()} whose conventions it stands for: {@link #COMMA_DOT} is
 * {@code 1,234.56}, {@link #DOT_COMMA} {@code 1.234,56}, {@link #SPACE_COMMA} {@code 1 234,56}
 * and {@link #APOSTROPHE_DOT} {@code 1’234.56}.
 */
public enum NumberFormatChoice {

    /**
     * Ids are lowercase so they match the lowercased input in fromId.
     */
    COMMA_DOT("comma-dot", Locale.US),
    DOT_COMMA("dot-comma", Locale.GERMANY),
    SPACE_COMMA("space-comma", Locale.FRANCE),
    APOSTROPHE_DOT("apostrophe-dot", Locale.forLanguageTag("de-CH"));

    private final String id;
    private final Locale locale;

    NumberFormatChoice(String id, Locale locale) {
        this.id = id;
        this.locale = locale;
    }

    public String id() { return id; }

    /** The locale whose number conventions this choice uses. */
    public Locale locale() { return locale; }

    /**
     * Lookup by id (trimmed, case-insensitive). Returns {@link Optional#empty()}
     * for null/blank/unknown ids.
     */
    public static Optional<NumberFormatChoice> fromId(String id) {
        if (id == null) return Optional.empty();
        String wanted = id.trim().toLowerCase(Locale.ROOT);
        for (NumberFormatChoice c : values()) {
            if (c.id.equals(wanted)) return Optional.of(c);
        }
        return Optional.empty();
    }
}
