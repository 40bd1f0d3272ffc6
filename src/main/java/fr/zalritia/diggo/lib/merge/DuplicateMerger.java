package fr.zalritia.diggo.lib.merge;

import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.model.Cue;
import fr.zalritia.diggo.lib.model.PlaylistRef;
import fr.zalritia.diggo.lib.model.Track;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Pure domain helper: read-only computation of the per-pair details a UI needs
 * to show before the user commits, without performing the DB rewrite or the
 * file move.
 */
public final class DuplicateMerger {

    private DuplicateMerger() {
    }

    /**
     * Compose a {@link MergePreview} of what {@code keepId} / {@code removeId}
     * would look like post-merge, without performing it. Resolves both ids
     * against the library; both must be visible.
     *
     * @throws fr.zalritia.diggo.lib.DiggoException when either track id can't be
     *                                              resolved to a visible track
     */
    public static MergePreview preview(TrackLibrary lib, String keepId, String removeId) {
        // Both lookups run before any cue or playlist query, so an unknown id fails fast with a
        // DiggoException and nothing else is read.
        Track kept = requireVisible(lib, keepId);
        Track removed = requireVisible(lib, removeId);

        // When the library exposes no cue provider, both cue lists fall back to empty. The preview
        // then shows no conflict instead of failing.
        List<Cue> keptCues = lib.cues().map(p -> p.cuesOf(keepId)).orElse(List.of());
        List<Cue> removedCues = lib.cues().map(p -> p.cuesOf(removeId)).orElse(List.of());

        // Playlists use the same fallback: a missing provider gives empty lists, so every
        // duplicate ref lands in neither bucket.
        List<PlaylistRef> keptPlaylists = lib.playlists().map(p -> p.playlistsOf(keepId)).orElse(List.of());
        List<PlaylistRef> removedPlaylists = lib.playlists().map(p -> p.playlistsOf(removeId)).orElse(List.of());

        // Split the duplicate's playlist references into those shared with
        // the kept track and those only the duplicate has.
        Set<String> keptPlaylistIds = keptPlaylists.stream()
                .map(PlaylistRef::playlistId)
                .collect(Collectors.toSet());
        List<PlaylistRef> sharedPlaylists = new ArrayList<>();
        List<PlaylistRef> removedOnlyPlaylists = new ArrayList<>();
        // Only the duplicate's refs are partitioned, matched by playlist id alone. Two refs of the
        // duplicate in one shared playlist both count as shared.
        for (PlaylistRef ref : removedPlaylists) {
            if (keptPlaylistIds.contains(ref.playlistId())) {
                sharedPlaylists.add(ref);
            } else {
                removedOnlyPlaylists.add(ref);
            }
        }

        // The playlist buckets are copied to immutable lists. The cue lists are passed as the
        // provider returned them.
        return new MergePreview(kept, removed, keptCues, removedCues,
                List.copyOf(sharedPlaylists), List.copyOf(removedOnlyPlaylists));
    }

    /**
     * An empty Optional from trackById covers both a missing track and one that is not visible;
     * the message does not tell them apart.
     */
    private static Track requireVisible(TrackLibrary lib, String trackId) {
        return lib.trackById(trackId)
                .orElseThrow(() -> new DiggoException("Track not found or not visible: " + trackId));
    }
}
