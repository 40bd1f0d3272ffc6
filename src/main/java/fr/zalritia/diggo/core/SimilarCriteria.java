/*
 * Holds the user's similar-track rules and turns them into either a track filter or a display
 * query. Criteria come from form parameters (fromParams checks the enable checkboxes, then
 * fromChoices parses the mode tokens through the parse helpers) or from defaults. toPredicate
 * joins the enabled matchers with AND and always excludes the source track itself. toDisplayQuery
 * renders the BPM, key and genre rules in the same terms, both using CamelotProximity code lists
 * for keys.
 */
package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.stats.CamelotWheel;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * User-selectable matching rules for the "similar tracks" finder. Each criterion toggles
 * independently; BPM tolerance and year span widen the corresponding match when non-zero.
 */
public record SimilarCriteria(
        boolean bpmEnabled,
        int bpmTolerance,
        boolean keyEnabled,
        KeyMode keyMode,
        boolean genreEnabled,
        GenreMode genreMode,
        boolean yearEnabled,
        YearMode yearMode
) {

    /**
     * Upper clamp for a parsed BPM tolerance: "25" becomes 16.
     */
    public static final int MAX_BPM_TOLERANCE = 16;
    public static final int DEFAULT_BPM_TOLERANCE = 6;
    /**
     * Form token that switches BPM matching off instead of giving a percentage.
     */
    public static final String BPM_WIDE = "wide";

    public enum KeyMode {
        /** Same Camelot position only. */
        EXACT,
        /** Camelot positions that mix well with the source. */
        MIX_FRIENDLY
    }

    public enum GenreMode {
        /**
         * Case-insensitive equality of genre names when matching.
         */
        EXACT,
        /** Track genre contains the source genre (case-insensitive). */
        CONTAINS,
        /** Track genre contains at least one whitespace-separated token of the source genre. */
        MULTI_TOKEN,
        /**
         * matchesGenre accepts every track in this mode, and fromChoices also clears genreEnabled
         * for it.
         */
        OFF
    }

    public sealed interface YearMode permits YearMode.Off, YearMode.Range, YearMode.Decade {

        record Off() implements YearMode {
        }

        /** Release years within ±{@code delta} years of the source. */
        record Range(int delta) implements YearMode {
        }

        /** Same release decade as the source. */
        record Decade() implements YearMode {
        }
    }

    /**
     * Parses similar-search criteria from form choices.
     *
     * @param bpm    BPM tolerance in percent, or {@link #BPM_WIDE}
     * @param key    {@code exact}, {@code mix} or {@code mix_friendly}
     * @param genre  {@code exact}, {@code partial}/{@code contains}, {@code multi}/{@code multi_token}, or {@code off}
     * @param year   year-range delta (0 to 5), {@code decade}, or {@code off}
     */
    public static SimilarCriteria fromChoices(String bpm, String key, String genre, String year) {
        // Null is treated as empty, and an empty token fails the integer parse, so tolerance falls
        // back to 6 while BPM stays enabled.
        String bpmToken = bpm == null ? "" : bpm.trim();
        // "wide" also fails the parse, so a disabled BPM rule still stores the default tolerance
        // of 6.
        boolean bpmOn = !BPM_WIDE.equalsIgnoreCase(bpmToken);
        int tolerance = parseIntClamped(bpmToken, 0, MAX_BPM_TOLERANCE, DEFAULT_BPM_TOLERANCE);
        // Any other token, including null, gives EXACT, since equalsIgnoreCase(null) is false.
        KeyMode keyMode = "mix".equalsIgnoreCase(key) || "mix_friendly".equalsIgnoreCase(key)
                ? KeyMode.MIX_FRIENDLY : KeyMode.EXACT;
        // Lower-cased with the ROOT locale so the switch matches "Off" or "PARTIAL" regardless of
        // the default locale.
        String genreToken = genre == null ? "" : genre.toLowerCase(java.util.Locale.ROOT);
        GenreMode genreMode = switch (genreToken) {
            case "partial", "contains" -> GenreMode.CONTAINS;
            case "multi", "multi_token" -> GenreMode.MULTI_TOKEN;
            case "off" -> GenreMode.OFF;
            default -> GenreMode.EXACT;
        };
        // Key and year are always enabled here; fromParams replaces those flags with checkbox
        // presence.
        return new SimilarCriteria(
                bpmOn,
                tolerance,
                true,
                keyMode,
                !"off".equals(genreToken),
                genreMode,
                true,
                parseYearMode(year == null ? "" : year.trim())
        );
    }

    public static SimilarCriteria fromParams(Map<String, String> params) {
        // Without the "submitted" marker the form was not sent, so unchecked boxes must not be
        // read as disabled.
        if (!params.containsKey("submitted")) {
            return defaults();
        }
        // The sim-prefixed names win; the plain names are only a fallback when the prefixed value
        // is missing or blank.
        SimilarCriteria choices = fromChoices(
                firstParam(params, "simBpm", "bpm"),
                firstParam(params, "simKey", "key"),
                firstParam(params, "simGenre", "genre"),
                firstParam(params, "simYear", "year"));
        // Each flag needs its checkbox key; BPM and genre are also off when the choice itself was
        // "wide" or "off".
        return new SimilarCriteria(
                params.containsKey("bpmOn") && choices.bpmEnabled(),
                choices.bpmTolerance(),
                params.containsKey("keyOn"),
                choices.keyMode(),
                params.containsKey("genreOn") && choices.genreEnabled(),
                choices.genreMode(),
                params.containsKey("yearOn"),
                choices.yearMode()
        );
    }

    public static SimilarCriteria defaults() {
        return new SimilarCriteria(
                true,
                DEFAULT_BPM_TOLERANCE,
                true,
                KeyMode.EXACT,
                true,
                GenreMode.EXACT,
                true,
                new YearMode.Range(1)
        );
    }

    public Predicate<Track> toPredicate(Track source) {
        // Disabled criteria short-circuit to true, so with every flag off every other track
        // matches.
        return track -> !track.id().equals(source.id())
                && (!bpmEnabled || matchesBpm(track, source))
                && (!keyEnabled || matchesKey(track, source))
                && (!genreEnabled || matchesGenre(track, source))
                && (!yearEnabled || matchesYear(track, source));
    }

    /**
     * Query string describing the active criteria against the source track's BPM, key, and
     * genre. The year criterion is not included.
     *
     * @return the query string, empty if no displayable criterion is active
     */
    public String toDisplayQuery(Track source) {
        StringBuilder sb = new StringBuilder();
        if (bpmEnabled && source.bpm() > 0) {
            if (bpmTolerance == 0) {
                // The cast truncates, so a source at 128.7 BPM is shown as bpm:128.
                sb.append("bpm:").append((int) source.bpm());
            } else {
                // For 120 BPM at 6%: lo = round(112.8) = 113, hi = round(127.2) = 127, giving
                // "bpm:[113 TO 127]".
                int lo = (int) Math.round(source.bpm() * (1 - bpmTolerance / 100.0));
                int hi = (int) Math.round(source.bpm() * (1 + bpmTolerance / 100.0));
                sb.append("bpm:[").append(lo).append(" TO ").append(hi).append("]");
            }
        }
        if (keyEnabled && source.key() != null) {
            List<String> codes = keyMode == KeyMode.EXACT
                    ? CamelotProximity.exact(source.key())
                    : CamelotProximity.mixFriendly(source.key());
            if (!codes.isEmpty()) {
                // A space is added only between parts, so the string never starts with a
                // separator.
                if (!sb.isEmpty()) sb.append(' ');
                sb.append("key:").append(String.join(",", codes));
            }
        }
        if (genreEnabled && genreMode != GenreMode.OFF && source.genre() != null) {
            if (!sb.isEmpty()) sb.append(' ');
            String name = source.genre().name();
            // "deep house" renders as deep house, *deep house* or deep,house; the OFF branch only
            // keeps the switch exhaustive since the guard excludes it.
            sb.append("genre:").append(switch (genreMode) {
                case EXACT -> name;
                case CONTAINS -> "*" + name + "*";
                case MULTI_TOKEN -> String.join(",", name.trim().split("\\s+"));
                case OFF -> "";
            });
        }
        return sb.toString().trim();
    }

    boolean matchesBpm(Track candidate, Track source) {
        // A source with unknown BPM (zero or negative) accepts every candidate.
        if (source.bpm() <= 0) {
            return true;
        }
        if (bpmTolerance == 0) {
            return Double.compare(candidate.bpm(), source.bpm()) == 0;
        }
        // Relative difference against the source: at 120 BPM and 6%, 127 gives 5.83 and matches,
        // 128 gives 6.67 and does not.
        return Math.abs(candidate.bpm() - source.bpm()) / source.bpm() * 100 <= bpmTolerance;
    }

    boolean matchesKey(Track candidate, Track source) {
        if (source.key() == null) {
            return true;
        }
        List<String> allowed = keyMode == KeyMode.EXACT
                ? CamelotProximity.exact(source.key())
                : CamelotProximity.mixFriendly(source.key());
        // A source key that yields no Camelot codes rejects every candidate, unlike a missing
        // source key, which accepts all.
        if (allowed.isEmpty()) {
            return false;
        }
        if (candidate.key() == null) {
            return false;
        }
        // The candidate key name is reduced to a Camelot code; if none can be extracted the
        // candidate is rejected.
        String candidateCode = CamelotWheel.extractCode(candidate.key().name());
        return candidateCode != null && allowed.contains(candidateCode);
    }

    private boolean matchesGenre(Track candidate, Track source) {
        // Missing source genre accepts everything; a missing candidate genre is rejected
        // otherwise.
        if (source.genre() == null) {
            return true;
        }
        if (candidate.genre() == null) {
            return false;
        }
        String a = candidate.genre().name().toLowerCase(java.util.Locale.ROOT);
        String b = source.genre().name().toLowerCase(java.util.Locale.ROOT);
        return switch (genreMode) {
            case EXACT -> a.equals(b);
            case CONTAINS -> a.contains(b);
            // Any source token found as a substring counts: source "deep house" matches candidate
            // "tech house" through "house".
            case MULTI_TOKEN -> Arrays.stream(b.trim().split("\\s+"))
                    .anyMatch(a::contains);
            case OFF -> true;
        };
    }

    private boolean matchesYear(Track candidate, Track source) {
        if (yearMode instanceof YearMode.Off) {
            return true;
        }
        // An unknown year on either side is not held against the candidate.
        if (source.year() <= 0 || candidate.year() <= 0) {
            return true;
        }
        if (yearMode instanceof YearMode.Range(int delta)) {
            return Math.abs(candidate.year() - source.year()) <= delta;
        }
        if (yearMode instanceof YearMode.Decade) {
            // Integer division groups by decade: 1989 gives 198 and 1990 gives 199, so they do not
            // match.
            return candidate.year() / 10 == source.year() / 10;
        }
        return true;
    }

    private static String firstParam(Map<String, String> params, String preferred, String fallback) {
        String value = params.get(preferred);
        if (value != null && !value.isBlank()) {
            return value;
        }
        // With neither name present the result is "", which the parsers map to their defaults.
        return params.getOrDefault(fallback, "");
    }

    private static int parseIntClamped(String value, int min, int max, int def) {
        try {
            // Out-of-range numbers are clamped rather than rejected: "-3" becomes 0.
            return Math.max(min, Math.min(max, Integer.parseInt(value)));
        } catch (NumberFormatException ignored) {
            return def;
        }
    }

    private static YearMode parseYearMode(String value) {
        if ("off".equalsIgnoreCase(value)) {
            return new YearMode.Off();
        }
        if ("decade".equalsIgnoreCase(value)) {
            return new YearMode.Decade();
        }
        try {
            int d = Integer.parseInt(value);
            // Deltas outside 0 to 5, such as 7, fall through to the default.
            if (d >= 0 && d <= 5) {
                return new YearMode.Range(d);
            }
        } catch (NumberFormatException ignored) {
            // fall through
        }
        // The default year mode is a range of one year either side.
        return defaults().yearMode();
    }
}
