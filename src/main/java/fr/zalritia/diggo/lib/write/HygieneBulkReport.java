package fr.zalritia.diggo.lib.write;

/**
 * The outcome of a bulk hygiene pass over the collection: how many empty
 * playlists were removed, how many entities were purged, and how many
 * soft-deleted rows were purged.
 */
public record HygieneBulkReport(int emptyPlaylistsRemoved,
                                int entitiesPurged,
                                int softDeletedPurged) {

    /** Sum of the three counts — a one-line "the pass did something" check. */
    public int total() {
        // Plain int addition with no overflow guard; every count is expected to be non-negative,
        // so a zero total means the pass changed nothing.
        return emptyPlaylistsRemoved + entitiesPurged + softDeletedPurged;
    }
}
