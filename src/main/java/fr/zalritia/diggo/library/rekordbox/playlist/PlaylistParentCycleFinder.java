/*
 * Finds ParentID cycles in djmdPlaylist by calling ParentIdGraph and wrapping each result in this
 * package's own Cycle record.
 */
package fr.zalritia.diggo.library.rekordbox.playlist;

import fr.zalritia.diggo.library.rekordbox.internal.ParentIdGraph;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/** Finds ParentID cycles in {@code djmdPlaylist}. */
public final class PlaylistParentCycleFinder {

    public record Cycle(List<String> memberIds) {
        public Cycle {
            // Copied into an immutable list, so later changes to the source list do not show here.
            memberIds = List.copyOf(memberIds);
        }

        static Cycle from(ParentIdGraph.Cycle cycle) {
            return new Cycle(cycle.memberIds());
        }
    }

    private PlaylistParentCycleFinder() {
    }

    public static List<Cycle> find(Connection conn) throws SQLException {
        return ParentIdGraph.findCycles(conn, "djmdPlaylist").stream()
                .map(Cycle::from)
                .toList();
    }

    /**
     * Package-private pass-through so other playlist classes can use the same parent
     * normalisation.
     */
    static String normalizeParent(String parentId) {
        return ParentIdGraph.normalizeParent(parentId);
    }
}
