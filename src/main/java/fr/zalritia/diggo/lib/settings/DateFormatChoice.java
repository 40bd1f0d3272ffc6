package fr.zalritia.diggo.lib.settings;

import java.util.Locale;
import java.util.Optional;

/**
 * Date display format choices. {@link #ISO} is {@code yyyy-MM-dd} (ISO 8601).
 *
 * <p>The {@link #id()} identifies the choice; the
 * {@link #pattern()} is the {@link java.time.format.DateTimeFormatter} pattern.
 */
public enum DateFormatChoice {

    /**
     * Ids are lowercase so they match the lowercased input in fromId.
     */
    ISO("iso", "yyyy-MM-dd"),
    DMY("dmy", "dd/MM/yyyy"),
    MDY("mdy", "MM/dd/yyyy");

    private final String id;
    private final String pattern;

    DateFormatChoice(String id, String pattern) {
        this.id = id;
        this.pattern = pattern;
    }

    public String id() { return id; }

    public String pattern() { return pattern; }

    /**
     * Lookup by id (trimmed, case-insensitive). Returns {@link Optional#empty()}
     * for null/blank/unknown ids.
     */
    public static Optional<DateFormatChoice> fromId(String id) {
        if (id == null) return Optional.empty();
        // Locale.ROOT keeps lowercasing independent of the system locale; a blank id trims to ""
        // and matches nothing.
        String wanted = id.trim().toLowerCase(Locale.ROOT);
        for (DateFormatChoice c : values()) {
            if (c.id.equals(wanted)) return Optional.of(c);
        }
        return Optional.empty();
    }
}
