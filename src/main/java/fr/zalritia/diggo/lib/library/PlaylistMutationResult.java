package fr.zalritia.diggo.lib.library;

/**
 * Result of a playlist mutation, carrying the id of anything the operation created.
 *
 * @param createdId created playlist or folder id, null for in-place mutations
 * @param added     true when an add-track mutation inserted membership
 * @param emptiedPlaylistId playlist left empty by the mutation, or null when none
 * @param emptiedPlaylistName display name for {@code emptiedPlaylistId}, null when none
 */
public record PlaylistMutationResult(String createdId, boolean added, String emptiedPlaylistId,
                                     String emptiedPlaylistName) {

    public static PlaylistMutationResult none() {
        // An in-place mutation that created nothing, inserted nothing and emptied no playlist.
        return new PlaylistMutationResult(null, false, null, null);
    }

    public static PlaylistMutationResult created(String id) {
        return new PlaylistMutationResult(id, false, null, null);
    }

    /**
     * inserted is false when the track was already a member, so callers can tell a no-op add from
     * a real insert.
     */
    public static PlaylistMutationResult added(boolean inserted) {
        return new PlaylistMutationResult(null, inserted, null, null);
    }

    public static PlaylistMutationResult emptied(String playlistId, String playlistName) {
        return new PlaylistMutationResult(null, false, playlistId, playlistName);
    }

    public boolean playlistEmptied() {
        // A blank id counts as not emptied, as does null.
        return emptiedPlaylistId != null && !emptiedPlaylistId.isBlank();
    }
}
