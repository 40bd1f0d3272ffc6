package fr.zalritia.diggo.lib.alternatives;

import fr.zalritia.diggo.lib.filter.SystemArtistFilter;
import fr.zalritia.diggo.lib.model.Track;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Classifies a shop listing against the current track. A listing with the same identity core, a
 * shared artist, the same version label ({@code Original Mix} counting as none) and close durations
 * is the same track: {@code SURE} with {@code sameTrack=true}. Anything else is left to
 * {@link AlternativeMatcher}.
 */
public final class ShopMatcher {

    /** Largest duration difference, in seconds, still read as the same track. */
    public static final long SAME_TRACK_DURATION_SECONDS = 10L;

    private static final int SCORE_BASE = 10;
    private static final int SCORE_SAME_TRACK = 100;
    private static final int SCORE_SHARED_ARTIST = 50;
    private static final int SCORE_EQUAL_CORE = 5;
    private static final int SCORE_LABEL = 3;

    private ShopMatcher() {}

    /**
     * @param sameTrack same identity core, same version label, shared artist, durations agree
     */
    public record Match(
            LocalAlternative.Confidence confidence,
            boolean sameTrack,
            boolean sharedArtist,
            boolean equalCore,
            VersionLabel label) {
    }

    /**
     * Classifies a shop listing ({@code candTitle}/{@code candArtists}/{@code candSec}) against the
     * current track ({@code curTitle}/{@code curArtists}/{@code curSec}).
     *
     * <p>Empty when either identity core is blank. Otherwise the listing is the same track when both
     * identity cores are equal, an artist is shared, the version labels agree and the durations, when
     * both known, differ by at most {@link #SAME_TRACK_DURATION_SECONDS}.
     *
     * <p>Otherwise {@link AlternativeMatcher#classify} decides, except that an equal core without a
     * shared artist is never more than {@code POSSIBLE}.
     */
    public static Optional<Match> classify(final String curTitle,
                                           final Set<String> curArtists,
                                           final Long curSec,
                                           final String candTitle,
                                           final Set<String> candArtists,
                                           final Long candSec) {
        // Artist names of both sides are stripped from both titles.
        final Set<String> scoringArtists = new LinkedHashSet<>(curArtists);
        // The union is used so the artist words of either side are stripped from both titles, and
        // the two cores stay comparable.
        scoringArtists.addAll(candArtists);

        final String curId = TitleCore.identityCore(curTitle, scoringArtists);
        final String candId = TitleCore.identityCore(candTitle, scoringArtists);
        if (!curId.isBlank() && !candId.isBlank()) {
            // Two empty artist sets never count as shared.
            final boolean sharedArtist = !curArtists.isEmpty() && !candArtists.isEmpty()
                    && curArtists.stream().anyMatch(candArtists::contains);
            final boolean equalCore = curId.equals(candId);
            final Optional<VersionLabel> candLabel = VersionLabelDetector.detect(candTitle);
            final VersionLabel curCompared = comparableLabel(VersionLabelDetector.detect(curTitle).orElse(null));
            final VersionLabel candCompared = comparableLabel(candLabel.orElse(null));
            // An unknown duration on either side never blocks the same-track match. A 10-second
            // gap still matches, 11 does not.
            final boolean durationsClose = curSec == null || candSec == null
                    || Math.abs(curSec - candSec) <= SAME_TRACK_DURATION_SECONDS;
            if (equalCore && sharedArtist && Objects.equals(curCompared, candCompared) && durationsClose) {
                return Optional.of(new Match(
                        LocalAlternative.Confidence.SURE, true, sharedArtist, true, candLabel.orElse(null)));
            }
            // The trailing false argument tells AlternativeMatcher to run without its own
            // same-track handling here.
            return AlternativeMatcher.classify(curTitle, curArtists, curSec, candTitle, candArtists, candSec,
                    false)
                    // An equal core without a shared artist is at most POSSIBLE.
                    .map(m -> new Match(m.equalCore() && !m.sharedArtist() ? LocalAlternative.Confidence.POSSIBLE : m.confidence(),
                            false, m.sharedArtist(), m.equalCore(), m.label()));
        }
        return Optional.empty();
    }

    /** An {@code Original Mix} is compared as no label at all. */
    private static VersionLabel comparableLabel(final VersionLabel label) {
        return label == VersionLabel.ORIGINAL_MIX ? null : label;
    }

    /** Higher is better. */
    public static int score(final Match match) {
        // Example: same track, shared artist, equal core, labelled gives 10+100+50+5+3 = 168. A
        // bare match gives 10.
        return SCORE_BASE
                + (match.sameTrack() ? SCORE_SAME_TRACK : 0)
                + (match.sharedArtist() ? SCORE_SHARED_ARTIST : 0)
                + (match.equalCore() ? SCORE_EQUAL_CORE : 0)
                + (match.label() != null ? SCORE_LABEL : 0);
    }

    /** Primary-artist tokens of the current track, or empty when its artist is a placeholder. */
    public static Set<String> currentArtists(final Track track) {
        // The placeholder check runs first, so a placeholder artist is never tokenized.
        if (SystemArtistFilter.isRekordboxPlaceholder(track) || track.artist() == null) {
            return Set.of();
        }
        return AlternativeMatcher.artistTokens(track.artist().name());
    }

    /** Positive duration in seconds, or {@code null} when unknown. */
    public static Long currentSeconds(final Track track) {
        // A zero or negative length counts as unknown, and sub-second parts are dropped.
        if (track.length() == null || track.length().getSeconds() <= 0) {
            return null;
        }
        return track.length().getSeconds();
    }

}
