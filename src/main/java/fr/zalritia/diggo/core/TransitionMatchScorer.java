package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.model.Track;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Pure scoring of how well two consecutive tracks of a playlist mix together.
 * Framework-free static utility, like {@link CamelotProximity}.
 *
 * <h2>The three signals (each → 0..100)</h2>
 * <ul>
 *   <li><b>Key</b> (weight {@value #KEY_WEIGHT}) — Camelot wheel: same code → 100,
 *       mix-friendly neighbour → {@value #KEY_NEIGHBOUR_SCORE}, otherwise 0 (clash).</li>
 *   <li><b>BPM</b> (weight {@value #BPM_WEIGHT}) — balance as a % of the outgoing
 *       track: {@code 100·exp(-½·(Δ%/{@value #BPM_SIGMA})²)} (100 at Δ=0). A BPM of 0
 *       → no score.</li>
 *   <li><b>Genre</b> (weight {@value #GENRE_WEIGHT}) — normalized exact equality
 *       → 100; common token (split on {@code / - , &}, whitespace)
 *       → {@value #GENRE_TOKEN_SCORE}; otherwise 0.</li>
 * </ul>
 *
 * <h2>Weighting</h2>
 * The total is {@code Σ(weightᵢ·componentᵢ)} over the <b>available</b> signals, re-normalized
 * by the sum of the active weights — a missing tag removes its signal from the mean without
 * dragging the score down. No usable signal → {@link TransitionMatch#unavailable()}. Rounded
 * to the nearest integer.
 */
public final class TransitionMatchScorer {

    public static final double KEY_WEIGHT = 0.40;
    public static final double BPM_WEIGHT = 0.40;
    public static final double GENRE_WEIGHT = 0.20;

    /** Gaussian width of the BPM balance: Δ% with e⁻¹/² relative weight at 3.5 %. */
    public static final double BPM_SIGMA = 3.5;
    /** Key score for a mix-friendly neighbour on the Camelot wheel. */
    public static final int KEY_NEIGHBOUR_SCORE = 70;
    /** Partial genre score (common token). */
    public static final int GENRE_TOKEN_SCORE = 50;

    /** Weak-link threshold (below: the mix clashes). */
    public static final int WEAK_THRESHOLD = 40;
    /** Threshold "decent/good mix". */
    public static final int GREEN_THRESHOLD = 70;

    private TransitionMatchScorer() {
    }

    /**
     * Scores the transition from {@code prev} to {@code curr}.
     */
    public static TransitionMatch score(Track prev, Track curr) {
        Integer key = keyScore(prev, curr);
        Integer bpm = bpmScore(prev, curr);
        Integer genre = genreScore(prev, curr);
        // Only when all three signals are missing is the pair unavailable; one signal alone is
        // enough for a total.
        if (key == null && bpm == null && genre == null) {
            return TransitionMatch.unavailable();
        }

        double wKey = key != null ? KEY_WEIGHT : 0.0;
        double wBpm = bpm != null ? BPM_WEIGHT : 0.0;
        double wGenre = genre != null ? GENRE_WEIGHT : 0.0;
        // weight is never 0 here, because at least one signal passed the check above.
        double weight = wKey + wBpm + wGenre;
        double weighted = (key != null ? KEY_WEIGHT * key : 0.0)
                + (bpm != null ? BPM_WEIGHT * bpm : 0.0)
                + (genre != null ? GENRE_WEIGHT * genre : 0.0);
        // Re-normalizing keeps missing tags neutral: key 100 and bpm 50 with no genre give
        // (40+20)/0.8 = 75, not 60.
        int total = (int) Math.round(weighted / weight);
        return new TransitionMatch(true, total, key, bpm, genre);
    }

    /**
     * The transition matches between the consecutive tracks of the ordered list: element
     * {@code i} (0-based) scores the transition from {@code tracks[i]} to {@code tracks[i+1]},
     * so the result has {@code tracks.size()-1} entries (empty for fewer than 2 tracks).
     */
    public static List<TransitionMatch> scoreConsecutive(List<Track> tracks) {
        if (tracks == null || tracks.size() < 2) {
            return List.of();
        }
        List<TransitionMatch> out = new ArrayList<>(tracks.size() - 1);
        for (int i = 1; i < tracks.size(); i++) {
            out.add(score(tracks.get(i - 1), tracks.get(i)));
        }
        // The copy makes the result unmodifiable.
        return List.copyOf(out);
    }

    /**
     * Same as {@link #scoreConsecutive(List)} but keyed by the <b>current</b> track's id,
     * so the track rows can look up their transition match directly. The first
     * track of the list has no entry.
     */
    public static Map<String, TransitionMatch> scoreByCurrentId(List<Track> tracks) {
        if (tracks == null || tracks.size() < 2) {
            return Map.of();
        }
        Map<String, TransitionMatch> map = new LinkedHashMap<>();
        for (int i = 1; i < tracks.size(); i++) {
            // Duplicate track ids overwrite earlier entries, so the map can hold fewer than
            // size()-1 entries.
            map.put(tracks.get(i).id(), score(tracks.get(i - 1), tracks.get(i)));
        }
        // Map.copyOf does not keep the insertion order of the LinkedHashMap, and it rejects a null
        // id.
        return Map.copyOf(map);
    }

    /**
     * The playlist's average transition score (mean of the available totals), or
     * {@code null} when no transition carries a usable signal.
     */
    public static Double averageTotal(Collection<TransitionMatch> matches) {
        if (matches == null || matches.isEmpty()) {
            return null;
        }
        // Unavailable transitions are dropped rather than counted as 0, so untagged pairs do not
        // lower the mean.
        int[] avail = matches.stream().filter(TransitionMatch::available).mapToInt(TransitionMatch::total).toArray();
        if (avail.length == 0) {
            return null;
        }
        return Arrays.stream(avail).average().orElseThrow();
    }

    /**
     * The display band of a transition, driven by {@link #WEAK_THRESHOLD} /
     * {@link #GREEN_THRESHOLD}: {@code "green"} (≥ {@value #GREEN_THRESHOLD} — decent or good
     * mix), {@code "amber"} (≥ {@value #WEAK_THRESHOLD} — weak link) or {@code "red"}
     * (below — the mix clashes). {@code "none"} when unavailable.
     */
    public static String band(TransitionMatch m) {
        if (m == null || !m.available()) {
            return "none";
        }
        if (m.total() >= GREEN_THRESHOLD) {
            return "green";
        }
        if (m.total() >= WEAK_THRESHOLD) {
            return "amber";
        }
        return "red";
    }

    /** Mix-friendly key proximity of the two tracks, or {@code null} if no valid key. */
    static Integer keyScore(Track prev, Track curr) {
        // The outgoing track's neighbours come first; an empty list means its key is absent or not
        // a valid Camelot code.
        List<String> friendly = CamelotProximity.mixFriendly(prev.key());
        if (friendly.isEmpty()) {
            return null;
        }
        List<String> currExact = CamelotProximity.exact(curr.key());
        if (currExact.isEmpty()) {
            return null;
        }
        String currCode = currExact.get(0);
        // Same Camelot code as the outgoing track → 100; checked before the neighbours.
        List<String> prevExact = CamelotProximity.exact(prev.key());
        if (prevExact.isEmpty()) {
            return null;
        }
        // Same code is tested before the neighbour list so an identical key scores 100 even if the
        // list also contains it.
        if (currCode.equals(prevExact.get(0))) {
            return 100;
        }
        return friendly.contains(currCode) ? KEY_NEIGHBOUR_SCORE : 0;
    }

    /** BPM balance in % of the outgoing track, or {@code null} if a BPM is absent. */
    static Integer bpmScore(Track prev, Track curr) {
        // Zero or negative bpm means unknown, which also keeps the division by prev.bpm() from
        // hitting zero.
        if (prev.bpm() <= 0 || curr.bpm() <= 0) {
            return null;
        }
        // The difference is relative to the outgoing track: 120 to 126 bpm is 5 %, giving about
        // 100·exp(-0.5·(5/3.5)²) ≈ 36.
        double deltaPct = 100.0 * Math.abs(curr.bpm() - prev.bpm()) / prev.bpm();
        double raw = 100.0 * Math.exp(-0.5 * Math.pow(deltaPct / BPM_SIGMA, 2));
        // The clamp keeps the result within 0..100 before rounding.
        return (int) Math.round(Math.max(0.0, Math.min(100.0, raw)));
    }

    /** Normalized genre proximity, or {@code null} if a genre is absent. */
    static Integer genreScore(Track prev, Track curr) {
        if (prev.genre() == null || curr.genre() == null) {
            return null;
        }
        String a = normalize(prev.genre().name());
        String b = normalize(curr.genre().name());
        // A genre name that is blank after trimming counts as missing, not as a clash.
        if (a.isEmpty() || b.isEmpty()) {
            return null;
        }
        if (a.equals(b)) {
            return 100;
        }
        Set<String> ta = tokens(a);
        Set<String> tb = tokens(b);
        // A name made only of separators has no tokens and scores 0, not null, since both genres
        // were present.
        if (ta.isEmpty() || tb.isEmpty()) {
            return 0;
        }
        // "Indie Dance" vs "Indie Rock": overlap on a shared word (here "indie").
        for (String token : ta) {
            if (tb.contains(token)) {
                return GENRE_TOKEN_SCORE;
            }
        }
        return 0;
    }

    /** NFC-normalized, lowercased and trimmed form (stable comparison key). */
    private static String normalize(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFC)
                .toLowerCase(Locale.ROOT)
                .trim();
    }

    /**
     * Tokens of a normalized genre for the split comparison: split on the frequent
     * separators ({@code / - , &} and whitespace) so that {@code "Electronic / DnB"}
     * exposes {@code electronic} and {@code dnb}.
     */
    private static Set<String> tokens(String normalized) {
        // Runs of separators and whitespace split as one, and empty pieces are dropped, so "rock
        // // pop" gives rock and pop.
        return Arrays.stream(normalized.split("[\\s/\\-,&]+"))
                .map(String::trim)
                .filter(t -> !t.isEmpty())
                .collect(Collectors.toSet());
    }
}
