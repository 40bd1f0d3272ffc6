package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.model.PlaylistTree;
import fr.zalritia.diggo.lib.model.PlaylistTreeNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Builds the view-model of the editor's playlist selector: the playlist tree,
 * flattened depth-first from its roots, with for each playlist how many of the
 * edited tracks belong to it.
 *
 * <p>The membership of all the edited tracks is fetched in a single batch from
 * the {@code playlistIdsOf} function.</p>
 */
public final class TrackEditorPlaylists {

  /** Membership of the edited track(s) in one playlist. */
  public enum State {
    /** Every edited track belongs to the playlist. */
    ALL,
    /** Some edited tracks belong to it. */
    SOME,
    /** None belongs to it. */
    NONE
  }

  /**
   * One row of the selector, in the flattened tree order.
   *
   * @param id         the playlist id (the node id of a folder row)
   * @param name       the display name
   * @param depth      indentation level, 0 = a root
   * @param folder     a folder row, not an assignable playlist
   * @param folderPath the folder path of the node
   * @param have       the number of edited tracks in the playlist (0..total)
   * @param total      the number of edited tracks (0 on a folder row)
   * @param state      ALL / SOME / NONE (NONE on a folder row)
   */
  public record Row(String id, String name, int depth, boolean folder, String folderPath, int have,
                    int total,
                    State state) {
  }

  private TrackEditorPlaylists() {
  }

  /**
   * @param tree          the playlist tree
   * @param playlistIdsOf trackId → its playlist ids, for the requested ids only;
   *                      NOT called when no playlist is editable
   * @param ids           the ids of the tracks edited
   * @return one row per selectable playlist or folder, flattened depth-first;
   *         empty when there is no editable playlist or when {@code tree} is null
   */
  public static List<Row> build(PlaylistTree tree,
                                Function<Collection<String>, Map<String, Set<String>>> playlistIdsOf,
                                List<String> ids) {
    if (tree == null) {
      return List.of();
    }
    Set<String> editable = editableIds(tree);

    // Duplicate and blank ids are dropped, so each track counts once toward have and total.
    Set<String> freshIds = new LinkedHashSet<>();
    if (ids != null) {
      for (String id : ids) {
        if (id != null && !id.isBlank()) {
          freshIds.add(id);
        }
      }
    }

    Map<String, Integer> have = new HashMap<>();
    // The batch lookup is skipped when nothing could be assigned or nothing is edited. In that
    // case every count stays 0.
    if (!editable.isEmpty() && playlistIdsOf != null && !freshIds.isEmpty()) {
      Map<String, Set<String>> membership = playlistIdsOf.apply(List.copyOf(freshIds));
      if (membership != null) {
        // Only requested ids are read, so extra entries in the returned map add nothing to the
        // counts.
        for (final var id : freshIds) {
          Set<String> pids = membership.get(id);
          if (pids != null) {
            for (String pid : pids) {
              // A playlist id listed twice in one track's set counts once, since it is a Set.
              have.merge(pid, 1, Integer::sum);
            }
          }
        }
      }
    }

    List<Row> rows = new ArrayList<>();
    for (PlaylistTreeNode root : tree.roots()) {
      // The total is the deduplicated track count, which is the denominator for ALL.
      walk(tree, root, 0, freshIds.size(), have, rows);
    }
    return List.copyOf(rows);
  }

  /**
   * The editable playlist ids of the tree.
   *
   * @param tree the playlist tree
   * @return the ids of the non-folder, non-Smart playlists; empty when {@code tree}
   *         is null or has no such playlist
   */
  public static Set<String> editableIds(PlaylistTree tree) {
    Set<String> out = new LinkedHashSet<>();
    if (tree != null) {
      for (PlaylistTreeNode root : tree.roots()) {
        collect(root, out);
      }
    }
    return Collections.unmodifiableSet(out);
  }

  /** Collects the editable ids of the subtree, depth-first. */
  private static void collect(PlaylistTreeNode node, Set<String> out) {
    // A node flagged as both folder and smart is never editable here.
    if (!node.isFolder() && !node.isSmartPlaylist()) {
      out.add(node.id());
    }
    for (PlaylistTreeNode child : node.children()) {
      collect(child, out);
    }
  }

  /** @return whether an editable playlist exists under the given node */
  private static boolean hasEditable(PlaylistTreeNode node) {
    Set<String> out = new LinkedHashSet<>();
    // This rescans the whole subtree at each folder, so deep trees cost roughly quadratic time.
    collect(node, out);
    return !out.isEmpty();
  }

  /**
   * Appends the selectable rows of a subtree. Smart playlists are skipped.
   */
  private static void walk(PlaylistTree tree, PlaylistTreeNode node, int depth, int total,
                           Map<String, Integer> have, List<Row> rows) {
    // A smart folder is still walked as a folder, and only smart leaves are dropped.
    if (node.isSmartPlaylist() && !node.isFolder()) {
      return;
    }
    if (node.isFolder()) {
      // A folder with no editable playlist under it yields no row.
      if (!hasEditable(node)) {
        return;
      }
      rows.add(new Row(node.id(), node.name(), depth, true,
              tree.folderPath(node.id()), 0, 0, State.NONE));
      for (PlaylistTreeNode child : node.children()) {
        walk(tree, child, depth + 1, total, have, rows);
      }
      return;
    }
    int h = have.getOrDefault(node.id(), 0);
    // With no tracks edited, total is 0, so every playlist is NONE even when h would match.
    State state = total > 0 && h == total ? State.ALL : (h == 0 ? State.NONE : State.SOME);
    rows.add(new Row(node.id(), node.name(), depth, false,
        tree.folderPath(node.id()), h, total, state));
  }
}
