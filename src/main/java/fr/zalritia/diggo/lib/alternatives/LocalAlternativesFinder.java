package fr.zalritia.diggo.lib.alternatives;

import fr.zalritia.diggo.lib.filter.SystemArtistFilter;
import fr.zalritia.diggo.lib.model.Artist;
import fr.zalritia.diggo.lib.model.Track;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the local "alternatives" of one library track — the variants of the
 * same recording the user already owns.
 *
 * <p>Sort: best first. Each compatible candidate is scored: base +10, shared
 * artist +50, equal core +5, version label +3, and a BPM bonus (+10) or
 * malus (-15) based on {@link Track#bpm()}. Ties are broken by preferring
 * longer candidates ({@link LocalAlternative#longerThanCurrent}), then by
 * title.</p>
 */
public final class LocalAlternativesFinder {

    /** Max seconds apart for two durations to count as near-identical. */
    public static final long NEAR_IDENTICAL_DURATION_SECONDS = 2L;

    /** Min extra seconds for a candidate to read as a longer mix. */
    public static final long LONGER_THAN_CURRENT_SECONDS = 10L;

    /**
     * Without a shared artist the title must itself carry at least this many
     * words.
     */
    public static final int MIN_WORDS_FOR_POSSIBLE_WITHOUT_ARTIST = 2;

    /** Max alternatives kept per confidence tier. */
    public static final int MAX_RESULTS_PER_TIER = 20;

    /**
     * BPM relative tolerance for the scoring bonus: candidate bpm within ±8% of
     * the reference, after at most one halving or doubling.
     */
    private static final double BPM_MATCH_TOLERANCE = 0.08;

    /**
     * Relative BPM distance beyond which the candidate is penalized as likely
     * the wrong recording.
     */
    private static final double BPM_FAR_TOLERANCE = 0.25;

    private static final Logger log = LoggerFactory.getLogger(LocalAlternativesFinder.class);

    private static final int SCORE_BASE = 10;
    private static final int SCORE_SHARED_ARTIST = 50;
    private static final int SCORE_EQUAL_IDENTITY = 5;
    private static final int SCORE_LABEL = 3;
    /** Bonus when the candidate BPM matches the current track's BPM. */
    private static final int SCORE_BPM_BONUS = 10;
    /** Malus when both BPMs are known and clearly diverge (likely the wrong recording). */
    private static final int SCORE_BPM_MALUS = -15;

    private LocalAlternativesFinder() {
    }

    /**
     * Computes the ordered local alternatives of {@code current} within the
     * given library snapshot.
     *
     * @param current the track being inspected.
     * @param library a snapshot of the library to search (the current track,
     *                if present, is skipped).
     * @return an unmodifiable list of {@link LocalAlternative} entries, sure ones
     *         first, capped per tier, best first within each tier; empty when
     *         there is no track or library.
     */
    public static List<LocalAlternative> find(final Track current, final List<Track> library) {
        return find(current, library, null);
    }

    /**
     * Same as {@link #find(Track, List)} but with a dismissed check: a candidate
     * whose id is accepted by {@code dismissedOtherId} is excluded.
     *
     * @param current          the track being inspected.
     * @param library          a snapshot of the library to search.
     * @param dismissedOtherId gate on a candidate's id; a {@code true} drops the
     *                         candidate before it enters either tier (so it cannot
     *                         count toward the per-tier cap). May be {@code null}
     *                         (no gate).
     * @return the ordered {@link LocalAlternative} entries, capped per tier.
     */
    public static List<LocalAlternative> find(
            final Track current,
            final List<Track> library,
            final Predicate<String> dismissedOtherId) {
        if (current == null || library == null || library.isEmpty()) {
            return List.of();
        }
        final var curArtists = artistTokensOf(current);
        final Long curLen = seconds(current.length());
        final List<LocalAlternative> sure = new ArrayList<>();
        final List<LocalAlternative> possible = new ArrayList<>();
        int skipped = 0;
        for (final Track candidate : library) {
            // Dismissed candidates are counted only when they carry an id. A null-id candidate can
            // never be dismissed.
            if (dismissedOtherId != null
                    && candidate != null && candidate.id() != null
                    && dismissedOtherId.test(candidate.id())) {
                skipped++;
                continue;
            }
            final LocalAlternative alternative = evaluate(current, curArtists, curLen, candidate);
            if (alternative == null) {
                continue;
            }
            if (alternative.confidence() == LocalAlternative.Confidence.SURE) {
                sure.add(alternative);
            } else {
                possible.add(alternative);
            }
        }
        // Order: higher score first, then longer-than-current candidates, then title
        // case-insensitively, with null titles last.
        final Comparator<LocalAlternative> order =
                Comparator.comparingInt(LocalAlternative::score).reversed()
                        .thenComparingInt(a -> a.longerThanCurrent() ? 0 : 1)
                        .thenComparing(a -> a.track().title(),
                                Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
        sure.sort(order);
        possible.sort(order);
        final List<LocalAlternative> result = new ArrayList<>(MAX_RESULTS_PER_TIER * 2);
        // Each tier is capped separately, so up to 40 results can come back, never with possible
        // ones ahead of sure ones.
        result.addAll(sure.subList(0, Math.min(sure.size(), MAX_RESULTS_PER_TIER)));
        result.addAll(possible.subList(0, Math.min(possible.size(), MAX_RESULTS_PER_TIER)));
        // library.size() counts null entries and the current track too, so the scanned count can
        // exceed sure plus possible plus dismissed.
        log.debug("alternatives for track {}: {} candidates scanned, {} dismissed, {} sure, {} possible",
                current.id(), library.size(), skipped, sure.size(), possible.size());
        return List.copyOf(result);
    }

    /**
     * Classifies one candidate against the current track, or {@code null} when it
     * is not an alternative (null, self, or no match). The recording test lives in
     * {@link AlternativeMatcher}; the scoring stays here.
     */
    private static LocalAlternative evaluate(final Track current, final Set<String> curArtists,
                                             final Long curLen, final Track candidate) {
        // Self is detected by reference or by equal non-null id. Two distinct tracks that both
        // have null ids are both kept.
        if (candidate == null || candidate == current
                || (candidate.id() != null && candidate.id().equals(current.id()))) {
            return null;
        }
        final var candArtists = artistTokensOf(candidate);
        final Long candLen = seconds(candidate.length());
        final Optional<AlternativeMatcher.Match> match = AlternativeMatcher.classify(current.title(), curArtists,
                curLen, candidate.title(), candArtists, candLen);
        if (match.isEmpty()) {
            return null;
        }
        final var m = match.get();
        // For example, a shared artist, an equal core, a label and a BPM match give 10+50+5+3+10 =
        // 78. A BPM clash with a shared artist only gives 10+50-15 = 45.
        int score = SCORE_BASE
                + (m.sharedArtist() ? SCORE_SHARED_ARTIST : 0)
                + (m.equalCore() ? SCORE_EQUAL_IDENTITY : 0)
                + (m.label() != null ? SCORE_LABEL : 0)
                + bpmDelta(current.bpm(), candidate.bpm());
        // The comparison is strict: a candidate 10 s longer is not "longer"; 11 s longer is.
        final boolean longer = curLen != null && candLen != null && candLen > curLen + LONGER_THAN_CURRENT_SECONDS;
        return new LocalAlternative(candidate, m.label(), longer, score, m.confidence());
    }

    /**
     * BPM score delta between the current track and a candidate: a bonus when the
     * candidate BPM matches (within tolerance, up to the ½/×2 tempo-fold), a malus
     * when both BPMs are known and clearly diverge, 0 otherwise or when either is
     * unknown.
     *
     * @param currentBpm   BPM of the current track (≤ 0 means unknown).
     * @param candidateBpm BPM of the candidate (≤ 0 means unknown).
     * @return {@link #SCORE_BPM_BONUS} on a match, {@link #SCORE_BPM_MALUS} on a
     *         clear divergence, or 0.
     */
    private static int bpmDelta(final double currentBpm, final double candidateBpm) {
        if (currentBpm <= 0.0 || candidateBpm <= 0.0) {
            return 0;
        }
        final double ratio = candidateBpm / currentBpm;
        // Same recording despite a tempo-detector octave error (half-time /
        // double-time): at most one fold.
        if (isNearOne(ratio) || isNearOne(ratio / 2.0) || isNearOne(ratio * 2.0)) {
            return SCORE_BPM_BONUS;
        }
        // The far test uses the unfolded ratio, so a ratio of 0.75 is a malus (0.25 is not > 0.25?
        // it is equal, so it is 0), while 0.7 is a malus.
        if (Math.abs(ratio - 1.0) > BPM_FAR_TOLERANCE) {
            return SCORE_BPM_MALUS;
        }
        return 0;
    }

    /**
     * @return {@code true} when {@code value} is within {@link #BPM_MATCH_TOLERANCE}
     *         of 1 (relative match).
     */
    private static boolean isNearOne(final double value) {
        return Math.abs(value - 1.0) <= BPM_MATCH_TOLERANCE;
    }

    /**
     * Collects the normalized artist tokens of a track for the shared-artist
     * test; empty for the Rekordbox placeholder artist.
     */
    private static Set<String> artistTokensOf(final Track track) {
        if (SystemArtistFilter.isRekordboxPlaceholder(track)) {
            return Set.of();
        }
        final Artist artist = track.artist();
        return TitleCore.artistTokens(artist == null ? null : artist.name());
    }

    /**
     * @return the known duration of a track as whole seconds, or {@code null}
     *         when the metadata is missing or not positive.
     */
    private static Long seconds(final Duration length) {
        if (length == null) {
            return null;
        }
        final long seconds = length.getSeconds();
        // getSeconds truncates, so sub-second lengths become null (unknown) rather than 0.
        return seconds > 0 ? seconds : null;
    }
}
