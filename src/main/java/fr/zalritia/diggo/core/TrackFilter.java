/*
 * Filters tracks in memory against a query string: the query is tokenized, each token is sorted
 * into free text or a field:value clause, and every track is tested against all of them. filter
 * builds an artwork index once, and only when the query mentions the artwork field, then streams
 * each track through the private matches; the public single-track matches reaches the same logic
 * with no index. Free-text terms are checked across six text fields through
 * matchesFreeTextSequence, while field clauses go through matchesField to phrase matching, exact
 * normalized matching, key code comparison, numeric or date parsing, or the artwork check. Every
 * helper is static and keeps no state.
 */
package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.artwork.ArtworkIndex;
import fr.zalritia.diggo.lib.artwork.ArtworkLoader;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.search.DiggoQueryTokenizer;
import fr.zalritia.diggo.lib.search.TrackAnalyzers;
import fr.zalritia.diggo.lib.stats.CamelotWheel;

import java.text.Normalizer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * In-memory track filtering for a query string.
 *
 * <p>A query is a sequence of tokens, each either a free-text term or a {@code field:value} clause, optionally
 * prefixed with {@code -} (negation) or {@code +}. Tokens are AND-combined, except that several positive values
 * for the same field are OR-combined:</p>
 * <ul>
 *   <li>{@code title:love} &mdash; analyzed match on the track title (whole token or prefix);</li>
 *   <li>{@code bpm:[124 TO 127]} &mdash; numeric field matched exactly or as a range;</li>
 *   <li>{@code genre:"drum and bass"} &mdash; exact matching (full value, case-insensitive),
 *       unlike {@code title}/{@code comment} which match the tokens anywhere;</li>
 *   <li>unknown fields match nothing;</li>
 *   <li>free text &mdash; matched across the searchable fields, the last token as a prefix, so
 *       search-as-you-type finds partially typed words.</li>
 * </ul>
 */
public final class TrackFilter {

    /**
     * Static helpers only; never instantiated.
     */
    private TrackFilter() {
    }

    /** Returns the given tracks matching the given query. A {@code null} or blank query matches everything. */
    public static List<Track> filter(List<Track> tracks, String query) {
        if (query == null || query.isBlank()) {
            // Both branches return an unmodifiable list: List.copyOf here and Stream.toList below.
            return List.copyOf(tracks);
        }
        // The test is a plain case-insensitive substring check on the raw query, so "-artwork:" or
        // "ARTWORK:missing" also build the index; without an index, matchesArtwork asks
        // ArtworkLoader for each track instead.
        ArtworkIndex artworkIndex = queryUsesArtworkField(query) ? ArtworkIndex.build(tracks) : null;
        return tracks.stream().filter(track -> matches(track, query, artworkIndex)).toList();
    }

    /** Whether a single track matches the query (see the class Javadoc for the syntax). */
    public static boolean matches(Track track, String query) {
        return matches(track, query, null);
    }

    private static boolean matches(Track track, String query, ArtworkIndex artworkIndex) {
        if (query == null || query.isBlank()) {
            return true;
        }
        // Fast path for queries with no colon anywhere: every token is free text. For "deep hou
        // -live" the positive terms are deep and hou, the last one allowed to match as a prefix
        // (so "house" matches), and live is a negative term.
        if (!query.contains(":")) {
            List<String> positiveFreeText = new ArrayList<>();
            List<String> negativeFreeText = new ArrayList<>();
            for (String token : DiggoQueryTokenizer.tokenize(query)) {
                boolean negated = token.startsWith("-");
                // One leading "-" or "+" is stripped; "+" only marks the token as positive. A lone
                // "-" leaves an empty term, which is skipped.
                String term = negated || token.startsWith("+") ? token.substring(1) : token;
                if (term.isEmpty()) {
                    continue;
                }
                if (negated) {
                    negativeFreeText.add(term);
                } else {
                    positiveFreeText.add(term);
                }
            }
            // An empty positive list counts as a match, so a query made only of negative terms
            // keeps every track lacking those terms.
            if (!matchesFreeTextSequence(track, positiveFreeText, true)) {
                return false;
            }
            for (String negativeTerm : negativeFreeText) {
                // Each negative term is checked alone and without prefix matching, so "-liv"
                // excludes only tracks holding the whole token, not tracks containing "live"; a
                // term that tokenizes into several tokens excludes a track only when all of them
                // are present.
                if (matchesFreeTextSequence(track, List.of(negativeTerm), false)) {
                    return false;
                }
            }
            return true;
        }

        // Values of one field are OR-combined and distinct fields AND-combined: "genre:techno
        // genre:house bpm:[120 TO 130]" keeps a track whose genre is techno or house and whose bpm
        // lies in the range.
        Map<String, List<String>> positiveFieldValues = new LinkedHashMap<>();
        List<String> negativePhrases = new ArrayList<>();
        List<String> freeText = new ArrayList<>();
        List<String> negativeFreeText = new ArrayList<>();
        for (String token : DiggoQueryTokenizer.tokenize(query)) {
            boolean negated = token.startsWith("-");
            String term = negated || token.startsWith("+") ? token.substring(1) : token;
            // The split is at the first colon after the sign is stripped, so "comment:a:b" gives
            // field comment and value "a:b".
            int colonIdx = term.indexOf(':');
            if (colonIdx < 0) {
                if (!term.isEmpty()) {
                    if (negated) {
                        negativeFreeText.add(term);
                    } else {
                        freeText.add(term);
                    }
                }
                continue;
            }
            // Only the field name is lowercased here; case handling of the value is left to each
            // matcher.
            String field = term.substring(0, colonIdx).toLowerCase(Locale.ROOT);
            String value = DiggoQueryTokenizer.stripQuotes(term.substring(colonIdx + 1));
            if (negated) {
                // Negative clauses are stored as "field:value" and split again at the first colon
                // below; the field part never contains a colon, so both parts come back unchanged.
                negativePhrases.add(field + ":" + value);
            } else {
                positiveFieldValues.computeIfAbsent(field, k -> new ArrayList<>()).add(value);
            }
        }
        // Checks run as negative free text, positive free text, positive fields, then negative
        // fields, each returning false on the first failure.
        for (String negativeTerm : negativeFreeText) {
            if (matchesFreeTextSequence(track, List.of(negativeTerm), false)) {
                return false;
            }
        }
        if (!matchesFreeTextSequence(track, freeText, true)) {
            return false;
        }
        // An unknown field name falls to the default branch of matchesField and never matches, so
        // a positive unknown field rejects every track while a negated one rejects none.
        for (Map.Entry<String, List<String>> entry : positiveFieldValues.entrySet()) {
            String field = entry.getKey();
            boolean matched = false;
            for (String value : entry.getValue()) {
                if (matchesField(track, field, value, artworkIndex)) {
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                return false;
            }
        }
        for (String negativePhrase : negativePhrases) {
            int colon = negativePhrase.indexOf(':');
            String field = negativePhrase.substring(0, colon);
            String value = negativePhrase.substring(colon + 1);
            if (matchesField(track, field, value, artworkIndex)) {
                return false;
            }
        }
        return true;
    }

    private static boolean queryUsesArtworkField(String query) {
        return query.toLowerCase(Locale.ROOT).contains("artwork:");
    }

    /**
     * An empty value selects tracks where the field is absent: null, or also blank for title and
     * comment. Numeric fields with an empty value fail to parse and match nothing; a null length
     * counts as zero seconds, so "duration:0" selects tracks with no length.
     */
    private static boolean matchesField(Track track, String field, String value, ArtworkIndex artworkIndex) {
        return switch (field) {
            case "title" -> value.isEmpty()
                    ? track.title() == null || track.title().isBlank()
                    : matchAnalyzed(track.title() != null ? track.title() : "", value);
            case "artist" -> value.isEmpty()
                    ? track.artist() == null
                    : matchAnalyzed(track.artist() != null ? track.artist().name() : "", value);
            case "genre" -> value.isEmpty()
                    ? track.genre() == null
                    : exactNormalized(track.genre() != null ? track.genre().name() : "", value);
            case "album" -> value.isEmpty()
                    ? track.album() == null
                    : matchAnalyzed(track.album() != null ? track.album().name() : "", value);
            case "label" -> value.isEmpty()
                    ? track.label() == null
                    : matchAnalyzed(track.label() != null ? track.label().name() : "", value);
            case "comment" -> value.isEmpty()
                    ? track.comment() == null || track.comment().isBlank()
                    : matchAnalyzed(track.comment() != null ? track.comment() : "", value);
            case "key" -> value.isEmpty()
                    ? track.key() == null
                    : matchesKey(track, value);
            case "artwork" -> matchesArtwork(track, value, artworkIndex);
            case "bpm" -> matchesNumeric(track.bpm(), value);
            case "rating" -> matchesNumeric(track.ratingStars(), value);
            case "year" -> matchesNumeric(track.year(), value);
            case "added" -> matchesDateAdded(track.dateAdded(), value);
            case "duration" -> matchesNumeric(track.length() != null ? track.length().getSeconds() : 0, value);
            default -> false;
        };
    }

    private static boolean matchesKey(Track track, String value) {
        String trackKey = track.key() != null ? track.key().name() : "";
        // When the query holds a Camelot code, only the codes are compared, both taken from
        // upper-cased text; otherwise the key name must equal the value as a whole, ignoring case.
        String queryCode = CamelotWheel.extractCode(value.toUpperCase(Locale.ROOT));
        if (queryCode != null) {
            return queryCode.equals(CamelotWheel.extractCode(trackKey.toUpperCase(Locale.ROOT)));
        }
        return exactNormalized(trackKey, value);
    }

    private static boolean matchesArtwork(Track track, String value, ArtworkIndex artworkIndex) {
        boolean missing = artworkIndex != null
                ? artworkIndex.isMissingArtwork(track)
                : ArtworkLoader.isMissingArtwork(track);
        // An empty value, "0" or "missing" in any case selects tracks without artwork; any other
        // value selects tracks that have it.
        boolean wantMissing = value.isEmpty()
                || "0".equals(value)
                || "missing".equalsIgnoreCase(value);
        return wantMissing ? missing : !missing;
    }

    private static boolean matchesNumeric(double actual, String value) {
        // [min TO max] range
        if (value.startsWith("[") && value.endsWith("]")) {
            String inner = value.substring(1, value.length() - 1);
            // Splits on "TO" in any case with optional surrounding spaces, at most once: "[124 TO
            // 127]" gives "124" and "127". A range that fails to parse falls through to the exact
            // parse below, which fails on the brackets and returns false.
            String[] parts = inner.split("(?i)\\s*TO\\s*", 2);
            if (parts.length == 2) {
                try {
                    double min = Double.parseDouble(parts[0].trim());
                    double max = Double.parseDouble(parts[1].trim());
                    // Both bounds are inclusive.
                    return actual >= min && actual <= max;
                } catch (NumberFormatException ignored) {}
            }
        }
        // Exact match (with tolerance for floating point)
        try {
            double expected = Double.parseDouble(value);
            // "bpm:125" matches values strictly within 0.5 of 125, such as 124.6 or 125.4, but not
            // 125.5.
            return Math.abs(actual - expected) < 0.5;
        } catch (NumberFormatException ignored) {}
        return false;
    }

    private static boolean matchesDateAdded(LocalDate actual, String value) {
        if (value.isEmpty()) {
            // An empty value selects tracks without an added date; a track without one matches no
            // non-empty value.
            return actual == null;
        }
        if (actual == null) {
            return false;
        }
        // [min TO max] range
        if (value.startsWith("[") && value.endsWith("]")) {
            String inner = value.substring(1, value.length() - 1);
            String[] parts = inner.split("(?i)\\s*TO\\s*", 2);
            if (parts.length == 2) {
                try {
                    // Dates use LocalDate.parse's ISO form such as 2020-01-31, and both bounds are
                    // inclusive; any parse failure falls through to the exact match, which then
                    // also fails.
                    LocalDate min = LocalDate.parse(parts[0].trim());
                    LocalDate max = LocalDate.parse(parts[1].trim());
                    return !actual.isBefore(min) && !actual.isAfter(max);
                } catch (Exception ignored) {}
            }
        }
        // Exact date match
        try {
            LocalDate expected = LocalDate.parse(value);
            return actual.equals(expected);
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Free-text matching: every query token must appear in some field; when {@code prefixLast} is set, the last
     * token may match as a prefix.
     */
    private static boolean matchesFreeTextSequence(Track track, List<String> terms, boolean prefixLast) {
        List<String> queryTokens = new ArrayList<>();
        for (String term : terms) {
            // Terms are flattened into analyzer tokens, so prefix matching applies only to the
            // last token of the whole list, not to the last token of each term.
            queryTokens.addAll(TrackAnalyzers.tokenize(term));
        }
        if (queryTokens.isEmpty()) {
            // When no tokens result, only an empty term list counts as a match; non-empty terms
            // that yield no tokens match no track.
            return terms.isEmpty();
        }
        for (int i = 0; i < queryTokens.size(); i++) {
            String token = queryTokens.get(i);
            boolean prefix = prefixLast && i == queryTokens.size() - 1;
            // Tokens are checked independently, so they may be found in different fields of the
            // same track.
            if (!anyFieldHasToken(track, token, prefix)) {
                return false;
            }
        }
        return true;
    }

    /** Whether any of the track's searchable fields contains the query token. */
    private static boolean anyFieldHasToken(Track track, String queryToken, boolean prefix) {
        // Only these six text fields take part in free-text search; key, numbers, dates and
        // artwork are reachable only through field clauses.
        return fieldHasToken(track.title() != null ? track.title() : "", queryToken, prefix)
                || fieldHasToken(track.artist() != null ? track.artist().name() : "", queryToken, prefix)
                || fieldHasToken(track.genre() != null ? track.genre().name() : "", queryToken, prefix)
                || fieldHasToken(track.album() != null ? track.album().name() : "", queryToken, prefix)
                || fieldHasToken(track.label() != null ? track.label().name() : "", queryToken, prefix)
                || fieldHasToken(track.comment() != null ? track.comment() : "", queryToken, prefix);
    }

    private static boolean fieldHasToken(String fieldValue, String queryToken, boolean prefix) {
        // The field value is tokenized again for each query token it is checked against.
        for (String fieldToken : TrackAnalyzers.tokenize(fieldValue)) {
            if (tokenMatches(fieldToken, queryToken, prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Single-field matching: the query tokens must match consecutive field tokens. Only the last query token may
     * match as a prefix.
     */
    private static boolean matchAnalyzed(String fieldValue, String queryValue) {
        List<String> queryTokens = TrackAnalyzers.tokenize(queryValue);
        if (queryTokens.isEmpty()) {
            // A value with no analyzer tokens matches nothing, unlike the empty raw value handled
            // in matchesField.
            return false;
        }
        List<String> fieldTokens = TrackAnalyzers.tokenize(fieldValue);
        if (queryTokens.size() == 1) {
            String only = queryTokens.getFirst();
            return fieldTokens.stream().anyMatch(token -> tokenMatches(token, only, true));
        }
        int n = queryTokens.size();
        // Slides a window of n consecutive field tokens. With field tokens [love, will, tear, us,
        // apart] and query tokens [tear, us, ap], the window starting at index 2 matches tear and
        // us exactly and apart by the prefix ap.
        for (int i = 0; i + n <= fieldTokens.size(); i++) {
            boolean phrase = true;
            for (int j = 0; j < n; j++) {
                boolean prefix = j == n - 1;
                if (!tokenMatches(fieldTokens.get(i + j), queryTokens.get(j), prefix)) {
                    phrase = false;
                    break;
                }
            }
            if (phrase) {
                return true;
            }
        }
        return false;
    }

    private static boolean tokenMatches(String fieldToken, String queryToken, boolean prefix) {
        if (fieldToken.equals(queryToken)) {
            return true;
        }
        // Without the length guard an empty query token would prefix-match every field token,
        // since every string starts with the empty string.
        return prefix && queryToken.length() >= 1 && fieldToken.startsWith(queryToken);
    }

    /** Exact match: the whole value, NFC-normalized and case-insensitive. */
    private static boolean exactNormalized(String fieldValue, String queryValue) {
        // No trimming or token splitting: "Drum and Bass" equals "drum and bass", but "drum &
        // bass" or a trailing space does not.
        return normalize(fieldValue).equals(normalize(queryValue));
    }

    private static String normalize(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFC).toLowerCase(Locale.ROOT);
    }
}
