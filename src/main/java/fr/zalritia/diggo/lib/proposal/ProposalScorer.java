package fr.zalritia.diggo.lib.proposal;

import fr.zalritia.diggo.lib.util.EditDistance;

import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.stats.CamelotWheel;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scores proposals against the track they are meant for and drops the unlikely ones.
 * <p>
 * The score adds, with the weights of a {@link ScoringConfig}: the exact or fuzzy title and
 * artist agreement, the same genre, tempo, key and year, and a duration term that fades with the
 * gap between the two lengths (a Gaussian of width {@code sigmaSec}). Proposals scoring below
 * {@code minScore} are dropped, except when the track has neither a title nor an artist: there
 * is then nothing to compare against, and every proposal is kept.
 */
public final class ProposalScorer {

    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern NON_ALNUM = Pattern.compile("[^\\p{L}\\p{N}]+");
    private static final Pattern BRACKETS = Pattern.compile("[(\\[][^)\\]]*[)\\]]");
    private static final Pattern YEAR = Pattern.compile("(\\d{4})");

    /** Similarity (1 − edit distance / longer length) from which two texts count as close. */
    private static final double FUZZY_SIMILARITY = 0.8;

    private ProposalScorer() {
    }

    /**
     * Scores every proposal, keeps those reaching the minimum score and returns them best first
     * (equal scores keep their input order).
     */
    public static List<TrackProposal> scoreAndFilter(Track track, List<TrackProposal> proposals, ScoringConfig config) {
        if (proposals == null || proposals.isEmpty()) {
            return List.of();
        }
        ScoringConfig cfg = config != null ? config : ScoringConfig.defaults();
        // Only a title or an artist name gives something to compare against. Without either, the
        // score is just genre, tempo, key, year and duration, and the minimum score is not
        // applied.
        boolean comparable = !isBlank(track.title()) || (track.artist() != null && !isBlank(track.artist().name()));
        List<TrackProposal> scored = new ArrayList<>(proposals.size());
        for (TrackProposal proposal : proposals) {
            if (proposal == null) {
                continue;
            }
            TrackProposal withScore = proposal.withScore(score(track, proposal, cfg));
            if (!comparable || withScore.score() >= cfg.minScore()) {
                scored.add(withScore);
            }
        }
        // List.sort is stable and the reversed comparator still returns 0 for equal scores, so
        // ties keep their input order.
        scored.sort(Comparator.comparingDouble(TrackProposal::score).reversed());
        // Null proposals were skipped above, so every element is non-null, as List.copyOf
        // requires. The result is unmodifiable.
        return List.copyOf(scored);
    }

    /** The confidence score of one proposal for the track. */
    static double score(Track track, TrackProposal proposal, ScoringConfig cfg) {
        // A proposal without fields gets only the duration term, since every field lookup below
        // then yields null.
        Map<String, String> fields = proposal.fields() != null ? proposal.fields() : Map.of();
        double score = 0.0;

        score += textScore(track.title(), fields.get("title"), cfg.titleExact(), cfg.titleFuzzy(), true);
        score += textScore(track.artist() != null ? track.artist().name() : null, fields.get("artist"),
                cfg.artistExact(), cfg.artistFuzzy(), false);

        String genre = fields.get("genre");
        if (track.genre() != null && !isBlank(track.genre().name()) && !isBlank(genre)
                && fold(track.genre().name()).equals(fold(genre))) {
            score += cfg.genreBoost();
        }

        Double bpm = parseDouble(fields.get("bpm"));
        if (bpm != null && bpm > 0 && track.bpm() > 0 && sameTempo(track.bpm(), bpm)) {
            score += cfg.bpmBoost();
        }

        String key = fields.get("key");
        if (track.key() != null && !isBlank(track.key().name()) && !isBlank(key) && sameKey(track.key().name(), key)) {
            score += cfg.keyBoost();
        }

        String year = fields.get("year");
        if (track.year() > 0 && !isBlank(year)) {
            Matcher m = YEAR.matcher(year);
            // The first run of four ASCII digits counts as the year, so "2019-05-01" gives 2019.
            // Four digits cannot overflow parseInt.
            if (m.find() && Integer.parseInt(m.group(1)) == track.year()) {
                score += cfg.yearBoost();
            }
        }

        Long proposalMs = proposal.durationMs();
        if (proposalMs != null && proposalMs > 0 && track.length() != null && track.length().toMillis() > 0) {
            // With the defaults (durationBoost 3.0, sigmaSec 15), a 15 s gap adds 3.0 × e^−0.5 ≈
            // 1.82 and a 30 s gap adds 3.0 × e^−2 ≈ 0.41.
            double gapSec = Math.abs(track.length().toMillis() - proposalMs) / 1000.0;
            if (cfg.sigmaSec() > 0) {
                score += cfg.durationBoost() * Math.exp(-(gapSec * gapSec) / (2 * cfg.sigmaSec() * cfg.sigmaSec()));
            } else if (gapSec < 1.0) {
                score += cfg.durationBoost();
            }
        }
        return score;
    }

    /**
     * {@code exact} when both texts fold alike, {@code fuzzy} when they are close, else 0. Titles
     * are also compared without their bracketed parts ("Song (Original Mix)" is close to "Song");
     * artists also match on shared names ("A feat. B" is close to "A").
     */
    private static double textScore(String library, String proposed, double exact, double fuzzy, boolean title) {
        if (isBlank(library) || isBlank(proposed)) {
            return 0.0;
        }
        String a = fold(library);
        String b = fold(proposed);
        // Text made only of punctuation or marks folds to empty and never matches anything.
        if (a.isEmpty() || b.isEmpty()) {
            return 0.0;
        }
        if (a.equals(b)) {
            return exact;
        }
        if (EditDistance.similarity(a, b) >= FUZZY_SIMILARITY) {
            return fuzzy;
        }
        if (title) {
            // Brackets are removed from the raw text before folding, because fold turns them into
            // spaces. "Song (Original Mix)" gives "song". The empty check stops two all-bracket
            // titles from matching on nothing.
            String coreA = fold(BRACKETS.matcher(library).replaceAll(" "));
            String coreB = fold(BRACKETS.matcher(proposed).replaceAll(" "));
            if (!coreA.isEmpty() && coreA.equals(coreB)) {
                return fuzzy;
            }
        } else {
            // Splitting on one space is enough because fold has already collapsed every separator
            // run into a single space. "a feat b" contains {"a"} and so matches "A".
            Set<String> wordsA = new HashSet<>(Arrays.asList(a.split(" ")));
            Set<String> wordsB = new HashSet<>(Arrays.asList(b.split(" ")));
            if (wordsA.containsAll(wordsB) || wordsB.containsAll(wordsA)) {
                return fuzzy;
            }
        }
        return 0.0;
    }

    /**
     * 128 BPM matches 64.5, because 64.5 × 2 = 129 is within one BPM.
     */
    private static boolean sameTempo(double library, double proposed) {
        // Half and double tempo are the same beat counted differently.
        return Math.abs(library - proposed) <= 1.0
                || Math.abs(library * 2 - proposed) <= 1.0
                || Math.abs(library - proposed * 2) <= 1.0;
    }

    private static boolean sameKey(String library, String proposed) {
        String codeA = CamelotWheel.extractCode(library.trim().toUpperCase(Locale.ROOT));
        String codeB = CamelotWheel.extractCode(proposed.trim().toUpperCase(Locale.ROOT));
        // When either text yields no Camelot code, the keys are compared as folded text instead.
        if (codeA != null && codeB != null) {
            return codeA.equals(codeB);
        }
        return fold(library).equals(fold(proposed));
    }

    /** Accents removed, lower-cased, punctuation runs read as one space. */
    private static String fold(String s) {
        // NFKD splits "é" into "e" plus a combining mark, which MARKS then removes.
        String decomposed = Normalizer.normalize(s, Normalizer.Form.NFKD);
        String noMarks = MARKS.matcher(decomposed).replaceAll("").toLowerCase(Locale.ROOT);
        return NON_ALNUM.matcher(noMarks).replaceAll(" ").trim();
    }


    private static Double parseDouble(String value) {
        if (isBlank(value)) {
            return null;
        }
        try {
            // A comma is accepted as the decimal separator, so "128,5" reads as 128.5. Unparseable
            // text yields null, and the tempo term is skipped.
            return Double.parseDouble(value.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
