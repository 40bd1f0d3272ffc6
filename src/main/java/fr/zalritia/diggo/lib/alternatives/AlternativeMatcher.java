package fr.zalritia.diggo.lib.alternatives;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

/**
 * Decides whether a marketplace candidate is worth surfacing for a local track.
 *
 * <p>A candidate survives when its identity core equals the local one, or when one core is a
 * whole-word sequence of the other and either an artist token is shared or both cores have at
 * least two words. Confidence is SURE for an exact identity-core equality (POSSIBLE when that
 * core is a single word with no shared artist and no version label), POSSIBLE for a
 * word-sequence match. By default a candidate with an equal core and a duration within 2 s of
 * the local track is rejected as the current track itself.
 */
public final class AlternativeMatcher {
    private AlternativeMatcher() {}

    public record Match(
            LocalAlternative.Confidence confidence,
            boolean sharedArtist,
            boolean equalCore,
            VersionLabel label) {}

    /**
     * Classify a candidate (artist tokens e.g. via {@link #artistTokens(String)}) against the
     * local track, rejecting the current track itself.
     *
     * @return the match, or empty when the candidate should be filtered out
     */
    public static Optional<Match> classify(
            String curTitle,
            Set<String> curArtists,
            Long curSec,
            String candTitle,
            Set<String> candArtists,
            Long candSec) {
        // The public entry point always rejects the current track itself.
        return classify(curTitle, curArtists, curSec, candTitle, candArtists, candSec, true);
    }

    /** Classify with explicit control over the current-track guard. */
    static Optional<Match> classify(
            String curTitle,
            Set<String> curArtists,
            Long curSec,
            String candTitle,
            Set<String> candArtists,
            Long candSec,
            boolean rejectNearIdentical) {
        // Both artist sets are passed so that either side's artist names can be taken out of both
        // titles, giving comparable cores.
        Set<String> artists = new LinkedHashSet<>(curArtists);
        artists.addAll(candArtists);
        String curId = TitleCore.identityCore(curTitle, artists);
        String candId = TitleCore.identityCore(candTitle, artists);
        // A title made only of artist names or noise leaves an empty core and is never matched.
        if (curId.isBlank() || candId.isBlank()) {
            return Optional.empty();
        }
        boolean equal = curId.equals(candId);
        // Within 2 s counts as near-identical: for example, 300 s against 302 s is rejected, but
        // 300 s against 303 s is kept.
        if (rejectNearIdentical && equal && curSec != null && candSec != null
                && Math.abs(curSec - candSec) <= LocalAlternativesFinder.NEAR_IDENTICAL_DURATION_SECONDS) {
            // Same identity core and near-identical duration: the current track itself.
            return Optional.empty();
        }
        // Shared needs both sides to have artist tokens; two empty sets never count as shared.
        boolean shared = !curArtists.isEmpty() && !candArtists.isEmpty() && curArtists.stream().anyMatch(candArtists::contains);
        VersionLabel label = VersionLabelDetector.detect(candTitle).orElse(null);
        LocalAlternative.Confidence confidence;
        if (equal) {
            // A generic one-word title by another artist without a version label is only a guess.
            boolean genericOneWord = TitleCore.wordCount(candId) == 1 && !shared && label == null;
            confidence = genericOneWord ? LocalAlternative.Confidence.POSSIBLE : LocalAlternative.Confidence.SURE;
        } else {
            // Either core may contain the other, so both longer and shorter titles can match.
            if (!TitleCore.containsWordSequence(candId, curId) && !TitleCore.containsWordSequence(curId, candId)) {
                return Optional.empty();
            }
            // A word-sequence match needs a shared artist or at least two words on both sides.
            if (!shared && Math.min(TitleCore.wordCount(curId), TitleCore.wordCount(candId))
                    < LocalAlternativesFinder.MIN_WORDS_FOR_POSSIBLE_WITHOUT_ARTIST) {
                return Optional.empty();
            }
            confidence = LocalAlternative.Confidence.POSSIBLE;
        }
        return Optional.of(new Match(confidence, shared, equal, label));
    }

    /** Candidate artist tokens (convenience for callers). */
    public static Set<String> artistTokens(String rawArtist) {
        return TitleCore.artistTokens(rawArtist);
    }
}
