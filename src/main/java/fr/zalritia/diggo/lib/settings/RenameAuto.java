package fr.zalritia.diggo.lib.settings;

import java.util.Locale;

/**
 * The {@code rename.auto} mode. Canonical values {@code ask} | {@code always} | {@code never};
 * unknown or empty values read as {@link #ASK}.
 */
public enum RenameAuto {
    ASK,
    ALWAYS,
    NEVER;

    /**
     * Parses the raw YAML value, tolerant: blank or unknown reads as {@link #ASK}.
     *
     * @param raw the {@code rename.auto} value
     * @return the mode, never {@code null}
     */
    public static RenameAuto parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return ASK;
        }

        // Matching ignores case and surrounding spaces, so " Always " parses as ALWAYS.
        String normalized = raw.trim().toUpperCase(Locale.ROOT);
        for (RenameAuto mode : values()) {
            if (mode.name().equals(normalized)) {
                return mode;
            }
        }

        return ASK;
    }

    /**
     * @return the canonical YAML value of this mode
     */
    public String yamlValue() {
        return name().toLowerCase(Locale.ROOT);
    }
}
