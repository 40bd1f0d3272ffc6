/*
 * Builds the suggestion summary for a set of tracks: which ones have an alternative hit noticeably
 * longer than themselves, and which ones a caller-supplied predicate flags as low quality. The
 * factory de-dupes tracks by id, then looks up each unique track's cached sidecar through the
 * cache function. Only tracks with a present sidecar count toward searched and are checked for
 * longer versions, so searched never exceeds total.
 */
package fr.zalritia.diggo.core.readiness;

import fr.zalritia.diggo.lib.alternatives.AlternativeHit;
import fr.zalritia.diggo.lib.alternatives.AlternativesResult;
import fr.zalritia.diggo.lib.alternatives.AlternativesSidecar;
import fr.zalritia.diggo.lib.model.Track;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

public record GoFurtherSummary(List<Track> longerVersions,
                               List<Track> lowQuality,
                               int searched,
                               int total) {

    /**
     * List.copyOf makes both lists immutable and rejects null lists or elements; the factory only
     * ever passes non-null lists of non-null tracks.
     */
    public GoFurtherSummary {
        longerVersions = List.copyOf(longerVersions);
        lowQuality = List.copyOf(lowQuality);
    }

    public static GoFurtherSummary of(List<Track> tracks,
                                      Function<String, Optional<AlternativesSidecar>> cache,
                                      BiPredicate<String, String> dismissed,
                                      Predicate<Track> lowQuality) {
        // De-dupe by track id so a track repeated across playlists counts once and is
        // never double-listed in the suggestion.
        final Map<String, Track> unique = new LinkedHashMap<>();
        if (tracks != null) {
            for (final Track t : tracks) {
                // Tracks with a null id are dropped entirely, so they count in neither total nor
                // searched.
                if (t != null && t.id() != null) {
                    unique.putIfAbsent(t.id(), t);
                }
            }
        }
        final List<Track> longer = new ArrayList<>();
        final List<Track> low = new ArrayList<>();
        int searched = 0;
        for (final Track t : unique.values()) {
            final Optional<AlternativesSidecar> sidecar =
                    cache == null ? Optional.empty() : cache.apply(t.id());
            // A cache that returns null is treated like an empty Optional.
            if (sidecar != null && sidecar.isPresent()) {
                searched++;
                if (hasLongerVersion(t, sidecar.get(), dismissed)) {
                    longer.add(t);
                }
            }
            // The low-quality test runs whether or not a sidecar exists.
            if (lowQuality != null && lowQuality.test(t)) {
                low.add(t);
            }
        }
        return new GoFurtherSummary(longer, low, searched, unique.size());
    }

    /** {@code true} when one of {@code track}'s searched, non-dismissed, different hits
     *  is more than 10 seconds longer than the track itself. */
    private static boolean hasLongerVersion(final Track track,
                                            final AlternativesSidecar sidecar,
                                            final BiPredicate<String, String> dismissed) {
        if (track.length() == null || sidecar.sources() == null) {
            return false;
        }
        // getSeconds drops any fractional second of the track length.
        final long own = track.length().getSeconds();
        for (final AlternativesSidecar.SourceEntry entry : sidecar.sources().values()) {
            // Only sources that finished in the OK state are considered, and ones without a hit
            // list are skipped.
            if (entry == null || entry.state() != AlternativesResult.State.OK || entry.hits() == null) {
                continue;
            }
            for (final AlternativeHit hit : entry.hits()) {
                if (hit == null || hit.sameTrack() || hit.durationSec() == null) {
                    continue;
                }
                if (dismissed != null && dismissed.test(track.id(), hit.dismissalKey())) {
                    continue;
                }
                // The comparison is strict: for a 200 s track, a 210 s hit does not count, but a
                // 211 s hit does.
                if (hit.durationSec() > own + 10L) {
                    return true;
                }
            }
        }
        return false;
    }
}
