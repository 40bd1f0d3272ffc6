/*
 * Scores each surviving candidate and sorts the SURE and POSSIBLE groups separately. SURE is then
 * placed before POSSIBLE and the combined list is deduplicated, so when two entries collapse, the
 * earlier, better-placed one survives. The per-confidence caps run after deduplication, so
 * discarded duplicates never take a slot. currentArtists and currentSeconds derive the local
 * track's side of the comparison, and isValidExternalId is also used by the free-text search.
 */
package fr.zalritia.diggo.lib.alternatives;

import fr.zalritia.diggo.lib.filter.SystemArtistFilter;
import fr.zalritia.diggo.lib.model.Track;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Turns raw marketplace search candidates into ranked {@link AlternativeHit}s for "Find
 * alternatives": externalId validation, match classification via {@link AlternativeMatcher},
 * a display score, the longer-version-first order, {@link AlternativeHits#dedupe dedup}, and
 * a cap per confidence level.
 */
public final class AlternativeRanker {
    // Allowed characters and length of an external id.
    private static final Pattern EXTERNAL_ID = Pattern.compile("^[A-Za-z0-9_.\\-]{1,64}$");

    /**
     * The weights let a shared artist dominate. A hit with a shared artist, an equal core and a
     * version label, and no bonus, scores 10 + 50 + 5 + 3 = 68, while a word-sequence match from
     * another artist with no label scores 10.
     */
    private static final int SCORE_BASE = 10;
    private static final int SCORE_SHARED_ARTIST = 50;
    private static final int SCORE_EQUAL_IDENTITY = 5;
    private static final int SCORE_LABEL = 3;
    /**
     * Caps apply per confidence level, so at most 40 hits are returned.
     */
    private static final int MAX_SURE = 20;
    private static final int MAX_POSSIBLE = 20;

    private AlternativeRanker() {}

    /** A marketplace candidate before scoring: the raw provider fields the matcher/assembler needs. */
    public record Candidate(
            String externalId,
            String title,
            String artist,
            Integer durationSec,
            String url,
            String previewUrl,
            String coverUrl,
            Integer year,
            int scoreBonus) {}

    public static List<AlternativeHit> rank(String sourceId, Track track, List<Candidate> candidates) {
        Set<String> curArtists = currentArtists(track);
        Long curSec = currentSeconds(track);
        List<Ranked> sure = new ArrayList<>();
        List<Ranked> possible = new ArrayList<>();
        for (Candidate item : candidates) {
            // Invalid ids and blank titles are dropped before matching, since AlternativeHit would
            // reject a blank title and the id feeds the dismissal key.
            if (item == null
                    || !isValidExternalId(item.externalId())
                    || item.title() == null
                    || item.title().isBlank()) {
                continue;
            }
            // Zero or negative durations count as unknown for matching; the raw value still goes
            // into the hit, whose constructor nulls it.
            Long candSec = item.durationSec() != null && item.durationSec() > 0 ? (long) item.durationSec() : null;
            Optional<AlternativeMatcher.Match> match = AlternativeMatcher.classify(
                    track.title(),
                    curArtists,
                    curSec,
                    item.title(),
                    AlternativeMatcher.artistTokens(item.artist()),
                    candSec);
            if (match.isEmpty()) {
                continue;
            }
            AlternativeMatcher.Match found = match.get();
            // scoreBonus is added as given, so a candidate's bonus can lift it or, if negative,
            // lower it within its bucket.
            int score = SCORE_BASE
                    + (found.sharedArtist() ? SCORE_SHARED_ARTIST : 0)
                    + (found.equalCore() ? SCORE_EQUAL_IDENTITY : 0)
                    + (found.label() != null ? SCORE_LABEL : 0)
                    + item.scoreBonus();
            // An unknown duration on either side means not longer; longer only breaks ties between
            // equal scores.
            boolean longer = curSec != null && candSec != null
                    && candSec > curSec + LocalAlternativesFinder.LONGER_THAN_CURRENT_SECONDS;
            AlternativeHit hit = new AlternativeHit(
                    sourceId,
                    item.externalId(),
                    item.title(),
                    item.artist(),
                    item.durationSec(),
                    found.label(),
                    item.url(),
                    List.of(),
                    item.previewUrl(),
                    item.coverUrl(),
                    score,
                    item.year(),
                    found.confidence());
            Ranked ranked = new Ranked(hit, longer);
            if (found.confidence() == LocalAlternative.Confidence.SURE) {
                sure.add(ranked);
            } else {
                possible.add(ranked);
            }
        }
        // The order is score descending, then longer-than-current first, then title ignoring case;
        // titles are non-blank here because of the filter above.
        Comparator<Ranked> order = Comparator.comparingInt((Ranked r) -> r.hit().score())
                .reversed()
                .thenComparingInt(r -> r.longer() ? 0 : 1)
                .thenComparing(r -> r.hit().title(), Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
        sure.sort(order);
        possible.sort(order);
        List<AlternativeHit> ordered = new ArrayList<>(sure.size() + possible.size());
        sure.forEach(r -> ordered.add(r.hit()));
        possible.forEach(r -> ordered.add(r.hit()));
        List<AlternativeHit> deduped = AlternativeHits.dedupe(ordered);
        List<AlternativeHit> result = new ArrayList<>();
        int sureKept = 0;
        int possibleKept = 0;
        for (AlternativeHit hit : deduped) {
            if (hit.confidence() == LocalAlternative.Confidence.SURE) {
                if (sureKept < MAX_SURE) {
                    result.add(hit);
                    sureKept++;
                }
            } else if (possibleKept < MAX_POSSIBLE) {
                result.add(hit);
                possibleKept++;
            }
        }
        return List.copyOf(result);
    }

    /** Whether the id is non-null and matches the allowed external id shape. */
    public static boolean isValidExternalId(String id) {
        // matches() requires the whole id to fit, so "abc 123" or a 65-character id is rejected.
        return id != null && EXTERNAL_ID.matcher(id).matches();
    }

    /**
     * The current track's artist tokens for {@link AlternativeMatcher}; empty when the artist is
     * missing or a Rekordbox placeholder.
     */
    public static Set<String> currentArtists(Track track) {
        // A placeholder artist, as judged by SystemArtistFilter, is treated like no artist, so it
        // can never count as a shared artist and add its weight.
        if (SystemArtistFilter.isRekordboxPlaceholder(track)) {
            return Set.of();
        }
        return track.artist() == null ? Set.of() : AlternativeMatcher.artistTokens(track.artist().name());
    }

    /** Whole-second duration for the matcher, or null when unknown or shorter than one second. */
    public static Long currentSeconds(Track track) {
        Duration length = track.length();
        if (length == null) {
            return null;
        }
        // getSeconds truncates, so a 0.9 s length gives 0 and is reported as unknown, as is a
        // negative length.
        long seconds = length.getSeconds();
        return seconds > 0 ? seconds : null;
    }

    private record Ranked(AlternativeHit hit, boolean longer) {}
}
