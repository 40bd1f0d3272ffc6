/*
 * Edits a rekordbox-style SQLite library over a caller-supplied JDBC connection: it creates,
 * renames, moves, copies and soft-deletes folder and playlist nodes in djmdPlaylist, and adds,
 * removes and reorders track memberships in djmdSongPlaylist. Every mutation first validates its
 * input with read queries, then takes a change counter from RbLocalUsn.next for the table it
 * touches and writes that counter to rb_local_usn. Rows are deleted logically through
 * rb_local_deleted, and reads consider only rows where it is 0. Root nodes are written with
 * ParentID "root", but reads also accept NULL or an empty string as root. Optional columns (UUID,
 * created_at) are detected at run time so the same SQL paths work on tables with and without them.
 */
package fr.zalritia.diggo.library.rekordbox.playlist;

import fr.zalritia.diggo.lib.library.InvalidPlaylistException;
import fr.zalritia.diggo.library.rekordbox.write.RbLocalUsn;
import fr.zalritia.diggo.library.rekordbox.write.SoftDeleteSql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Mutation operations for rekordbox playlists.
 */
public final class PlaylistWriter {

    /**
     * Value stored in ParentID for nodes created or moved to the top level; queries that look for
     * root nodes also match NULL and '' so rows written in either form are treated alike.
     */
    public static final String ROOT_PARENT_ID = "root";

    private PlaylistWriter() {
    }

    /**
     * Adds one content to one classic playlist unless it is already active there.
     *
     * @return true when a membership row was inserted, false when active membership
     * already existed
     */
    public static boolean addTrackToPlaylist(Connection conn, String trackId, String playlistId) throws SQLException {
        // A track already active in the playlist is not inserted twice. A new row goes after the
        // current highest active TrackNo: with active TrackNo 1, 2 and 5 the new row gets 6, and
        // an empty playlist gives 0 + 1 = 1.
        Objects.requireNonNull(conn, "conn must not be null");
        Objects.requireNonNull(trackId, "trackId must not be null");
        Objects.requireNonNull(playlistId, "playlistId must not be null");
        if (isMember(conn, trackId, playlistId)) {
            return false;
        }
        insertMembership(conn, playlistId, trackId, maxTrackNo(conn, playlistId) + 1);
        return true;
    }

    /** Counts of memberships added and removed by {@link #applyDelta}. */
    public record DeltaCounts(int added, int removed) {
    }

    /**
     * Adds the given tracks to every playlist in {@code add} and soft-deletes their
     * memberships in every playlist in {@code remove}.
     *
     * <p>
     * All playlists must be existing classic playlists, and no playlist may appear in both sets.
     * </p>
     */
    public static DeltaCounts applyDelta(Connection conn, List<String> trackIds,
                                         Set<String> add, Set<String> remove) throws SQLException {
        // All playlist IDs are validated before anything is written, so an unknown, non-classic or
        // doubly listed playlist aborts the call with no memberships changed by this method.
        Objects.requireNonNull(conn, "conn must not be null");
        Objects.requireNonNull(trackIds, "trackIds must not be null");
        Objects.requireNonNull(add, "add must not be null");
        Objects.requireNonNull(remove, "remove must not be null");
        for (String id : add) {
            if (remove.contains(id)) {
                throw new InvalidPlaylistException("playlist in both add and remove: " + id);
            }
            requireEditablePlaylist(conn, id);
        }
        for (String id : remove) {
            requireEditablePlaylist(conn, id);
        }
        int added = 0;
        int removed = 0;
        // Additions reuse addTrackToPlaylist, so tracks already in a playlist, or repeated in
        // trackIds, are skipped and not counted in added.
        for (String playlistId : add) {
            for (String trackId : trackIds) {
                if (addTrackToPlaylist(conn, trackId, playlistId)) {
                    added++;
                }
            }
        }
        for (String playlistId : remove) {
            for (String trackId : trackIds) {
                // The membership is checked first so a change counter is taken only for pairs that
                // are actually active; removed adds the row count returned by the soft delete.
                if (isMember(conn, trackId, playlistId)) {
                    int usn = RbLocalUsn.next(conn, "djmdSongPlaylist");
                    removed += SoftDeleteSql.songPlaylistMembership(conn, trackId, playlistId, usn);
                }
            }
        }
        return new DeltaCounts(added, removed);
    }

    /**
     * Accepts only an active row whose Attribute is 0, the value this class writes for classic
     * playlists; a missing, soft-deleted or any non-zero node raises InvalidPlaylistException.
     */
    private static void requireEditablePlaylist(Connection conn, String playlistId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT Attribute FROM djmdPlaylist WHERE ID = ? AND rb_local_deleted = 0")) {
            ps.setString(1, playlistId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new InvalidPlaylistException("playlist does not exist: " + playlistId);
                }
                if (rs.getInt(1) != 0) {
                    throw new InvalidPlaylistException("not a classic playlist (folder or smart): " + playlistId);
                }
            }
        }
    }

    /**
     * Convenience form for single inserts: it takes a fresh change counter and re-reads the table
     * schema on each call, whereas copyPlaylist calls the full overload to do both once for many
     * rows.
     */
    private static void insertMembership(Connection conn, String playlistId, String trackId, int trackNo) throws SQLException {
        insertMembership(conn, playlistId, trackId, trackNo, RbLocalUsn.next(conn, "djmdSongPlaylist"),
                hasColumn(conn, "djmdSongPlaylist", "created_at"));
    }

    /**
     * Writes one active membership row with a random UUID as its ID and usn 0. When the table has
     * created_at, both timestamps get the same local time in "yyyy-MM-dd HH:mm:ss" form; otherwise
     * the timestamp columns are left out of the INSERT.
     */
    private static void insertMembership(Connection conn, String playlistId, String trackId, int trackNo,
                                         int usn, boolean hasTimestamps) throws SQLException {
        if (hasTimestamps) {
            String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO djmdSongPlaylist(ID, PlaylistID, ContentID, TrackNo, " +
                            "rb_local_deleted, rb_local_usn, usn, created_at, updated_at) " +
                            "VALUES (?, ?, ?, ?, 0, ?, 0, ?, ?)")) {
                ps.setString(1, UUID.randomUUID().toString());
                ps.setString(2, playlistId);
                ps.setString(3, trackId);
                ps.setInt(4, trackNo);
                ps.setInt(5, usn);
                ps.setString(6, now);
                ps.setString(7, now);
                ps.execute();
            }
        } else {
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO djmdSongPlaylist(ID, PlaylistID, ContentID, TrackNo, " +
                            "rb_local_deleted, rb_local_usn, usn) VALUES (?, ?, ?, ?, 0, ?, 0)")) {
                ps.setString(1, UUID.randomUUID().toString());
                ps.setString(2, playlistId);
                ps.setString(3, trackId);
                ps.setInt(4, trackNo);
                ps.setInt(5, usn);
                ps.execute();
            }
        }
    }

    /**
     * Reorders active classic-playlist membership by rewriting TrackNo.
     */
    public static void reorderTracks(Connection conn, String playlistId, List<String> orderedContentIds) throws SQLException {
        Objects.requireNonNull(conn, "conn must not be null");
        Objects.requireNonNull(playlistId, "playlistId must not be null");
        Objects.requireNonNull(orderedContentIds, "orderedContentIds must not be null");
        // An empty list is rejected even for a playlist with no tracks, so such a playlist can
        // never be reordered.
        if (orderedContentIds.isEmpty()) {
            throw new IllegalArgumentException("orderedContentIds must not be empty");
        }
        // Duplicates are checked on their own because the set comparison below would accept a list
        // such as [a, a, b] for a playlist holding a and b.
        if (new HashSet<>(orderedContentIds).size() != orderedContentIds.size()) {
            throw new IllegalArgumentException("orderedContentIds must not contain duplicates");
        }
        List<String> current = activeContentIds(conn, playlistId);
        Set<String> currentSet = new HashSet<>(current);
        Set<String> requestedSet = new HashSet<>(orderedContentIds);
        // Compared as sets, so the order of current does not matter, but every active content must
        // be named: for active {a, b, c}, [c, a, b] passes while [c, a] or [c, a, d] throws.
        if (!currentSet.equals(requestedSet)) {
            throw new IllegalArgumentException("orderedContentIds must be a permutation of the playlist's active tracks");
        }

        // One change counter is shared by every updated row. TrackNo is rewritten densely from 1
        // in list order, so [c, a, b] sets c=1, a=2, b=3 whatever gaps the old numbers had.
        int usn = RbLocalUsn.next(conn, "djmdSongPlaylist");
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE djmdSongPlaylist SET TrackNo = ?, rb_local_usn = ? " +
                        "WHERE PlaylistID = ? AND ContentID = ? AND rb_local_deleted = 0")) {
            for (int i = 0; i < orderedContentIds.size(); i++) {
                ps.setInt(1, i + 1);
                ps.setInt(2, usn);
                ps.setString(3, playlistId);
                ps.setString(4, orderedContentIds.get(i));
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * Returns the ContentIDs of active memberships in TrackNo order; reorderTracks uses it to
     * check that a requested order covers exactly the current tracks.
     */
    static List<String> activeContentIds(Connection conn, String playlistId) throws SQLException {
        List<String> ids = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT ContentID FROM djmdSongPlaylist " +
                        "WHERE PlaylistID = ? AND rb_local_deleted = 0 ORDER BY TrackNo")) {
            ps.setString(1, playlistId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getString(1));
                }
            }
        }
        return ids;
    }

    /** Soft-deletes active membership for one playlist/content pair if present. */
    public static void removeTrackFromPlaylist(Connection conn, String trackId, String playlistId) throws SQLException {
        Objects.requireNonNull(conn, "conn must not be null");
        Objects.requireNonNull(trackId, "trackId must not be null");
        Objects.requireNonNull(playlistId, "playlistId must not be null");
        // Unlike the removal path in applyDelta, a change counter is taken even when the pair has
        // no active membership and nothing is changed.
        int usn = RbLocalUsn.next(conn, "djmdSongPlaylist");
        SoftDeleteSql.songPlaylistMembership(conn, trackId, playlistId, usn);
    }

    /**
     * True when at least one active row links the content to the playlist; soft-deleted
     * memberships are ignored, so a removed track counts as absent and can be added again.
     */
    static boolean isMember(Connection conn, String trackId, String playlistId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT COUNT(*) FROM djmdSongPlaylist " +
                        "WHERE ContentID = ? AND PlaylistID = ? AND rb_local_deleted = 0")) {
            ps.setString(1, trackId);
            ps.setString(2, playlistId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    /**
     * COALESCE makes a playlist without active rows yield 0, which addTrackToPlaylist turns into
     * TrackNo 1.
     */
    private static int maxTrackNo(Connection conn, String playlistId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT COALESCE(MAX(TrackNo), 0) FROM djmdSongPlaylist " +
                        "WHERE PlaylistID = ? AND rb_local_deleted = 0")) {
            ps.setString(1, playlistId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    private static boolean hasColumn(Connection conn, String table, String column) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("PRAGMA table_info(" + table + ")");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                if (column.equalsIgnoreCase(rs.getString("name"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Creates a classic playlist at root in Seq order after existing roots. */
    public static String createPlaylist(Connection conn, String name) throws SQLException {
        // A null parent means the new playlist is placed at the top level with ParentID "root".
        return createPlaylist(conn, name, null);
    }

    /** Creates a classic playlist under {@code parentId} in Seq order after siblings. */
    public static String createPlaylist(Connection conn, String name, String parentId) throws SQLException {
        Objects.requireNonNull(conn, "conn must not be null");
        // Attribute 0 marks a classic playlist; the name is validated and stored as given, without
        // trimming, by insertPlaylistNode.
        return insertPlaylistNode(conn, name, parentId, 0);
    }

    /** Creates a folder under {@code parentId} or root when {@code parentId} is null. */
    public static String createFolder(Connection conn, String name, String parentId) throws SQLException {
        Objects.requireNonNull(conn, "conn must not be null");
        // Attribute 1 marks a folder, which is the value assertFolderParent requires of any parent
        // or move destination.
        return insertPlaylistNode(conn, name, parentId, 1);
    }

    /** Renames a folder or classic playlist without changing its hierarchy position. */
    public static void rename(Connection conn, String id, String newName) throws SQLException {
        Objects.requireNonNull(conn, "conn must not be null");
        Objects.requireNonNull(id, "id must not be null");
        // Checked before the change counter is taken, so a null or blank name fails without
        // consuming one. The stored name is trimmed, unlike names given to createPlaylist.
        requireNonBlankName(newName);
        int usn = RbLocalUsn.next(conn, "djmdPlaylist");
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE djmdPlaylist SET Name = ?, rb_local_usn = ? " +
                        "WHERE ID = ? AND rb_local_deleted = 0")) {
            ps.setString(1, newName.trim());
            ps.setInt(2, usn);
            ps.setString(3, id);
            // No updated row means the ID is unknown or soft-deleted; the change counter has
            // already been taken at this point.
            if (ps.executeUpdate() == 0) {
                throw new IllegalArgumentException("playlist node does not exist: " + id);
            }
        }
    }

    /** Moves a node to a folder or root. Null {@code beforeId} appends after siblings. */
    public static void move(Connection conn, String id, String newParentId, String beforeId) throws SQLException {
        Objects.requireNonNull(conn, "conn must not be null");
        Objects.requireNonNull(id, "id must not be null");
        // A null newParentId means the top level, which needs neither the folder nor the cycle
        // check.
        assertActiveNode(conn, id);
        if (newParentId != null) {
            assertFolderParent(conn, newParentId);
            assertNoCycle(conn, id, newParentId);
        }
        // The moving node is excluded from its destination siblings so moving within the same
        // parent does not list it twice; for the same reason a beforeId equal to id is not found
        // and is rejected.
        List<String> siblingIds = activeSiblingIds(conn, newParentId, id);
        int insertionIndex = siblingIds.size();
        if (beforeId != null) {
            // With destination siblings [A, B, C], beforeId B gives index 1 and the list becomes
            // [A, X, B, C]; a null beforeId appends to give [A, B, C, X].
            insertionIndex = siblingIds.indexOf(beforeId);
            if (insertionIndex < 0) {
                throw new IllegalArgumentException("beforeId must be a child of the destination: " + beforeId);
            }
        }
        siblingIds.add(insertionIndex, id);

        // A null destination is stored as "root" even if the node's siblings use NULL or ''.
        String parentValue = newParentId == null ? ROOT_PARENT_ID : newParentId;
        int usn = RbLocalUsn.next(conn, "djmdPlaylist");
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE djmdPlaylist SET ParentID = ?, rb_local_usn = ? " +
                        "WHERE ID = ? AND rb_local_deleted = 0")) {
            ps.setString(1, parentValue);
            ps.setInt(2, usn);
            ps.setString(3, id);
            if (ps.executeUpdate() == 0) {
                throw new IllegalArgumentException("playlist node does not exist: " + id);
            }
        }
        // Every destination sibling gets Seq equal to its position starting at 0, so [A, X, B, C]
        // becomes 0, 1, 2, 3. Siblings left behind in the old parent keep their Seq values.
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE djmdPlaylist SET Seq = ?, rb_local_usn = ? " +
                        "WHERE ID = ? AND rb_local_deleted = 0")) {
            for (int seq = 0; seq < siblingIds.size(); seq++) {
                ps.setInt(1, seq);
                ps.setInt(2, usn);
                ps.setString(3, siblingIds.get(seq));
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * Shared by createPlaylist, createFolder and copyPlaylist: it validates the name and parent,
     * allocates a new numeric ID, and places the node at one past the highest Seq under its
     * parent, so a first child gets Seq 1.
     */
    private static String insertPlaylistNode(Connection conn, String name, String parentId, int attribute) throws SQLException {
        requireNonBlankName(name);
        if (parentId != null) {
            assertFolderParent(conn, parentId);
        }
        String id = PlaylistIds.newNumericId(conn);
        String uuid = UUID.randomUUID().toString();
        int seq = maxSeqForParent(conn, parentId) + 1;
        int usn = RbLocalUsn.next(conn, "djmdPlaylist");
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        String parentValue = parentId == null ? ROOT_PARENT_ID : parentId;
        // The UUID column is optional; when present it gets a fresh random UUID, otherwise the
        // INSERT omits it.
        boolean hasUuid = hasColumn(conn, "djmdPlaylist", "UUID");
        String sql = hasUuid
                ? "INSERT INTO djmdPlaylist(ID, Name, Seq, Attribute, ParentID, UUID, " +
                "rb_local_deleted, rb_local_usn, usn, created_at, updated_at) " +
                "VALUES (?, ?, ?, ?, ?, ?, 0, ?, 0, ?, ?)"
                : "INSERT INTO djmdPlaylist(ID, Name, Seq, Attribute, ParentID, " +
                "rb_local_deleted, rb_local_usn, usn, created_at, updated_at) " +
                "VALUES (?, ?, ?, ?, ?, 0, ?, 0, ?, ?)";

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            // Parameters are bound through a running index so the optional UUID slot shifts the
            // later positions to match whichever SQL text was chosen.
            int i = 1;
            ps.setString(i++, id);
            ps.setString(i++, name);
            ps.setInt(i++, seq);
            ps.setInt(i++, attribute);
            ps.setString(i++, parentValue);
            if (hasUuid) {
                ps.setString(i++, uuid);
            }
            ps.setInt(i++, usn);
            ps.setString(i++, now);
            ps.setString(i, now);
            ps.execute();
        }
        return id;
    }

    /**
     * Reassigns UUID-shaped rekordbox playlist IDs to numeric IDs and repairs references.
     *
     * <p>
     * Rewrites {@code djmdPlaylist.ParentID} and the soft-active
     * {@code djmdSongPlaylist.PlaylistID} references to the new IDs.
     * </p>
     *
     * @return number of playlists whose ID was repaired
     */
    public static int repairUuidShapedIds(Connection conn) throws SQLException {
        Objects.requireNonNull(conn, "conn");
        // Only active rows are inspected; a soft-deleted node with a UUID-shaped ID keeps it.
        List<String> uuidIds = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT ID FROM djmdPlaylist WHERE rb_local_deleted = 0");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String id = rs.getString(1);
                if (PlaylistIds.isUuidShaped(id)) {
                    uuidIds.add(id);
                }
            }
        }
        if (uuidIds.isEmpty()) {
            return 0;
        }

        // A LinkedHashMap keeps the new IDs in discovery order so the three batches below process
        // the playlists in the same sequence.
        Map<String, String> oldToNew = new LinkedHashMap<>();
        for (String oldId : uuidIds) {
            oldToNew.put(oldId, PlaylistIds.newNumericId(conn));
        }
        boolean hasUuid = hasColumn(conn, "djmdPlaylist", "UUID");
        int usn = RbLocalUsn.next(conn, "djmdPlaylist");
        int songUsn = RbLocalUsn.next(conn, "djmdSongPlaylist");
        // References are rewritten before the playlist rows themselves, matching on the old ID;
        // only active memberships and active child rows are re-pointed. Each batch entry takes the
        // next counter value, so with two playlists the memberships get songUsn and songUsn+1.
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE djmdSongPlaylist SET PlaylistID = ?, rb_local_usn = ? " +
                        "WHERE PlaylistID = ? AND rb_local_deleted = 0")) {
            for (Map.Entry<String, String> e : oldToNew.entrySet()) {
                ps.setString(1, e.getValue());
                ps.setInt(2, songUsn++);
                ps.setString(3, e.getKey());
                ps.addBatch();
            }
            ps.executeBatch();
        }
        // Children are re-pointed to the new parent ID. usn keeps counting into the ID batch
        // below, so with two playlists these rows get usn and usn+1 and the renamed playlists get
        // usn+2 and usn+3.
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE djmdPlaylist SET ParentID = ?, rb_local_usn = ? " +
                        "WHERE ParentID = ? AND rb_local_deleted = 0")) {
            for (Map.Entry<String, String> e : oldToNew.entrySet()) {
                ps.setString(1, e.getValue());
                ps.setInt(2, usn++);
                ps.setString(3, e.getKey());
                ps.addBatch();
            }
            ps.executeBatch();
        }
        // When the UUID column exists, a random UUID is filled in only where it is NULL or empty;
        // an existing UUID is left as it was.
        String updateSql = hasUuid
                ? "UPDATE djmdPlaylist SET ID = ?, UUID = CASE WHEN UUID IS NULL OR UUID = '' " +
                "THEN ? ELSE UUID END, rb_local_usn = ? WHERE ID = ?"
                : "UPDATE djmdPlaylist SET ID = ?, rb_local_usn = ? WHERE ID = ?";
        try (PreparedStatement ps = conn.prepareStatement(updateSql)) {
            for (Map.Entry<String, String> e : oldToNew.entrySet()) {
                int i = 1;
                ps.setString(i++, e.getValue());
                if (hasUuid) {
                    ps.setString(i++, UUID.randomUUID().toString());
                }
                ps.setInt(i++, usn++);
                ps.setString(i, e.getKey());
                ps.addBatch();
            }
            ps.executeBatch();
        }
        // Counts IDs reassigned, even for playlists with no memberships or children to re-point.
        return oldToNew.size();
    }

    /**
     * Null fails with NullPointerException and an empty or whitespace-only name with
     * IllegalArgumentException.
     */
    private static void requireNonBlankName(String name) {
        Objects.requireNonNull(name, "name must not be null");
        if (name.isBlank()) {
            throw new IllegalArgumentException("name must not be blank");
        }
    }

    /**
     * Requires an active node with Attribute 1; used both for parents of new nodes and moves and
     * as the guard in deleteFolderTree.
     */
    private static void assertFolderParent(Connection conn, String parentId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT Attribute FROM djmdPlaylist WHERE ID = ? AND rb_local_deleted = 0")) {
            ps.setString(1, parentId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next() || rs.getInt("Attribute") != 1) {
                    throw new IllegalArgumentException("parent must be an existing folder: " + parentId);
                }
            }
        }
    }

    private static void assertActiveNode(Connection conn, String id) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT 1 FROM djmdPlaylist WHERE ID = ? AND rb_local_deleted = 0")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new IllegalArgumentException("playlist node does not exist: " + id);
                }
            }
        }
    }

    /**
     * Walks up from the destination through ParentID until reaching root. For root → F1 → F2,
     * moving F1 into F2 visits F2, then F1, which equals id and throws. The visited set stops the
     * walk if the stored hierarchy already loops.
     */
    private static void assertNoCycle(Connection conn, String id, String newParentId) throws SQLException {
        Set<String> visited = new HashSet<>();
        String ancestorId = newParentId;
        while (ancestorId != null) {
            if (id.equals(ancestorId)) {
                throw new IllegalArgumentException("playlist node cannot be moved into itself or a descendant");
            }
            if (!visited.add(ancestorId)) {
                throw new IllegalArgumentException("destination playlist hierarchy already contains a cycle");
            }
            ancestorId = parentIdOf(conn, ancestorId);
        }
    }

    /**
     * Root forms are normalized to null so assertNoCycle stops at the top; an ancestor that is
     * missing or soft-deleted raises an exception instead of ending the walk.
     */
    private static String parentIdOf(Connection conn, String id) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT ParentID FROM djmdPlaylist WHERE ID = ? AND rb_local_deleted = 0")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new IllegalArgumentException("playlist node does not exist: " + id);
                }
                return normalizedParentId(rs.getString(1));
            }
        }
    }

    /**
     * For the top level, the predicate matches all three root forms and has no placeholder, so the
     * excluded ID becomes parameter 1; otherwise the parent ID is 1 and the excluded ID is 2.
     */
    private static List<String> activeSiblingIds(Connection conn, String parentId, String excludedId)
            throws SQLException {
        String parentPredicate = parentId == null
                ? "(ParentID IS NULL OR ParentID = '' OR ParentID = '" + ROOT_PARENT_ID + "')"
                : "ParentID = ?";
        List<String> ids = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT ID FROM djmdPlaylist WHERE " + parentPredicate +
                        " AND ID <> ? AND rb_local_deleted = 0 ORDER BY Seq")) {
            int parameter = 1;
            if (parentId != null) {
                ps.setString(parameter++, parentId);
            }
            ps.setString(parameter, excludedId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getString(1));
                }
            }
        }
        return ids;
    }

    /**
     * NULL, blank and "root" all denote the top level and map to null.
     */
    private static String normalizedParentId(String parentId) {
        return parentId == null || parentId.isBlank() || ROOT_PARENT_ID.equals(parentId)
                ? null : parentId;
    }

    /**
     * Root needs a separate query because root nodes may be stored under any of three ParentID
     * forms; an empty parent yields 0.
     */
    private static int maxSeqForParent(Connection conn, String parentId) throws SQLException {
        if (parentId == null) {
            return maxRootSeq(conn);
        }
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT COALESCE(MAX(Seq), 0) FROM djmdPlaylist " +
                        "WHERE ParentID = ? AND rb_local_deleted = 0")) {
            ps.setString(1, parentId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /**
     * Performs no Attribute check of its own and passes the node to SoftDeleteSql.playlist with a
     * fresh djmdPlaylist change counter.
     */
    public static void deletePlaylist(Connection conn, String playlistId) throws SQLException {
        Objects.requireNonNull(conn, "conn must not be null");
        Objects.requireNonNull(playlistId, "playlistId must not be null");
        int usn = RbLocalUsn.next(conn, "djmdPlaylist");
        SoftDeleteSql.playlist(conn, playlistId, usn);
    }

    /** Copies one classic playlist and its active memberships into a new playlist. */
    public static String copyPlaylist(Connection conn, String sourceId, String parentId, String name)
            throws SQLException {
        Objects.requireNonNull(conn, "conn must not be null");
        Objects.requireNonNull(sourceId, "sourceId must not be null");
        String sourceName;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT Name, Attribute FROM djmdPlaylist WHERE ID = ? AND rb_local_deleted = 0")) {
            ps.setString(1, sourceId);
            try (ResultSet rs = ps.executeQuery()) {
                // Rejects missing or soft-deleted rows and Attribute values 1 and 4; any other
                // Attribute is accepted as a source.
                if (!rs.next() || rs.getInt("Attribute") == 1
                        || rs.getInt("Attribute") == 4) {
                    throw new IllegalArgumentException("source must be an existing classic playlist: " + sourceId);
                }
                sourceName = rs.getString("Name");
            }
        }
        // A null or blank name reuses the source name; a given name is stripped of surrounding
        // whitespace.
        String copyName = name == null || name.isBlank() ? sourceName : name.strip();
        // The copy is created before memberships are read; a null parentId places it at the top
        // level, not under the source's parent.
        String copyId = insertPlaylistNode(conn, copyName, parentId, 0);
        List<String> contentIds = new ArrayList<>();
        // ID breaks ties between equal TrackNo values so copies are ordered the same way each
        // time.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT ContentID FROM djmdSongPlaylist " +
                        "WHERE PlaylistID = ? AND rb_local_deleted = 0 ORDER BY TrackNo, ID")) {
            ps.setString(1, sourceId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    contentIds.add(rs.getString(1));
                }
            }
        }
        // The schema check and counter lookup happen once, and each copied row takes the next
        // counter value. TrackNo is renumbered densely, so source TrackNo 2, 5, 5 become 1, 2, 3.
        int usn = RbLocalUsn.next(conn, "djmdSongPlaylist");
        boolean hasTimestamps = hasColumn(conn, "djmdSongPlaylist", "created_at");
        int trackNo = 0;
        for (String contentId : contentIds) {
            trackNo++;
            insertMembership(conn, copyId, contentId, trackNo, usn++, hasTimestamps);
        }
        return copyId;
    }

    /** Soft-deletes a folder and all descendants recursively. Returns affected nodes. */
    public static int deleteFolderTree(Connection conn, String folderId) throws SQLException {
        Objects.requireNonNull(conn, "conn must not be null");
        Objects.requireNonNull(folderId, "folderId must not be null");
        // The root of the tree must be an active folder; passing a playlist ID throws before
        // anything is collected.
        assertFolderParent(conn, folderId);
        List<String> ids = new ArrayList<>();
        ids.add(folderId);
        Set<String> seen = new HashSet<>(ids);
        // Breadth-first walk that uses ids as its own queue, growing it while iterating; the seen
        // set keeps a node that is reached twice, or a looping hierarchy, from being queued again.
        for (int i = 0; i < ids.size(); i++) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT ID FROM djmdPlaylist WHERE ParentID = ? AND rb_local_deleted = 0")) {
                ps.setString(1, ids.get(i));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String child = rs.getString(1);
                        if (seen.add(child)) {
                            ids.add(child);
                        }
                    }
                }
            }
        }
        // All nodes in the tree share one change counter. Memberships of the deleted playlists are
        // not changed here.
        int usn = RbLocalUsn.next(conn, "djmdPlaylist");
        int deleted = 0;
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE djmdPlaylist SET rb_local_deleted = 1, rb_local_usn = ? " +
                        "WHERE ID = ? AND rb_local_deleted = 0")) {
            for (String id : ids) {
                ps.setInt(1, usn);
                ps.setString(2, id);
                // Rows already soft-deleted in between do not match, so the return value counts
                // only nodes this call changed.
                deleted += ps.executeUpdate();
            }
        }
        return deleted;
    }

    /**
     * Soft-deletes and then hard-deletes a classic playlist; no-op when it still has tracks.
     *
     * @return true when the row was hard-deleted
     */
    public static boolean softAndHardDeleteIfEmptyClassic(Connection conn, String playlistId)
            throws SQLException {
        // Proceeds only for an active classic playlist with no active memberships; anything else
        // returns false with no change.
        Optional<EmptyClassic> info = emptyClassicInfo(conn, playlistId);
        if (info.isEmpty()) {
            return false;
        }
        // The soft delete runs first so the change is recorded with a change counter before the
        // row is removed.
        deletePlaylist(conn, playlistId);
        // Remove the now soft-deleted row outright.
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM djmdPlaylist WHERE ID = ? AND rb_local_deleted = 1")) {
            ps.setString(1, playlistId);
            // The DELETE matches only a row now marked rb_local_deleted = 1, so true means the
            // soft delete took effect and the row was then removed.
            return ps.executeUpdate() > 0;
        }
    }

    /** Looks up an active classic playlist without active memberships. */
    public static Optional<EmptyClassic> emptyClassicInfo(Connection conn, String playlistId)
            throws SQLException {
        Objects.requireNonNull(conn, "conn must not be null");
        // A null or blank ID returns empty without querying.
        if (playlistId == null || playlistId.isBlank()) {
            return Optional.empty();
        }
        // Requires Attribute 0 and no active membership row; playlists whose memberships are all
        // soft-deleted count as empty.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT p.ID, p.Name\n" +
                        "FROM djmdPlaylist p\n" +
                        "WHERE p.ID = ?\n" +
                        "  AND p.Attribute = 0\n" +
                        "  AND p.rb_local_deleted = 0\n" +
                        "  AND NOT EXISTS (\n" +
                        "      SELECT 1\n" +
                        "      FROM djmdSongPlaylist sp\n" +
                        "      WHERE sp.PlaylistID = p.ID\n" +
                        "        AND sp.rb_local_deleted = 0\n" +
                        "  )\n")) {
            ps.setString(1, playlistId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                return Optional.of(new EmptyClassic(rs.getString("ID"), rs.getString("Name")));
            }
        }
    }

    /** ID and name of an empty classic playlist. */
    public record EmptyClassic(String id, String name) {
    }

    /**
     * Matches the same three root forms as activeSiblingIds, so new top-level nodes are placed
     * after every root node whichever form its ParentID uses.
     */
    private static int maxRootSeq(Connection conn) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT COALESCE(MAX(Seq), 0) FROM djmdPlaylist " +
                        "WHERE (ParentID IS NULL OR ParentID = '' OR ParentID = '" + ROOT_PARENT_ID + "') " +
                        "AND rb_local_deleted = 0");
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }
}
