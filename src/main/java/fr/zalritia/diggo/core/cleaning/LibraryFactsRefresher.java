/*
 * Applies the side effects that a library write reported by refreshing the matching cached facts
 * through a Backend, in this order: artwork first, then filesystem probes, then similarity.
 * Artwork is updated for a single track when an id is given and the artwork warmup is ready;
 * otherwise a full rescan over all current tracks is requested.
 */
package fr.zalritia.diggo.core.cleaning;

import fr.zalritia.diggo.lib.artwork.ArtworkLoader;
import fr.zalritia.diggo.lib.model.Track;

import java.util.List;

/**
 * After a library mutation, refreshes the derived probes named by the given {@link WriteEffects}.
 */
public final class LibraryFactsRefresher {

    /** Facade over the backend state this coordinator must keep coherent. */
    public interface Backend {
        LibraryWarmup warmup();

        List<Track> tracks();

        void refreshFilesystemProbes();

        void refreshSimilarity();
    }

    private final Backend backend;

    public LibraryFactsRefresher(Backend backend) {
        this.backend = backend;
    }

    public void apply(WriteEffects effects) {
        apply(effects, null, null);
    }

    /** Like {@link #apply(WriteEffects)} but hints a targeted artwork update. */
    public void apply(WriteEffects effects, String trackId) {
        apply(effects, trackId, null);
    }

    /** Like {@link #apply(WriteEffects, String)} with a known artwork presence ({@code null} to probe the track). */
    public void apply(WriteEffects effects, String trackId, Boolean artworkPresent) {
        // Null effects, or effects with no flag set, do nothing.
        if (effects == null || !effects.any()) {
            return;
        }
        if (effects.artwork()) {
            refreshArtwork(trackId, artworkPresent);
        }
        if (effects.filesystem()) {
            backend.refreshFilesystemProbes();
        }
        if (effects.similarity()) {
            backend.refreshSimilarity();
        }
    }

    private void refreshArtwork(String trackId, Boolean artworkPresent) {
        LibraryWarmup warmup = backend.warmup();
        if (warmup == null) {
            return;
        }
        List<Track> tracks = backend.tracks();
        if (trackId != null && warmup.artworkReady()) {
            Track found = findTrack(tracks, trackId);
            if (found == null) {
                // The id no longer matches any track, so its artwork entry is dropped instead of
                // refreshed.
                warmup.removeArtworkTrack(trackId);
                return;
            }
            // A presence value supplied by the caller avoids probing; when it is null, presence is
            // the inverse of ArtworkLoader.isMissingArtwork on the found track.
            boolean present = artworkPresent != null
                    ? artworkPresent
                    : !ArtworkLoader.isMissingArtwork(found);
            warmup.refreshArtworkFor(found, present);
        } else {
            warmup.requestArtworkRescan(tracks);
        }
    }

    private static fr.zalritia.diggo.lib.model.Track findTrack(List<fr.zalritia.diggo.lib.model.Track> tracks, String id) {
        // Linear search by id. Calling equals on id means a track with a null id never matches,
        // and id is non-null here because refreshArtwork checks it first.
        if (tracks == null) {
            return null;
        }
        for (fr.zalritia.diggo.lib.model.Track track : tracks) {
            if (id.equals(track.id())) {
                return track;
            }
        }
        return null;
    }
}
