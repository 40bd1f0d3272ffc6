package fr.zalritia.diggo.lib.alternatives;

import fr.zalritia.diggo.lib.download.importplan.ArtistTitleMatcher;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * The probable-match rule, expressed as one shared predicate so every caller
 * judges "is this version probably the same recording?" identically. Callers
 * build a {@link Side} (title, artist and duration reduced to comparable
 * fields) and call {@link #rankProbable} / {@link #isProbable}.
 *
 * <p><b>Rule fields.</b> <b>Duration</b> within {@link #DURATION_TOLERANCE_SECONDS};
 * a remix-aware title score ({@link ArtistTitleMatcher#remixAwareTitleScore})
 * ≥ {@link #TITLE_THRESHOLD}; and the artist core equal — or the second side
 * containing every significant (length ≥ {@link #MIN_ARTIST_TOKEN_LENGTH})
 * artist token of the first side. A missing duration on either side never
 * fails the rule. These results are probable, never certain.</p>
 */
public final class ProbableMatchRule {

    /** Max |Δ duration| (seconds) to still count as the same recording. */
    public static final long DURATION_TOLERANCE_SECONDS = 3L;

    /** Minimum remix-aware title similarity to count as probable. */
    public static final double TITLE_THRESHOLD = 0.6;

    /**
     * Minimum length for an artist token to be eligible for the subset-containment
     * test, so short words like {@code of} or {@code de} do not drive it.
     */
    public static final int MIN_ARTIST_TOKEN_LENGTH = 3;

    private ProbableMatchRule() {
    }

    /**
     * The comparable fields of one side. Built via {@link #side}.
     *
     * @param rawTitle     recording title as carried; fed to the remix-aware scorer.
     * @param artistCore   the artist core ({@link TitleCore#core}); compared for equality.
     * @param artistTokens artist tokens of length ≥ {@link #MIN_ARTIST_TOKEN_LENGTH};
     *                     used by the subset-containment test.
     * @param seconds      track length in seconds, or {@code null} when unknown.
     */
    public record Side(String rawTitle, String artistCore, Set<String> artistTokens, Long seconds) {
    }

    /**
     * Builds a comparable {@link Side}.
     *
     * @param rawTitle  the recording title.
     * @param rawArtist the raw artist credits.
     * @param seconds   the duration in whole seconds, or {@code null}.
     * @return the comparable side.
     */
    public static Side side(final String rawTitle, final String rawArtist, final Long seconds) {
        final String title = rawTitle == null ? "" : rawTitle;
        final String artist = rawArtist == null ? "" : rawArtist;
        // A zero or negative duration is normalised to unknown, which durationCompatible then
        // treats as a pass.
        final Long known = (seconds != null && seconds > 0) ? seconds : null;
        return new Side(title, TitleCore.core(artist), significantArtistTokens(artist), known);
    }

    /**
     * Judges whether two sides are probably the same recording.
     *
     * @param library the first side.
     * @param hit     the second side.
     * @return {@code true} when duration is compatible or unknown, the artist matches
     *         by core or the hit's token set contains all of the library's tokens,
     *         and the remix-aware title score ≥ {@link #TITLE_THRESHOLD};
     *         {@code false} otherwise.
     */
    public static boolean isProbable(final Side library, final Side hit) {
        if (!durationCompatible(library.seconds(), hit.seconds())) {
            return false;
        }
        // The core comparison is symmetric, but token containment is not: every significant token
        // of the first side must appear in the second. An empty first-side token set never passes
        // by containment.
        final boolean artistMatches = library.artistCore().equals(hit.artistCore())
            || (!library.artistTokens().isEmpty() && hit.artistTokens().containsAll(library.artistTokens()));
        if (!artistMatches) {
            return false;
        }
        // The arguments are passed as (hit, library). rankProbable calls isProbable(side, source),
        // so there the candidate is the "library" side.
        return ArtistTitleMatcher.remixAwareTitleScore(hit.rawTitle(), library.rawTitle()) >= TITLE_THRESHOLD;
    }

    /**
     * @return {@code true} when the two durations are within
     *         {@link #DURATION_TOLERANCE_SECONDS}, or when either is unknown.
     */
    public static boolean durationCompatible(final Long a, final Long b) {
        if (a == null || b == null) {
            return true;
        }
        return Math.abs(a - b) <= DURATION_TOLERANCE_SECONDS;
    }

    /**
     * The artist tokens ({@link TitleCore#artistTokens}) of at least
     * {@link #MIN_ARTIST_TOKEN_LENGTH} characters.
     */
    public static Set<String> significantArtistTokens(final String rawArtist) {
        final Set<String> out = new LinkedHashSet<>();
        for (final String token : TitleCore.artistTokens(rawArtist)) {
            if (token.length() >= MIN_ARTIST_TOKEN_LENGTH) {
                out.add(token);
            }
        }
        return out;
    }

    /**
     * Keeps the probable candidates and ranks them best first, capped at
     * {@code limit}: title score desc, then duration gap asc.
     *
     * @param source    the side the candidates are compared against.
     * @param hits      the candidates (nulls skipped).
     * @param sideOf    builds the comparable side of one candidate.
     * @param limit     maximum candidates returned.
     * @param <T>       the candidate type.
     * @return the probable candidates, best first, capped at {@code limit}.
     */
    public static <T> List<T> rankProbable(
            final Side source,
            final List<T> hits,
            final Function<T, Side> sideOf,
            final int limit) {
        if (hits == null || hits.isEmpty() || limit <= 0) {
            return List.of();
        }
        final List<Scored<T>> scored = new ArrayList<>();
        for (final T hit : hits) {
            if (hit == null) {
                continue;
            }
            final Side side = sideOf.apply(hit);
            // The candidate is passed as the first side, so the source's artist tokens must
            // contain all of the candidate's tokens, and not the reverse.
            if (!isProbable(side, source)) {
                continue;
            }
            final double score = ArtistTitleMatcher.remixAwareTitleScore(source.rawTitle(), side.rawTitle());
            // An unknown duration on either side gets the largest gap, so such candidates sort
            // after every timed one with the same title score.
            final long gap = (side.seconds() == null || source.seconds() == null)
                ? Long.MAX_VALUE
                : Math.abs(side.seconds() - source.seconds());
            scored.add(new Scored<>(hit, score, gap));
        }
        // Negating the score sorts it descending. NaN scores never reach here, because they fail
        // the threshold in isProbable.
        scored.sort(Comparator.<Scored<T>>comparingDouble(s -> -s.score()).thenComparingLong(Scored::gap));
        return scored.stream().limit(limit).map(Scored::item).toList();
    }

    private record Scored<T>(T item, double score, long gap) {
    }
}
