package fr.zalritia.diggo.lib.catalog;

import fr.zalritia.diggo.lib.alternatives.ProbableMatchRule;
import fr.zalritia.diggo.lib.download.importplan.ArtistTitleMatcher;
import fr.zalritia.diggo.lib.model.Track;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The library-presence decision over a source playlist: which of its rows are already owned, and
 * how — an exact match found through {@link ArtistTitleMatcher}, or a probable one found through
 * {@link ProbableMatchRule}.
 */
public final class CatalogLibraryPresence {

    private CatalogLibraryPresence() {}

    /** How strongly a playlist row matches the library. */
    public enum Kind {
        /** An exact match is owned. */
        EXACT,
        /** A probable match is owned. */
        PROBABLE
    }

    /**
     * The best present library match for one playlist row: the owned track's id and how it matched.
     *
     * @param trackId the owned local track's id
     * @param kind exact or probable
     */
    public record Presence(String trackId, Kind kind) {}

    /**
     * Maps row id to the owned local track id for rows present under exact matching only.
     */
    public static Map<String, String> of(List<Track> library, List<CatalogTrackRow> rows) {
        Map<String, String> present = new HashMap<>();
        if (library == null || library.isEmpty() || rows == null || rows.isEmpty()) {
            return present;
        }
        ArtistTitleMatcher matcher = ArtistTitleMatcher.index(library);
        for (CatalogTrackRow row : rows) {
            exactTrack(matcher, row).ifPresent(track -> present.put(row.id(), track.id()));
        }
        return present;
    }

    /**
     * Maps row id to the best library {@link Presence} for each matched row: exact where an exact
     * match is owned, else the first probable match in library order. A row with no plausible owned
     * counterpart is absent.
     */
    public static Map<String, Presence> classify(List<Track> library, List<CatalogTrackRow> rows) {
        Map<String, Presence> found = new HashMap<>();
        if (library == null || library.isEmpty() || rows == null || rows.isEmpty()) {
            return found;
        }
        ArtistTitleMatcher matcher = ArtistTitleMatcher.index(library);
        // Null library entries are dropped so that candidates and sides stay index-aligned for the
        // lookup below.
        List<Track> candidates = library.stream().filter(t -> t != null).toList();
        List<ProbableMatchRule.Side> sides = candidates.stream()
                .map(CatalogLibraryPresence::sideOf)
                .toList();
        for (CatalogTrackRow row : rows) {
            // Rows without an id or with a blank artist or title are skipped before the probable
            // rule, which could otherwise match on empty text.
            if (row.id() == null || blank(row.artist()) || blank(row.title())) {
                continue;
            }
            Optional<Track> exact = exactTrack(matcher, row);
            if (exact.isPresent()) {
                found.put(row.id(), new Presence(exact.get().id(), Kind.EXACT));
                continue;
            }
            ProbableMatchRule.Side hit =
                    ProbableMatchRule.side(row.title(), row.artist(), secondsOf(row.durationMs()));
            // The first probable hit in library order wins; later, possibly closer, candidates are
            // not compared.
            for (int i = 0; i < sides.size(); i++) {
                if (ProbableMatchRule.isProbable(sides.get(i), hit)) {
                    found.put(row.id(), new Presence(candidates.get(i).id(), Kind.PROBABLE));
                    break;
                }
            }
        }
        return found;
    }

    private static Optional<Track> exactTrack(ArtistTitleMatcher matcher, CatalogTrackRow row) {
        if (row.id() == null || blank(row.artist()) || blank(row.title())) {
            return Optional.empty();
        }
        Integer seconds =
                row.durationMs() == null ? null : (int) Math.round(row.durationMs() / 1000.0);
        return matcher.findExact(row.artist(), row.title(), seconds);
    }

    private static ProbableMatchRule.Side sideOf(Track track) {
        String artist = track.artist() != null && track.artist().name() != null
                ? track.artist().name()
                : "";
        String title = track.title() == null ? "" : track.title();
        // A zero or negative length counts as unknown, the same as a missing one.
        Long seconds = track.length() != null && track.length().getSeconds() > 0
                ? track.length().getSeconds()
                : null;
        return ProbableMatchRule.side(title, artist, seconds);
    }

    private static Long secondsOf(Long durationMs) {
        return durationMs == null ? null : Math.round(durationMs / 1000.0);
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }
}
