package fr.zalritia.diggo.lib.stats;

import java.util.Locale;

/** Shared Camelot palette (automix colour wheel). */
public final class CamelotColors {

    private static final String[] HEX_A = {
        "#c62828", "#ef6c00", "#f9a825", "#7cb342", "#2e7d32", "#1b5e20",
        "#00838f", "#0277bd", "#1565c0", "#6a1b9a", "#8e24aa", "#c2185b",
    };

    private static final String[] HEX_B = {
        "#e57373", "#ff9800", "#fdd835", "#9ccc65", "#66bb6a", "#43a047",
        "#26a69a", "#29b6f6", "#5c6bc0", "#9575cd", "#ba68c8", "#f06292",
    };

    public static final String UNKNOWN_HEX = "#4a5568";

    private CamelotColors() {}

    /** CSS class suffix for a key, e.g. {@code camelot-1a}. Null when not Camelot. */
    public static String cssClass(String keyName) {
        // Lower-casing makes "11B" become "camelot-11b", which matches the class names used on
        // wheel slots.
        var code = CamelotWheel.extractCode(keyName);
        return code == null ? null : "camelot-" + code.toLowerCase(Locale.ROOT);
    }

    /** Full badge class list: {@code camelot-badge camelot-1a} or unknown. */
    public static String badgeClasses(String keyName) {
        // Blank or null names produce no badge at all, while non-Camelot names still get the
        // "camelot-unknown" badge.
        if (keyName == null || keyName.isBlank()) {
            return null;
        }
        var slot = cssClass(keyName);
        return slot == null
                ? "camelot-badge camelot-unknown"
                : "camelot-badge " + slot;
    }

    /** Label shown on a badge: Camelot code when known, raw name otherwise. */
    public static String badgeLabel(String keyName) {
        if (keyName == null || keyName.isBlank()) {
            return null;
        }
        var code = CamelotWheel.extractCode(keyName);
        // Non-Camelot names are shown trimmed, so stray whitespace from tags never reaches the
        // badge.
        return code != null ? code : keyName.trim();
    }

    public static String hex(String keyName) {
        var code = CamelotWheel.extractCode(keyName);
        if (code == null) {
            return UNKNOWN_HEX;
        }
        // extractCode only returns codes 1A–12B, so the number parses to 1–12 and indexes the
        // 12-entry palettes directly; "7B" gives HEX_B[6].
        var n = Integer.parseInt(code.substring(0, code.length() - 1));
        return code.charAt(code.length() - 1) == 'A' ? HEX_A[n - 1] : HEX_B[n - 1];
    }
}
