/*
 * Maps musical key tags onto the 24 Camelot codes and back to traditional key names. extractCode
 * is the single parser, and isCamelot, label and the WHEEL_ORDER comparator all rely on it;
 * WHEEL_ORDER ranks a parsed code by its index in KEYS. TRADITIONAL_TO_CAMELOT is built once at
 * class load from TRADITIONAL plus TRADITIONAL_ALIASES. The static blocks come after those fields
 * in the source, so both maps are already set when the blocks run.
 */
package fr.zalritia.diggo.lib.stats;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Camelot wheel: 24 musical keys (1A–12B) and traditional notation mapping (DJ 1–12). */
public final class CamelotWheel {

    /** Camelot keys DJ1–DJ12, minor (A) / major (B). */
    public static final List<String> KEYS =
            List.of(
                    "1A", "1B", "2A", "2B", "3A", "3B", "4A", "4B", "5A", "5B", "6A", "6B",
                    "7A", "7B", "8A", "8B", "9A", "9B", "10A", "10B", "11A", "11B", "12A", "12B");

    /** Traditional key notation for each Camelot code (filter options). */
    public static final Map<String, String> TRADITIONAL =
            Map.ofEntries(
                    Map.entry("1A", "Abm"),
                    Map.entry("1B", "B"),
                    Map.entry("2A", "Ebm"),
                    Map.entry("2B", "Gb"),
                    Map.entry("3A", "Bbm"),
                    Map.entry("3B", "Db"),
                    Map.entry("4A", "Fm"),
                    Map.entry("4B", "Ab"),
                    Map.entry("5A", "Cm"),
                    Map.entry("5B", "Eb"),
                    Map.entry("6A", "Gm"),
                    Map.entry("6B", "Bb"),
                    Map.entry("7A", "Dm"),
                    Map.entry("7B", "F"),
                    Map.entry("8A", "Am"),
                    Map.entry("8B", "C"),
                    Map.entry("9A", "Em"),
                    Map.entry("9B", "G"),
                    Map.entry("10A", "Bm"),
                    Map.entry("10B", "D"),
                    Map.entry("11A", "F#m"),
                    Map.entry("11B", "A"),
                    Map.entry("12A", "C#m"),
                    Map.entry("12B", "E"));

    /** Extra sharp spellings that map to the same Camelot slot. */
    public static final Map<String, String> TRADITIONAL_ALIASES =
            Map.ofEntries(
                    Map.entry("g#m", "1A"),
                    Map.entry("d#m", "2A"),
                    Map.entry("a#m", "3A"),
                    Map.entry("f#", "2B"),
                    Map.entry("c#", "3B"),
                    Map.entry("g#", "4B"),
                    Map.entry("d#", "5B"),
                    Map.entry("a#", "6B"));

    /** Traditional notation (lower-cased) → Camelot code for filter expansion. */
    public static final Map<String, String> TRADITIONAL_TO_CAMELOT;

    /** Sort keys by position on the wheel (DJ1A → DJ12B); unknown keys last, alphabetically. */
    public static final Comparator<String> WHEEL_ORDER;

    static {
        var m = new HashMap<String, String>();
        TRADITIONAL.forEach((camelot, trad) -> m.put(trad.toLowerCase(Locale.ROOT), camelot));
        // Inverts TRADITIONAL using lower-cased names as keys, e.g. "Abm" becomes "abm" → "1A",
        // then adds the sharp aliases. No alias key matches an inverted name, so putAll only adds
        // entries.
        m.putAll(TRADITIONAL_ALIASES);
        TRADITIONAL_TO_CAMELOT = Collections.unmodifiableMap(m);
    }

    static {
        // Codes that parse sort by wheel index (1A=0, 1B=1, … 12B=23), so "8A" comes before "10B".
        // Keys that don't parse come after all known ones and are compared with natural String
        // order. A null key counts as unparsed and sorts after any non-null unparsed key.
        WHEEL_ORDER = (a, b) -> {
            var ca = extractCode(a);
            var cb = extractCode(b);
            var ia = ca != null ? KEYS.indexOf(ca) : -1;
            var ib = cb != null ? KEYS.indexOf(cb) : -1;
            if (ia == -1 && ib == -1) {
                if (a == null) {
                    return b == null ? 0 : 1;
                }
                if (b == null) {
                    return -1;
                }
                return a.compareTo(b);
            }
            if (ia == -1) {
                return 1;
            }
            if (ib == -1) {
                return -1;
            }
            return Integer.compare(ia, ib);
        };
    }

    private CamelotWheel() {}

    /** Extracts Camelot code from raw tag strings ("11B", "11B(G)", "11B - B"). */
    public static String extractCode(String keyName) {
        // Null or blank input gives null, so callers can pass raw tag values without checking them
        // first.
        if (keyName == null || keyName.isBlank()) {
            return null;
        }
        var trimmed = keyName.trim();
        for (var k : List.of(
                "10A", "10B", "11A", "11B", "12A", "12B",
                "1A", "1B", "2A", "2B", "3A", "3B", "4A", "4B", "5A", "5B", "6A", "6B",
                "7A", "7B", "8A", "8B", "9A", "9B")) {
            // Matching is case-sensitive. The code must stand alone or be followed directly by a
            // space, "(" or "-": "11B(G)" and "11B - B" give "11B", while "11b", "11B/x" or "Abm"
            // give null. Surrounding whitespace is ignored because of the trim.
            if (trimmed.equals(k)
                    || trimmed.startsWith(k + " ")
                    || trimmed.startsWith(k + "(")
                    || trimmed.startsWith(k + "-")) {
                return k;
            }
        }
        return null;
    }

    /** Whether the tag already uses Camelot notation. */
    public static boolean isCamelot(String keyName) {
        return extractCode(keyName) != null;
    }

    /** Label shown in panels: "1A (Abm)" or the raw Camelot code. */
    public static String label(String keyName) {
        // Input that doesn't parse comes back unchanged, so null stays null and "Abm" stays "Abm".
        // A known code gets its traditional name, e.g. "8A (x)" → "8A (Am)".
        var code = extractCode(keyName);
        if (code == null) {
            return keyName;
        }
        var trad = TRADITIONAL.get(code);
        return trad != null ? code + " (" + trad + ")" : code;
    }
}
