package fr.zalritia.diggo.lib.artwork;

import fr.zalritia.diggo.lib.model.Track;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * One pass of {@link ArtworkLoader#hasArtwork} over a list of tracks (run in
 * parallel, since it reads files), kept as the set of track ids that have a
 * cover so filters and counts can ask again without touching the disk.
 */
public final class ArtworkIndex {

    private final Set<String> withArtwork;

    private ArtworkIndex(Set<String> withArtwork) {
        this.withArtwork = withArtwork;
    }

    /** Probes every track of {@code tracks} once. */
    public static ArtworkIndex build(List<Track> tracks) {
        Set<String> ids = tracks.parallelStream()
                .filter(ArtworkLoader::hasArtwork)
                .map(Track::id)
                .collect(Collectors.toUnmodifiableSet());
        return new ArtworkIndex(ids);
    }

    /** How many of the indexed tracks have a cover. */
    public int countWithArtwork() {
        return withArtwork.size();
    }

    /** True when the track had no cover when the index was built (or was not indexed). */
    public boolean isMissingArtwork(Track track) {
        return !withArtwork.contains(track.id());
    }
}
