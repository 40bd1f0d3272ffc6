package fr.zalritia.diggo.core.discover;

import fr.zalritia.diggo.lib.alternatives.AlternativeHit;
import fr.zalritia.diggo.lib.alternatives.ProbableMatchRule;
import fr.zalritia.diggo.lib.alternatives.TitleCore;
import fr.zalritia.diggo.lib.model.Artist;
import fr.zalritia.diggo.lib.model.Track;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Duplicate matcher for Discover: a source hit is "already in the library" when a current
 * library track has the exact normalized title+artist core and a compatible duration;
 * otherwise the first probable match (per {@link ProbableMatchRule}) is reported.
 */
public final class LibraryMatcher {

    /** Exact or probable corroboration. */
    public enum MatchKind { EXACT, PROBABLE }

    /** What matched: the track id plus the corroboration kind. */
    public record LibraryMatch(String trackId, MatchKind kind) { }

    /** Max allowed difference between two known durations to call them compatible. */
    public static final long DURATION_TOLERANCE_SECONDS = 3;

    /** Title-similarity minimum for a probable match. */
    static final double PROBABLE_TITLE_THRESHOLD = 0.6;

    /** Build a reusable index when checking several hits against the same library. */
    public Index index(List<Track> tracks) {
        List<Entry> entries = new ArrayList<>();
        if (tracks != null) {
            for (Track track : tracks) {
                if (track == null) {
                    continue;
                }
                String artistName = artistName(track);
                // A null title is stored as "" so the probable rule always gets a non-null raw
                // title.
                entries.add(new Entry(track.id(),
                        track.title() == null ? "" : track.title(),
                        TitleCore.core(track.title()),
                        TitleCore.core(artistName),
                        ProbableMatchRule.significantArtistTokens(artistName),
                        seconds(track.length())));
            }
        }
        return new Index(entries);
    }

    /** Id of the first exactly matching library track, or empty. */
    public Optional<String> match(AlternativeHit hit, List<Track> libraryTracks) {
        return index(libraryTracks).match(hit);
    }

    /** Match kind (exact or probable) and id of the first compatible library track. */
    public Optional<LibraryMatch> find(AlternativeHit hit, List<Track> libraryTracks) {
        return index(libraryTracks).find(hit);
    }

    /** Library id pre-indexed by normalized title+artist. */
    private record Entry(String id, String rawTitle, String titleCore, String artistCore,
            Set<String> artistTokens, Long seconds) { }

    /** In-memory title+artist index for linear duplicate checks. */
    public static final class Index {
        private final List<Entry> entries;

        private Index(List<Entry> entries) {
            this.entries = entries;
        }

        /** Exact match only. */
        public Optional<String> match(AlternativeHit hit) {
            return find(hit).filter(m -> m.kind() == MatchKind.EXACT)
                    .map(LibraryMatch::trackId);
        }

        /** First exact match (title core + artist core + compatible duration), else the
         * first probable match on raw titles, artist tokens and duration. */
        public Optional<LibraryMatch> find(AlternativeHit hit) {
            String title = TitleCore.core(hit.title());
            String artist = TitleCore.core(hit.artist());
            // A hit whose title or artist core is empty never matches, even against library tracks
            // that also have empty cores.
            if (title.isEmpty() || artist.isEmpty()) {
                return Optional.empty();
            }
            Long hitSeconds = hit.durationSec() == null ? null : hit.durationSec().longValue();
            // Every entry is tried for an exact match before any probable match, so an exact match
            // later in the list beats an earlier probable one.
            for (Entry entry : entries) {
                if (entry.titleCore().equals(title)
                        && entry.artistCore().equals(artist)
                        && ProbableMatchRule.durationCompatible(entry.seconds(), hitSeconds)) {
                    return Optional.of(new LibraryMatch(entry.id(), MatchKind.EXACT));
                }
            }
            // The probable check gets the hit's raw title but the core of its artist, matching how
            // Entry stores rawTitle and artistCore.
            ProbableMatchRule.Side hitSide = new ProbableMatchRule.Side(
                    hit.title(), artist,
                    ProbableMatchRule.significantArtistTokens(hit.artist()), hitSeconds);
            for (Entry entry : entries) {
                if (ProbableMatchRule.isProbable(
                        new ProbableMatchRule.Side(entry.rawTitle(), entry.artistCore(),
                                entry.artistTokens(), entry.seconds()),
                        hitSide)) {
                    return Optional.of(new LibraryMatch(entry.id(), MatchKind.PROBABLE));
                }
            }
            return Optional.empty();
        }
    }

    private static String artistName(Track track) {
        Artist artist = track.artist();
        return artist != null && artist.name() != null ? artist.name() : "";
    }

    private static Long seconds(java.time.Duration length) {
        // Zero or negative lengths become null, meaning the duration is unknown rather than zero
        // seconds.
        return length != null && length.getSeconds() > 0 ? length.getSeconds() : null;
    }

}
