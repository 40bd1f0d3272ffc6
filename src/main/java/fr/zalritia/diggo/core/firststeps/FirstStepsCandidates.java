package fr.zalritia.diggo.core.firststeps;

import fr.zalritia.diggo.core.cleaning.DiggoscoreInclusion;
import fr.zalritia.diggo.core.readiness.ReadinessCheck;
import fr.zalritia.diggo.core.readiness.TrackReadiness;
import fr.zalritia.diggo.core.readiness.TrackReadinessProbe;
import fr.zalritia.diggo.lib.model.Track;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Order the better-tags wizard walks for the "Your first steps" card: which
 * tracks to fix, starting with the ones with the most problems.
 * <p>
 * The only file work the decision needs (knowing whether a track's file is
 * <em>there</em>) comes from the {@link TrackReadinessProbe} passed in.
 *
 * <h2>The exclusions</h2>
 * <ul>
 *   <li>Tracks with no failing check among {@link #FIXABLE} are left out.</li>
 *   <li><strong>Tracks whose file is gone</strong> are never offered.</li>
 * </ul>
 *
 * <h2>The order</h2> Most-failing first, then by title, then by id, so the pick is
 * reproducible for a given roll.
 */
public final class FirstStepsCandidates {

    /** The checks the better-tags wizard can actually fix. */
    static final List<ReadinessCheck> FIXABLE = List.of(
            ReadinessCheck.GENRE, ReadinessCheck.KEY, ReadinessCheck.ARTWORK, ReadinessCheck.YEAR);

    /** How many candidates the card keeps in its order. */
    public static final int DEFAULT_LIMIT = 30;

    private FirstStepsCandidates() {
    }

    /**
     * A candidate track and the checks the wizard would fix for it, in the order
     * {@link #FIXABLE} declares.
     *
     * @param track the track
     * @param fixable the fixable checks this track still fails
     */
    public record Candidate(Track track, List<ReadinessCheck> fixable) {
        public Candidate {
            fixable = List.copyOf(fixable);
        }
    }

    /**
     * Rank the library's fixable tracks, most problems first; at most
     * {@code limit}.
     *
     * @param tracks the library snapshot
     * @param inclusion the Diggoscore inclusion filters
     * @param probe the readiness probes; its file-existence probe is only applied
     *            to the candidates about to be kept
     * @param limit how many to keep
     * @return the candidates, best first; empty when there is nothing to offer
     */
    @SuppressWarnings({"PMD.NPathComplexity", "PMD.CognitiveComplexity"})
    public static List<Candidate> rank(List<Track> tracks, DiggoscoreInclusion inclusion,
                                       TrackReadinessProbe probe, int limit) {
        // Nothing to rank and a non-positive limit both give an empty list, before any probe is
        // built or any track is checked.
        if (tracks == null || tracks.isEmpty() || limit <= 0) {
            return List.of();
        }
        // A null probe falls back to default probes. The file-existence check is
        // switched off while ranking and only applied below to the kept candidates.
        TrackReadinessProbe full = probe != null ? probe : new TrackReadinessProbe(null, null, null, null);
        // Same probes as the full one except file existence, which always reports present, so
        // ranking never touches the disk for tracks that end up cut.
        TrackReadinessProbe noDisk = new TrackReadinessProbe(
                t -> false, full.lowQuality(), full.duplicate(), full.missingArtwork());
        List<Candidate> all = new ArrayList<>();
        for (Track track : tracks) {
            if (track == null) {
                continue;
            }
            // Non-fixable checks may still fail here; they are filtered out next and never affect
            // the order.
            Set<ReadinessCheck> failing = TrackReadiness.failing(track, inclusion, noDisk);
            // Streaming FIXABLE rather than the failing set keeps each candidate's checks in
            // declaration order, whatever order the set iterates in.
            List<ReadinessCheck> fixable = FIXABLE.stream()
                    .filter(failing::contains)
                    .toList();
            if (!fixable.isEmpty()) {
                all.add(new Candidate(track, fixable));
            }
        }
        // Negated size sorts descending: a track failing 3 checks comes before one failing 1. Null
        // titles and ids sort as empty strings, so the order is total and repeatable.
        all.sort(Comparator.comparingInt((Candidate c) -> -c.fixable().size())
                .thenComparing(c -> sortKey(c.track().title()))
                .thenComparing(c -> Objects.toString(c.track().id(), "")));
        List<Candidate> out = new ArrayList<>();
        for (Candidate candidate : all) {
            // The limit counts kept candidates, not examined ones: with limit 30 and 2 missing
            // files among the first 32, the 31st and 32nd still get in.
            if (out.size() >= limit) {
                break;
            }
            // Only candidates up to the limit hit the disk.
            if (full.fileMissing().test(candidate.track())) {
                continue;
            }
            out.add(candidate);
        }
        return List.copyOf(out);
    }

    /**
     * The candidate a roll picks, taken modulo the list size so any integer maps
     * to a candidate.
     *
     * @param ranked the ranked candidates (best first)
     * @param roll the randomizer's pick, any integer
     * @return the picked candidate, empty when there are no candidates
     */
    public static Optional<Candidate> pick(List<Candidate> ranked, int roll) {
        if (ranked == null || ranked.isEmpty()) {
            return Optional.empty();
        }
        // floorMod keeps the index in range for negative rolls too: roll -1 on 5 candidates picks
        // index 4.
        return Optional.of(ranked.get(Math.floorMod(roll, ranked.size())));
    }

    private static String sortKey(String title) {
        // Root locale so the case folding, and thus the order, does not change with the machine's
        // default locale.
        return title == null ? "" : title.toLowerCase(Locale.ROOT);
    }
}
