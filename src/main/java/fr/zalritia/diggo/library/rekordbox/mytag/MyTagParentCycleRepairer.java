/*
 * Breaks ParentID cycles in djmdMyTag by setting a cycle member's ParentID to "root" and giving
 * that row a new rb_local_usn. repair asks ParentIdGraph for the cycles and promotes the first
 * member of each one. It then scans again and promotes every member of any cycle that is still
 * there and has not been promoted yet. The Report holds the cycle count from the first scan and
 * the IDs whose update touched a row.
 */
package fr.zalritia.diggo.library.rekordbox.mytag;

import fr.zalritia.diggo.library.rekordbox.internal.ParentIdGraph;
import fr.zalritia.diggo.library.rekordbox.write.RbLocalUsn;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Promotes one member of each {@code djmdMyTag} ParentID cycle to a root node. */
public final class MyTagParentCycleRepairer {

    /**
     * cyclesFound counts only the first scan, so cycles found in the second pass do not raise it.
     */
    public record Report(int cyclesFound, List<String> nodesPromotedToRoot) {
        public Report {
            nodesPromotedToRoot = List.copyOf(nodesPromotedToRoot);
        }

        public boolean changed() {
            return !nodesPromotedToRoot.isEmpty();
        }
    }

    private MyTagParentCycleRepairer() {
    }

    public static Report repair(Connection conn) throws SQLException {
        Objects.requireNonNull(conn, "conn");
        List<ParentIdGraph.Cycle> cycles = ParentIdGraph.findCycles(conn, "djmdMyTag");
        List<String> promoted = new ArrayList<>();
        for (ParentIdGraph.Cycle cycle : cycles) {
            // getFirst throws NoSuchElementException if a cycle comes back with no members.
            String id = cycle.memberIds().getFirst();
            if (promoteToRoot(conn, id)) {
                promoted.add(id);
            }
        }
        // Any cycle still present after the first pass gets all its members promoted.
        for (ParentIdGraph.Cycle leftover : ParentIdGraph.findCycles(conn, "djmdMyTag")) {
            for (String id : leftover.memberIds()) {
                // The contains check is a linear scan of the list, and it stops an ID from being
                // listed or updated twice.
                if (!promoted.contains(id) && promoteToRoot(conn, id)) {
                    promoted.add(id);
                }
            }
        }
        return new Report(cycles.size(), promoted);
    }

    private static boolean promoteToRoot(Connection conn, String id) throws SQLException {
        // The USN is taken before the UPDATE runs, so one is used even when no row matches.
        int usn = RbLocalUsn.next(conn, "djmdMyTag");
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE djmdMyTag SET ParentID = ?, rb_local_usn = ? WHERE ID = ? AND rb_local_deleted = 0")) {
            ps.setString(1, "root");
            ps.setInt(2, usn);
            ps.setString(3, id);
            // Returns false when the ID does not exist or the row is soft-deleted, and such IDs
            // stay out of the report.
            return ps.executeUpdate() > 0;
        }
    }
}
