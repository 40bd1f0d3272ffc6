package fr.zalritia.diggo.library.rekordbox.internal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Utilities for detecting hierarchy corruption in a {@code ParentID}-style self-referencing table
 * like {@code djmdPlaylist} and {@code djmdMyTag}.
 *
 * <p>Two shapes of corruption are detected:
 * <ul>
 *   <li><b>Orphan</b> – {@code ParentID} points to an {@code ID} that isn't in the table.</li>
 *   <li><b>Cycle</b> – following {@code ParentID} around a chain eventually revisits a row, with no
 *       root at the end.</li>
 * </ul>
 *
 * <p>Both functions normalize {@code null}, blank, and the string {@code "root"} to "no parent" so
 * callers can treat any of these as a root and do not have to check each spelling.
 */
public final class ParentIdGraph {

    private ParentIdGraph() {}

    /**
     * All rows in {@code table} for which {@code ParentID} is non-empty and does not match any
     * {@code ID} in the same table.
     */
    public static List<Orphan> findOrphans(Connection conn, String table) throws SQLException {
        Objects.requireNonNull(conn, "conn");
        requireAllowedTable(table);
        // Soft-deleted rows are not in the map, so a parent that is only soft-deleted makes its
        // child an orphan.
        Map<String, String> parentById = loadParentMap(conn, table);
        Map<String, String> nameById = loadNames(conn, table);
        List<Orphan> orphans = new ArrayList<>();
        for (Map.Entry<String, String> e : parentById.entrySet()) {
            String parent = e.getValue();
            if (parent == null) {
                continue;
            }
            if (!parentById.containsKey(parent)) {
                // A row with a null Name gets its null stored in the map, so getOrDefault returns
                // null, not "".
                orphans.add(new Orphan(e.getKey(), nameById.getOrDefault(e.getKey(), ""), parent));
            }
        }
        return List.copyOf(orphans);
    }

    /**
     * All cycles in {@code table} in the {@code ParentID} graph. Rows already explored under other
     * walks are skipped, so each row is visited once.
     *
     * <p>For each cycle, the returned record contains the list of {@code ID}s that continuously
     * reference each other (starting anywhere on the cycle). Rows whose parent chain simply ends
     * at a root are not reported.
     */
    public static List<Cycle> findCycles(Connection conn, String table) throws SQLException {
        Objects.requireNonNull(conn, "conn");
        requireAllowedTable(table);
        Map<String, String> parentById = loadParentMap(conn, table);
        Set<String> globallySeen = new HashSet<>();
        Set<Set<String>> uniqueRings = new LinkedHashSet<>();
        List<Cycle> cycles = new ArrayList<>();
        for (String start : parentById.keySet()) {
            // Rows reached in an earlier walk are skipped, so each row is added to a path at most
            // once overall.
            if (globallySeen.contains(start)) {
                continue;
            }
            List<String> path = new ArrayList<>();
            Set<String> onPath = new HashSet<>();
            String current = start;
            while (current != null) {
                if (onPath.contains(current)) {
                    // Found a cycle starting at `current` (which appears in `path`).
                    int idx = path.indexOf(current);
                    List<String> ring = path.subList(idx, path.size());
                    Set<String> ringSet = new HashSet<>(ring);
                    // The same loop reached from different entry points would yield rotated lists;
                    // comparing as sets keeps only the first one seen.
                    if (uniqueRings.add(ringSet)) {
                        cycles.add(new Cycle(List.copyOf(ring)));
                    }
                    break;
                }
                // Reaching a row from an earlier walk means this chain joins an already explored
                // one, so any cycle on it was already recorded.
                if (globallySeen.contains(current)) {
                    // We already walked through this chain; no new cycle on this tree.
                    break;
                }
                path.add(current);
                onPath.add(current);
                globallySeen.add(current);
                // A parent that is missing from the map also returns null here and ends the walk
                // like a root.
                current = parentById.get(current);
            }
        }
        return List.copyOf(cycles);
    }

    /** Lightweight record for a single cycle: the {@code ID}s participating in the loop. */
    public record Cycle(List<String> memberIds) {
        public Cycle {
            memberIds = List.copyOf(memberIds);
        }
    }

    /** Lightweight record for an orphaned {@code ParentID} pointer. */
    public record Orphan(String id, String name, String missingParentId) {
    }

    /** Treat {@code null}, blank and the sentinel {@code "root"} as "no parent". */
    public static String normalizeParent(String parentId) {
        // The comparison is case-sensitive, and a blank ID is never kept as a parent.
        if (parentId == null || parentId.isBlank() || "root".equals(parentId)) {
            return null;
        }
        return parentId;
    }

    private static Map<String, String> loadParentMap(Connection conn, String table) throws SQLException {
        Map<String, String> parentById = new HashMap<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT ID, ParentID FROM " + table + " WHERE rb_local_deleted = 0");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // With duplicate IDs, the last row read wins.
                parentById.put(rs.getString(1), normalizeParent(rs.getString(2)));
            }
        }
        return parentById;
    }

    private static Map<String, String> loadNames(Connection conn, String table) throws SQLException {
        Map<String, String> names = new HashMap<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT ID, Name FROM " + table + " WHERE rb_local_deleted = 0");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                names.put(rs.getString(1), rs.getString(2));
            }
        }
        return names;
    }

    private static void requireAllowedTable(String table) {
        // Hard allow-list, since the table name is concatenated into SQL.
        if (!"djmdPlaylist".equals(table) && !"djmdMyTag".equals(table)) {
            throw new IllegalArgumentException("unsupported hierarchy table: " + table);
        }
    }
}
