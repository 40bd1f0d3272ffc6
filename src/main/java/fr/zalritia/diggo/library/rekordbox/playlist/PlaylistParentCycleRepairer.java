/*
 * Repairs the djmdPlaylist tree by setting ParentID to "root" on one member of each cycle, then on
 * any cycle member still looping, then on every orphan. Cycles and orphans are both read before
 * any update, so the orphan list reflects the tree as it was at the start. Each promotion writes a
 * new rb_local_usn, and the Report counts come from those first scans.
 */
package fr.zalritia.diggo.library.rekordbox.playlist;

import fr.zalritia.diggo.library.rekordbox.internal.ParentIdGraph;
import fr.zalritia.diggo.library.rekordbox.write.RbLocalUsn;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Promotes one member of each {@code djmdPlaylist} ParentID cycle, and every orphan, to a root node. */
public final class PlaylistParentCycleRepairer {

    public record Report(int cyclesFound, int orphansFound, List<String> nodesPromotedToRoot) {
        public Report {
            nodesPromotedToRoot = List.copyOf(nodesPromotedToRoot);
        }

        public boolean changed() {
            return !nodesPromotedToRoot.isEmpty();
        }
    }

    private PlaylistParentCycleRepairer() {
    }

    public static Report repair(Connection conn) throws SQLException {
        Objects.requireNonNull(conn, "conn");
        List<PlaylistParentCycleFinder.Cycle> cycles = PlaylistParentCycleFinder.find(conn);
        // Read before the cycle fixes, so a row only becomes an orphan candidate if it was one at
        // the start.
        List<ParentIdGraph.Orphan> orphans = ParentIdGraph.findOrphans(conn, "djmdPlaylist");
        List<String> promoted = new ArrayList<>();
        for (PlaylistParentCycleFinder.Cycle cycle : cycles) {
            // getFirst throws NoSuchElementException if a cycle has no members.
            String id = cycle.memberIds().getFirst();
            if (promoteToRoot(conn, id)) {
                promoted.add(id);
            }
        }
        // The tree is scanned twice here, once for the emptiness test and once for the loop.
        if (!PlaylistParentCycleFinder.find(conn).isEmpty()) {
            for (PlaylistParentCycleFinder.Cycle leftover : PlaylistParentCycleFinder.find(conn)) {
                for (String id : leftover.memberIds()) {
                    if (!promoted.contains(id) && promoteToRoot(conn, id)) {
                        promoted.add(id);
                    }
                }
            }
        }
        for (ParentIdGraph.Orphan orphan : orphans) {
            // A row already promoted while breaking a cycle is skipped, so each ID shows up in the
            // report at most once.
            if (!promoted.contains(orphan.id()) && promoteToRoot(conn, orphan.id())) {
                promoted.add(orphan.id());
            }
        }
        return new Report(cycles.size(), orphans.size(), promoted);
    }

    private static boolean promoteToRoot(Connection conn, String id) throws SQLException {
        int usn = RbLocalUsn.next(conn, "djmdPlaylist");
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE djmdPlaylist SET ParentID = ?, rb_local_usn = ? WHERE ID = ? AND rb_local_deleted = 0")) {
            ps.setString(1, "root");
            ps.setInt(2, usn);
            ps.setString(3, id);
            // False when the ID is missing or soft-deleted, and then the ID is not reported.
            return ps.executeUpdate() > 0;
        }
    }
}
