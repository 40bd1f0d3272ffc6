package fr.zalritia.diggo.library.rekordbox.internal.mapper;

import fr.zalritia.diggo.lib.model.PlaylistTree;
import fr.zalritia.diggo.lib.model.PlaylistTreeNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds a {@link PlaylistTree} from the playlist rows selected by {@link #SELECT_ALL}.
 *
 * <p>Builds the tree bottom-up from flat rows, linking children to their parents.
 */
public final class PlaylistTreeMapper {

    /**
     * Playlist rows are counted before the content join filters deleted content, so track_count
     * can include deleted tracks that add nothing to duration_secs. Length is summed as seconds.
     */
    public static final String SELECT_ALL = """
            SELECT p.ID, p.Name, p.Attribute, p.ParentID,
                   COUNT(sp.ContentID) AS track_count,
                   COALESCE(SUM(c.Length), 0) AS duration_secs
            FROM djmdPlaylist p
            LEFT JOIN djmdSongPlaylist sp ON p.ID = sp.PlaylistID AND sp.rb_local_deleted = 0
            LEFT JOIN djmdContent c ON sp.ContentID = c.ID AND c.rb_local_deleted = 0
            WHERE p.rb_local_deleted = 0
            GROUP BY p.ID, p.Name, p.Attribute, p.ParentID
            ORDER BY p.ParentID NULLS FIRST, p.Seq, p.Name
            """;

    private PlaylistTreeMapper() {}

    /**
     * Builds a complete playlist tree from a database connection using {@link #SELECT_ALL}.
     *
     * @param conn an open JDBC connection
     * @return the built PlaylistTree
     * @throws SQLException if a database error occurs
     */
    public static PlaylistTree buildTree(Connection conn) throws SQLException {
        // Collect all flat nodes
        List<FlatNode> flat = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(SELECT_ALL);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String rawParentId = rs.getString("ParentID");
                // Empty and "root" parents are treated like NULL, so these playlists become
                // top-level.
                String parentId = (rawParentId == null || rawParentId.isEmpty() || "root".equals(rawParentId))
                        ? null : rawParentId;
                flat.add(new FlatNode(
                        rs.getString("ID"),
                        rs.getString("Name"),
                        rs.getInt("Attribute") == 1,  // folder
                        rs.getInt("Attribute") == 4,  // smart playlist
                        parentId,
                        rs.getInt("track_count"),
                        Duration.ofSeconds(rs.getLong("duration_secs"))
                ));
            }
        }

        // Index by ID for fast parent lookup
        Map<String, FlatNode> byId = new LinkedHashMap<>();
        // A duplicate ID keeps the last row, but the loops over flat still visit both copies.
        for (FlatNode fn : flat) {
            byId.put(fn.id, fn);
        }

        // Build tree bottom-up with cycle detection
        Map<String, PlaylistTreeNode> nodes = new LinkedHashMap<>();
        Set<String> building = new HashSet<>();
        Set<String> cycleBroken = new HashSet<>();
        for (FlatNode fn : flat) {
            // Nodes already built are memoized, so each is built once even though every row starts
            // a build.
            buildNode(fn.id, byId, nodes, building, cycleBroken);
        }

        // Collect roots.
        // A node is a root if it has no parent, or if it was cut out of a cycle
        // by buildNode's cycle detection.
        List<PlaylistTreeNode> roots = new ArrayList<>();
        for (FlatNode fn : flat) {
            // A node whose parent ID is not present is neither a root nor reachable from one, so
            // it drops out of the tree.
            if (fn.parentId != null && !cycleBroken.contains(fn.id)) {
                continue; // has a healthy parent — skip, not a root
            }
            roots.add(nodes.get(fn.id));
        }

        return new PlaylistTree(List.copyOf(roots));
    }

    private static PlaylistTreeNode buildNode(String id,
                                               Map<String, FlatNode> byId,
                                               Map<String, PlaylistTreeNode> nodes,
                                               Set<String> building,
                                               Set<String> cycleBroken) {
        if (nodes.containsKey(id)) {
            return nodes.get(id);
        }

        FlatNode fn = byId.get(id);
        if (fn == null) {
            return null;
        }

        // Cycle detection: if this node is already being built somewhere up the stack,
        // stop recursion here to prevent infinite loop.
        if (!building.add(id)) {
            cycleBroken.add(id);
            PlaylistTreeNode placeholder = new PlaylistTreeNode(
                    fn.id, fn.name, fn.isFolder, fn.isSmartPlaylist,
                    null, List.of(), fn.trackCount, fn.totalDuration);
            nodes.put(id, placeholder);
            return placeholder;
        }
        List<PlaylistTreeNode> children = new ArrayList<>();
        // Scans every row for each node, so the build is quadratic in the number of playlists.
        for (FlatNode candidate : byId.values()) {
            if (id.equals(candidate.parentId)) {
                if (building.contains(candidate.id)) {
                    // This child is an ancestor already being built (cycle) — skip it.
                    // The ancestor will appear as a root node instead.
                    cycleBroken.add(candidate.id);
                    continue;
                }
                // A missing row returns null and is skipped.
                PlaylistTreeNode child = buildNode(candidate.id, byId, nodes, building, cycleBroken);
                if (child != null) {
                    children.add(child);
                }
            }
        }

        // Removed before the node is stored, so later builds see it as finished through nodes, not
        // as in progress.
        building.remove(id);

        PlaylistTreeNode node = new PlaylistTreeNode(
                fn.id, fn.name, fn.isFolder, fn.isSmartPlaylist,
                fn.parentId, List.copyOf(children),
                fn.trackCount, fn.totalDuration);
        nodes.put(id, node);
        return node;
    }

    /**
     * Flat intermediate representation before tree building.
     */
    private record FlatNode(String id, String name, boolean isFolder, boolean isSmartPlaylist,
                             String parentId, int trackCount, Duration totalDuration) {}
}
