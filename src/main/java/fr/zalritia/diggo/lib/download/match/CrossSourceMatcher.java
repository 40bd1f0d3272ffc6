/*
 * Sorts source candidates into an exact, fuzzy or no match for one origin track. Exact means an
 * equal ISRC when that check is enabled, or equal normalized artist and title plus durations
 * within DurationMatch tolerance. One exact hit wins outright. Several exact hits are returned as
 * FUZZY so none is picked automatically. Only when nothing is exact does the weaker fuzzy test run
 * over every candidate.
 */
package fr.zalritia.diggo.lib.download.match;

import fr.zalritia.diggo.lib.download.OriginTrack;
import fr.zalritia.diggo.lib.download.SourceCandidate;
import fr.zalritia.diggo.lib.download.importplan.ArtistTitleMatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class CrossSourceMatcher {

    /**
     * Minimum remixAwareTitleScore for a candidate whose artist already matches; the comparison is
     * >=, so a score of exactly 0.60 passes.
     */
    private static final double FUZZY_TITLE_THRESHOLD = 0.60;

    private CrossSourceMatcher() {
    }

    public static CrossSourceMatchResult classify(
            OriginTrack origin,
            List<SourceCandidate> candidates,
            boolean isrcExactPreferred) {
        // A null origin ISRC makes isrcMatch false, so this overload decides exactness by artist,
        // title and duration only.
        return classify(origin, candidates, isrcExactPreferred, null, Map.of());
    }

    public static CrossSourceMatchResult classify(
            OriginTrack origin,
            List<SourceCandidate> candidates,
            boolean isrcExactPreferred,
            String originIsrc,
            Map<String, String> candidateIsrcByExternalId) {
        // A null or empty candidate list returns NONE before any matching.
        if (candidates == null || candidates.isEmpty()) {
            return CrossSourceMatchResult.none();
        }
        List<SourceCandidate> exactMatches = new ArrayList<>();
        for (SourceCandidate c : candidates) {
            if (isExact(origin, c, isrcExactPreferred, originIsrc, candidateIsrcByExternalId)) {
                exactMatches.add(c);
            }
        }
        if (exactMatches.size() == 1) {
            return CrossSourceMatchResult.exact(exactMatches.get(0));
        }
        // Ambiguous exact hits become FUZZY carrying only those exact candidates, not the full
        // list.
        if (exactMatches.size() > 1) {
            return CrossSourceMatchResult.fuzzy(exactMatches);
        }
        List<SourceCandidate> fuzzy = new ArrayList<>();
        for (SourceCandidate c : candidates) {
            if (isFuzzy(origin, c)) {
                fuzzy.add(c);
            }
        }
        if (!fuzzy.isEmpty()) {
            return CrossSourceMatchResult.fuzzy(fuzzy);
        }
        return CrossSourceMatchResult.none();
    }

    private static boolean isExact(
            OriginTrack origin,
            SourceCandidate candidate,
            boolean isrcExactPreferred,
            String originIsrc,
            Map<String, String> candidateIsrcByExternalId) {
        // The ISRC is consulted only when preferred, and a miss falls through to the artist, title
        // and duration test instead of rejecting.
        if (isrcExactPreferred && isrcMatch(originIsrc, candidate, candidateIsrcByExternalId)) {
            return true;
        }
        if (!ArtistTitleMatcher.normalizedArtistTitleEqual(
                origin.artist(), origin.title(), candidate.artist(), candidate.title())) {
            return false;
        }
        Integer originDur = origin.durationSeconds();
        Integer candDur = candidate.durationSeconds();
        // A missing duration on either side rules out an exact match even when artist and title
        // agree.
        if (originDur == null || candDur == null) {
            return false;
        }
        return DurationMatch.withinTolerance(originDur, candDur);
    }

    private static boolean isrcMatch(
            String originIsrc,
            SourceCandidate candidate,
            Map<String, String> candidateIsrcByExternalId) {
        if (originIsrc == null || originIsrc.isBlank()) {
            return false;
        }
        // ISRCs are looked up by the candidate's external id; a candidate absent from the map
        // never matches by ISRC.
        String candIsrc = candidateIsrcByExternalId.get(candidate.externalId());
        if (candIsrc == null || candIsrc.isBlank()) {
            return false;
        }
        return normalizeIsrc(originIsrc).equals(normalizeIsrc(candIsrc));
    }

    private static String normalizeIsrc(String isrc) {
        // Ignores surrounding whitespace and case, so " ab12 " equals "AB12".
        return isrc.strip().toUpperCase(Locale.ROOT);
    }

    private static boolean isFuzzy(OriginTrack origin, SourceCandidate candidate) {
        String originArtist = origin.artist() != null ? origin.artist() : "";
        String candArtist = candidate.artist() != null ? candidate.artist() : "";
        // Null artists become empty strings, so two null artists count as equal here and the title
        // decides.
        if (!ArtistTitleMatcher.normalizeText(originArtist).equals(ArtistTitleMatcher.normalizeText(candArtist))) {
            return false;
        }
        String originTitle = origin.title() != null ? origin.title() : "";
        String candTitle = candidate.title() != null ? candidate.title() : "";
        if (ArtistTitleMatcher.normalizedArtistTitleEqual(originArtist, originTitle, candArtist, candTitle)) {
            return true;
        }
        // Titles not equal after normalization still pass when the remix-aware score reaches
        // FUZZY_TITLE_THRESHOLD.
        double score = ArtistTitleMatcher.remixAwareTitleScore(originTitle, candTitle);
        return score >= FUZZY_TITLE_THRESHOLD;
    }
}
