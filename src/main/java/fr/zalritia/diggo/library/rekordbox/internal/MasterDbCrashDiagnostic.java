/*
 * Collects crash-oriented metrics from one Rekordbox-style SQLite connection and compares two such
 * connections. snapshot runs the fixed COUNT_QUERIES, reads DBVersion, asks ParentIdGraph for
 * cycles and orphans in the playlist and MyTag tables, walks playlist parent chains for the
 * deepest one, and gathers active playlist IDs, per-table row counts and page statistics into an
 * immutable Snapshot. Some failures become -1 values or notes, while the hierarchy, self-parent
 * and playlist-ID queries throw. compare snapshots both sides, emits only differing metrics in a
 * fixed order, then queries each connection again for playlist details, so both must stay open
 * until it returns.
 */
package fr.zalritia.diggo.library.rekordbox.internal;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Compare two {@code master.db} files, focusing on row counts and the parent-ID hierarchy of
 * playlists and MyTags.
 */
public final class MasterDbCrashDiagnostic {

    /** Snapshot of everything we consider crash-relevant for one database. */
    public record Snapshot(
            Map<String, Long> counts,
            String dbVersion,
            int playlistCycles,
            int playlistOrphans,
            int myTagCycles,
            int myTagOrphans,
            int playlistMaxDepth,
            int playlistSelfParents,
            Set<String> playlistIds,
            Map<String, Long> tableCounts,
            long pageCount,
            long pageSize,
            long freelistCount,
            List<String> notes
    ) {
        /**
         * The copies make the record unmodifiable; Map.copyOf, Set.copyOf and List.copyOf throw on
         * null elements, so callers must not pass null keys, values or IDs.
         */
        public Snapshot {
            counts = Map.copyOf(counts);
            playlistIds = Set.copyOf(playlistIds);
            tableCounts = Map.copyOf(tableCounts);
            notes = List.copyOf(notes);
        }

        /** Approximate size of the SQLite file (page_count × page_size). */
        public long approxBytes() {
            return pageCount * pageSize;
        }
    }

    /** Human-readable diff between two snapshots (only meaningful deltas are listed). */
    public record Diff(Snapshot left, Snapshot right, List<String> lines) {
        public Diff {
            lines = List.copyOf(lines);
        }
    }

    /**
     * Each entry is "key|SQL"; snapshot splits at the first '|', so a key must not contain '|'
     * although the SQL may. Every query must return one numeric value, and the list order becomes
     * the order of counts in snapshots, diffs and printouts.
     */
    private static final List<String> COUNT_QUERIES = List.of(
            // Content / library rows
            "content_active|SELECT COUNT(*) FROM djmdContent WHERE rb_local_deleted = 0 AND ServiceID = 0 AND FolderPath IS NOT NULL",
            "content_soft_deleted|SELECT COUNT(*) FROM djmdContent WHERE rb_local_deleted = 1",
            // Playlists / folders / smart lists
            "playlist_active|SELECT COUNT(*) FROM djmdPlaylist WHERE rb_local_deleted = 0",
            "playlist_soft_deleted|SELECT COUNT(*) FROM djmdPlaylist WHERE rb_local_deleted = 1",
            "playlist_folders|SELECT COUNT(*) FROM djmdPlaylist WHERE rb_local_deleted = 0 AND Attribute = 1",
            "playlist_smart|SELECT COUNT(*) FROM djmdPlaylist WHERE rb_local_deleted = 0 AND Attribute = 4",
            "playlist_attr_other|SELECT COUNT(*) FROM djmdPlaylist WHERE rb_local_deleted = 0 AND Attribute NOT IN (0, 1, 4)",
            "playlist_blank_name|SELECT COUNT(*) FROM djmdPlaylist WHERE rb_local_deleted = 0 AND (Name IS NULL OR Name = '')",
            "smart_empty_smartlist|SELECT COUNT(*) FROM djmdPlaylist WHERE rb_local_deleted = 0 AND Attribute = 4 AND (SmartList IS NULL OR SmartList = '')",
            "nonsmart_with_smartlist|SELECT COUNT(*) FROM djmdPlaylist WHERE rb_local_deleted = 0 AND Attribute != 4 AND SmartList IS NOT NULL AND SmartList != ''",
            "smartlist_huge|SELECT COUNT(*) FROM djmdPlaylist WHERE rb_local_deleted = 0 AND length(SmartList) > 100000",
            // Playlist ↔ track mapping
            "song_playlist_active|SELECT COUNT(*) FROM djmdSongPlaylist WHERE rb_local_deleted = 0",
            "song_playlist_dangling_playlist|SELECT COUNT(*) FROM djmdSongPlaylist sp WHERE sp.rb_local_deleted = 0 AND NOT EXISTS (SELECT 1 FROM djmdPlaylist p WHERE p.ID = sp.PlaylistID AND p.rb_local_deleted = 0)",
            "song_playlist_dangling_content|SELECT COUNT(*) FROM djmdSongPlaylist sp WHERE sp.rb_local_deleted = 0 AND NOT EXISTS (SELECT 1 FROM djmdContent c WHERE c.ID = sp.ContentID AND c.rb_local_deleted = 0)",
            // MyTags
            "mytag_active|SELECT COUNT(*) FROM djmdMyTag WHERE rb_local_deleted = 0",
            "mytag_soft_deleted|SELECT COUNT(*) FROM djmdMyTag WHERE rb_local_deleted = 1",
            // Other tables
            "cue_active|SELECT COUNT(*) FROM djmdCue WHERE rb_local_deleted = 0",
            "cue_dangling_content|SELECT COUNT(*) FROM djmdCue cu WHERE cu.rb_local_deleted = 0 AND NOT EXISTS (SELECT 1 FROM djmdContent c WHERE c.ID = cu.ContentID AND c.rb_local_deleted = 0)",
            "history_active|SELECT COUNT(*) FROM djmdHistory WHERE rb_local_deleted = 0",
            "hotcue_bank_active|SELECT COUNT(*) FROM djmdHotCueBanklist WHERE rb_local_deleted = 0",
            "related_tracks_active|SELECT COUNT(*) FROM djmdRelatedTracks WHERE rb_local_deleted = 0"
    );

    private MasterDbCrashDiagnostic() {}

    /** Collect a full snapshot of one {@code master.db} connection. */
    public static Snapshot snapshot(Connection conn) throws SQLException {
        Objects.requireNonNull(conn, "conn");
        Map<String, Long> counts = new LinkedHashMap<>();
        List<String> notes = new ArrayList<>();
        // A failing query stores -1 plus a note instead of aborting, so a database lacking one
        // table still yields the other counts.
        for (String spec : COUNT_QUERIES) {
            int bar = spec.indexOf('|');
            String key = spec.substring(0, bar);
            String sql = spec.substring(bar + 1);
            try {
                counts.put(key, scalar(conn, sql));
            } catch (SQLException e) {
                counts.put(key, -1L);
                notes.add("count failed for " + key + ": " + e.getMessage());
            }
        }

        String dbVersion = readDbVersion(conn, notes);

        // Unlike the counts, these hierarchy calls and the queries below up to loadPlaylistIds let
        // SQLException escape, so a database without djmdPlaylist or djmdMyTag fails the whole
        // snapshot.
        int playlistCycles = ParentIdGraph.findCycles(conn, "djmdPlaylist").size();
        int playlistOrphans = ParentIdGraph.findOrphans(conn, "djmdPlaylist").size();
        int myTagCycles = ParentIdGraph.findCycles(conn, "djmdMyTag").size();
        int myTagOrphans = ParentIdGraph.findOrphans(conn, "djmdMyTag").size();
        int maxDepth = maxParentDepth(conn, "djmdPlaylist");
        // Compares raw ID to ParentID without normalization; such a row also appears in findCycles
        // as a one-member ring, so it raises playlistCycles too.
        int selfParents = (int) scalar(conn,
                "SELECT COUNT(*) FROM djmdPlaylist\n" +
                "WHERE rb_local_deleted = 0 AND ID IS NOT NULL AND ID = ParentID\n");

        Set<String> playlistIds = loadPlaylistIds(conn);
        Map<String, Long> tableCounts = loadTableCounts(conn, notes);

        long pageCount = pragmaLong(conn, "page_count", notes);
        long pageSize = pragmaLong(conn, "page_size", notes);
        long freelistCount = pragmaLong(conn, "freelist_count", notes);

        return new Snapshot(
                counts,
                dbVersion,
                playlistCycles,
                playlistOrphans,
                myTagCycles,
                myTagOrphans,
                maxDepth,
                selfParents,
                playlistIds,
                tableCounts,
                pageCount,
                pageSize,
                freelistCount,
                notes
        );
    }

    /**
     * Compare {@code left} to {@code right}.
     * Lines list crash-relevant metrics first, then tables whose row count changed, then playlist IDs
     * present on one side only.
     */
    public static Diff compare(Connection left, Connection right) throws SQLException {
        // Both snapshots are complete before any line is built; the connections are used again
        // further down for per-playlist details.
        Snapshot a = snapshot(left);
        Snapshot b = snapshot(right);
        List<String> lines = new ArrayList<>();

        if (!Objects.equals(a.dbVersion(), b.dbVersion())) {
            lines.add("DBVersion left=" + a.dbVersion() + " right=" + b.dbVersion());
        }
        // Both snapshots draw keys from COUNT_QUERIES, so the key sets match and the -1 default
        // only matters if they ever diverge. A failed count (-1) against 0 shows as delta=+1.
        for (String key : a.counts().keySet()) {
            long lv = a.counts().getOrDefault(key, -1L);
            long rv = b.counts().getOrDefault(key, -1L);
            if (lv != rv) {
                // Example output: key content_active with left=10 and right=12 gives "left=10
                // right=12  delta=+2".
                lines.add(String.format("count %-22s  left=%d  right=%d  delta=%+d", key, lv, rv, rv - lv));
            }
        }
        if (a.playlistCycles() != b.playlistCycles()) {
            lines.add("playlistCycles left=" + a.playlistCycles() + " right=" + b.playlistCycles());
        }
        if (a.playlistOrphans() != b.playlistOrphans()) {
            lines.add("playlistOrphans left=" + a.playlistOrphans() + " right=" + b.playlistOrphans());
        }
        if (a.myTagCycles() != b.myTagCycles()) {
            lines.add("myTagCycles left=" + a.myTagCycles() + " right=" + b.myTagCycles());
        }
        if (a.myTagOrphans() != b.myTagOrphans()) {
            lines.add("myTagOrphans left=" + a.myTagOrphans() + " right=" + b.myTagOrphans());
        }
        if (a.playlistMaxDepth() != b.playlistMaxDepth()) {
            lines.add("playlistMaxDepth left=" + a.playlistMaxDepth() + " right=" + b.playlistMaxDepth());
        }
        if (a.playlistSelfParents() != b.playlistSelfParents()) {
            lines.add("playlistSelfParents left=" + a.playlistSelfParents() + " right=" + b.playlistSelfParents());
        }
        // One combined line is emitted if any of the three page figures differ, showing all of
        // them for both sides.
        if (a.pageCount() != b.pageCount() || a.pageSize() != b.pageSize() || a.freelistCount() != b.freelistCount()) {
            lines.add(String.format("sqlite pages left=%d×%d (%d bytes, freelist=%d) right=%d×%d (%d bytes, freelist=%d)",
                    a.pageCount(), a.pageSize(), a.approxBytes(), a.freelistCount(),
                    b.pageCount(), b.pageSize(), b.approxBytes(), b.freelistCount()));
        }

        // Table deltas, largest absolute change first.
        Set<String> allTables = new TreeSet<>();
        // The union covers tables present on one side only; a missing or uncountable table reads
        // as 0, so a 50-row table dropped on the right gives delta=-50.
        allTables.addAll(a.tableCounts().keySet());
        allTables.addAll(b.tableCounts().keySet());
        List<String> tableDeltas = new ArrayList<>();
        for (String table : allTables) {
            long lv = a.tableCounts().getOrDefault(table, 0L);
            long rv = b.tableCounts().getOrDefault(table, 0L);
            if (lv != rv) {
                tableDeltas.add(String.format("table %-28s left=%d  right=%d  delta=%+d", table, lv, rv, rv - lv));
            }
        }
        // Deltas are parsed back out of the formatted text. List.sort is stable, so equal
        // magnitudes keep the alphabetical order from the TreeSet; deltas +3, -40, +7 sort to -40,
        // +7, +3.
        tableDeltas.sort((x, y) -> {
            long dx = Math.abs(parseDelta(x));
            long dy = Math.abs(parseDelta(y));
            return Long.compare(dy, dx);
        });
        // At most 20 table lines are kept; the rest are summarized in one count line.
        int tableLimit = Math.min(20, tableDeltas.size());
        for (int i = 0; i < tableLimit; i++) {
            lines.add(tableDeltas.get(i));
        }
        if (tableDeltas.size() > tableLimit) {
            lines.add("table deltas truncated (" + (tableDeltas.size() - tableLimit) + " more)");
        }

        // Which playlist IDs exist on one side only.
        Set<String> onlyLeft = new TreeSet<>(a.playlistIds());
        onlyLeft.removeAll(b.playlistIds());
        Set<String> onlyRight = new TreeSet<>(b.playlistIds());
        onlyRight.removeAll(a.playlistIds());
        // The counts line is always added, even when both sides hold the same IDs.
        lines.add("playlistIds only-in-left=" + onlyLeft.size() + " only-in-right=" + onlyRight.size());
        // The sets are TreeSets, so the 15-item sample is the first IDs in string order, where
        // "10" sorts before "9".
        appendSample(lines, "only-in-left sample", onlyLeft, 15);
        appendSample(lines, "only-in-right sample", onlyRight, 15);

        // Each described ID costs one query on the side that holds it, so left-only IDs are looked
        // up in left and right-only IDs in right.
        appendPlaylistDetails(lines, "only-in-left detail", left, onlyLeft, 20);
        appendPlaylistDetails(lines, "only-in-right detail", right, onlyRight, 20);

        if (lines.isEmpty()) {
            lines.add("No differences in crash-oriented counters (hierarchy / counts).");
        }
        return new Diff(a, b, lines);
    }

    /** Pretty-print one snapshot. */
    public static void formatSnapshot(String label, Snapshot s, Appendable out) throws IOException {
        // A null DBVersion, from an empty or unreadable djmdProperty, prints as "?"; failed counts
        // print as -1.
        out.append("=== ").append(label).append(" ===\n");
        out.append("  DBVersion              ").append(s.dbVersion() == null ? "?" : s.dbVersion()).append('\n');
        out.append(String.format("  sqlite pages           %d × %d = %d bytes (freelist=%d)%n",
                s.pageCount(), s.pageSize(), s.approxBytes(), s.freelistCount()));
        for (Map.Entry<String, Long> e : s.counts().entrySet()) {
            out.append(String.format("  %-22s %d%n", e.getKey(), e.getValue()));
        }
        out.append("  playlistCycles         ").append(String.valueOf(s.playlistCycles())).append('\n');
        out.append("  playlistOrphans        ").append(String.valueOf(s.playlistOrphans())).append('\n');
        out.append("  myTagCycles            ").append(String.valueOf(s.myTagCycles())).append('\n');
        out.append("  myTagOrphans           ").append(String.valueOf(s.myTagOrphans())).append('\n');
        out.append("  playlistMaxDepth       ").append(String.valueOf(s.playlistMaxDepth())).append('\n');
        out.append("  playlistSelfParents    ").append(String.valueOf(s.playlistSelfParents())).append('\n');
        out.append("  playlistIdCount        ").append(String.valueOf(s.playlistIds().size())).append('\n');
        out.append("  tableCount             ").append(String.valueOf(s.tableCounts().size())).append('\n');
        for (String note : s.notes()) {
            out.append("  note: ").append(note).append('\n');
        }
    }

    /**
     * Reads the number after the last "delta=", so a table name containing that text cannot
     * confuse it. Long.parseLong accepts the leading '+' from %+d, so "delta=+5" gives 5 and
     * "delta=-12" gives -12; anything unparsable becomes 0 and sorts last.
     */
    private static long parseDelta(String line) {
        int idx = line.lastIndexOf("delta=");
        if (idx < 0) {
            return 0L;
        }
        try {
            return Long.parseLong(line.substring(idx + 6).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Empty sets add nothing; the limit applies in the set's own iteration order.
     */
    private static void appendSample(List<String> lines, String label, Set<String> ids, int limit) {
        if (ids.isEmpty()) {
            return;
        }
        List<String> sample = ids.stream().limit(limit).toList();
        lines.add(label + " (" + ids.size() + "): " + String.join(", ", sample));
    }

    private static void appendPlaylistDetails(List<String> lines,
                                              String label,
                                              Connection conn,
                                              Set<String> ids,
                                              int limit) throws SQLException {
        if (ids.isEmpty()) {
            return;
        }
        int n = 0;
        for (String id : ids) {
            // The post-increment check describes the first limit IDs; with 25 IDs and limit 20,
            // the 21st adds "truncated (5 more)" and stops, while exactly 20 IDs adds no
            // truncation line.
            if (n++ >= limit) {
                lines.add(label + " truncated (" + (ids.size() - limit) + " more)");
                break;
            }
            lines.add(label + ": " + describePlaylist(conn, id));
        }
    }

    /**
     * Looks the row up by ID alone, without the rb_local_deleted filter, and returns "(missing
     * row)" when no row matches. The scalar subquery counts only active song links for that
     * playlist.
     */
    private static String describePlaylist(Connection conn, String id) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT Name, Attribute, ParentID, length(SmartList),\n" +
                "       (SELECT COUNT(*) FROM djmdSongPlaylist sp\n" +
                "        WHERE sp.PlaylistID = djmdPlaylist.ID AND sp.rb_local_deleted = 0)\n" +
                "FROM djmdPlaylist WHERE ID = ?\n")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return id + " (missing row)";
                }
                String name = rs.getString(1);
                int attr = rs.getInt(2);
                // wasNull reports on the most recently read column, so it must follow getInt
                // directly to tell a NULL Attribute from 0.
                boolean attrNull = rs.wasNull();
                String parent = rs.getString(3);
                long smartLen = rs.getLong(4);
                // length(NULL) is NULL in SQLite, so this flags a missing SmartList rather than an
                // empty one, which gives 0.
                boolean smartNull = rs.wasNull();
                long songs = rs.getLong(5);
                // A null or blank ParentID prints as "root"; songs needs no null check because
                // COUNT(*) always returns a number.
                return String.format("%s name=%s attr=%s parent=%s smartLen=%s songs=%d",
                        id,
                        name == null ? "∅" : name,
                        attrNull ? "∅" : Integer.toString(attr),
                        parent == null || parent.isBlank() ? "root" : parent,
                        smartNull ? "∅" : Long.toString(smartLen),
                        songs);
            }
        }
    }

    /**
     * Only the first djmdProperty row is read; an empty table or a failed query yields null, and
     * only the failure adds a note.
     */
    private static String readDbVersion(Connection conn, List<String> notes) {
        try (PreparedStatement ps = conn.prepareStatement("SELECT DBVersion FROM djmdProperty LIMIT 1");
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                return rs.getString(1);
            }
        } catch (SQLException e) {
            notes.add("DBVersion unavailable: " + e.getMessage());
        }
        return null;
    }

    /**
     * Only active rows are loaded and null IDs are skipped; insertion order follows the query
     * result.
     */
    private static Set<String> loadPlaylistIds(Connection conn) throws SQLException {
        Set<String> ids = new LinkedHashSet<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT ID FROM djmdPlaylist WHERE rb_local_deleted = 0");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String id = rs.getString(1);
                if (id != null) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /**
     * The TreeMap keeps table names sorted. Names are concatenated into SQL, so only plain
     * letters, digits and underscores are counted; others are skipped silently, and a per-table
     * failure adds a note and continues.
     */
    private static Map<String, Long> loadTableCounts(Connection conn, List<String> notes) {
        Map<String, Long> out = new TreeMap<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%'");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String name = rs.getString(1);
                if (name == null || !name.matches("[A-Za-z0-9_]+")) {
                    continue;
                }
                try {
                    out.put(name, scalar(conn, "SELECT COUNT(*) FROM " + name));
                } catch (SQLException e) {
                    notes.add("table count failed for " + name + ": " + e.getMessage());
                }
            }
        } catch (SQLException e) {
            notes.add("sqlite_master unavailable: " + e.getMessage());
        }
        return out;
    }

    /**
     * Returns -1 with a note on failure so the snapshot can still be built.
     */
    private static long pragmaLong(Connection conn, String pragma, List<String> notes) {
        try {
            return scalar(conn, "PRAGMA " + pragma);
        } catch (SQLException e) {
            notes.add("PRAGMA " + pragma + " failed: " + e.getMessage());
            return -1L;
        }
    }

    private static long scalar(Connection conn, String sql) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getLong(1) : 0L;
        }
    }

    /**
     * Depth is the number of parent hops from a row until the walk reaches a row with no parent,
     * an ID not in the map, or a row already visited. For root A, B→A, C→B, C gives 2. An orphan
     * D→X gives 1 because X has no entry. A two-row cycle A↔B gives 2.
     */
    private static int maxParentDepth(Connection conn, String table) throws SQLException {
        Map<String, String> parents = new LinkedHashMap<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT ID, ParentID FROM " + table + " WHERE rb_local_deleted = 0");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // normalizeParent turns null, blank and "root" into null, so all of them end the
                // walk; a duplicate ID keeps the last row read.
                parents.put(rs.getString(1), ParentIdGraph.normalizeParent(rs.getString(2)));
            }
        }
        int max = 0;
        for (String id : parents.keySet()) {
            int depth = 0;
            String cur = id;
            // The visited set is rebuilt for each starting row, so cost grows with rows times
            // chain length, but a cycle cannot loop forever.
            Set<String> seen = new HashSet<>();
            while (cur != null && seen.add(cur)) {
                String parent = parents.get(cur);
                if (parent == null) {
                    break;
                }
                depth++;
                cur = parent;
                if (depth > parents.size() + 1) {
                    break;
                }
            }
            max = Math.max(max, depth);
        }
        return max;
    }
}
