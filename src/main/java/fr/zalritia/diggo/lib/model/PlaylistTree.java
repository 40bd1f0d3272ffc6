/*
 * Holds a forest of folder and playlist nodes and answers queries over it. mapIds and
 * withoutEmptyLeaves return new PlaylistTree instances built from newly created node records; they
 * do not edit nodes in place. Every lookup walks depth-first from the roots in list order, so when
 * ids repeat, the first match wins. countLabel and descendantPlaylists build on the leaf
 * collector, and folderPath combines ancestorIds with findById.
 */
package fr.zalritia.diggo.lib.model;

import fr.zalritia.diggo.lib.util.DurationFormat;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public record PlaylistTree(List<PlaylistTreeNode> roots) {

  public PlaylistTree mapIds(Function<String, String> idMapper) {
    return new PlaylistTree(roots.stream().map(n -> mapNodeIds(n, idMapper)).toList());
  }

  private static PlaylistTreeNode mapNodeIds(PlaylistTreeNode node, Function<String, String> idMapper) {
    // Only a null parent (a root) stays null. Every other id, including those of all descendants,
    // passes through idMapper.
    var newParentId = node.parentId() == null ? null : idMapper.apply(node.parentId());
    var newChildren = node.children().stream().map(c -> mapNodeIds(c, idMapper)).toList();
    return new PlaylistTreeNode(
        idMapper.apply(node.id()),
        node.name(),
        node.isFolder(),
        node.isSmartPlaylist(),
        newParentId,
        newChildren,
        node.trackCount(),
        node.totalDuration());
  }

  public PlaylistTree withoutEmptyLeaves() {
    var filtered = roots.stream().map(PlaylistTree::filterNode).filter(Objects::nonNull).toList();
    return new PlaylistTree(filtered);
  }

  private static PlaylistTreeNode filterNode(PlaylistTreeNode node) {
    if (!node.isFolder()) {
      // A leaf survives if it has tracks or is a smart playlist. For example, an empty smart
      // playlist stays, while an empty regular one is dropped.
      return node.trackCount() <= 0 && !node.isSmartPlaylist() ? null : node;
    }
    var filteredChildren = node.children().stream().map(PlaylistTree::filterNode).filter(Objects::nonNull).toList();
    // A folder whose children all drop out, or that had none, is dropped too, so pruning cascades
    // upward through nested empty folders.
    if (filteredChildren.isEmpty()) {
      return null;
    }
    // The folder keeps its own trackCount and duration; only its children list is replaced.
    return new PlaylistTreeNode(
        node.id(),
        node.name(),
        node.isFolder(),
        node.isSmartPlaylist(),
        node.parentId(),
        filteredChildren,
        node.trackCount(),
        node.totalDuration());
  }

  public List<PlaylistTreeNode> allPlaylists() {
    var result = new ArrayList<PlaylistTreeNode>();
    for (var root : roots) {
      collectLeaves(root, result);
    }
    // Leaves come in depth-first order, root by root.
    return List.copyOf(result);
  }

  /** Aggregate track count and duration for all playlists in the tree. */
  public String countLabel() {
    int count = 0;
    Duration duration = Duration.ZERO;
    for (var leaf : allPlaylists()) {
      // Only leaves are summed, so any trackCount or duration stored on folder nodes plays no part
      // here.
      count += leaf.trackCount();
      duration = duration.plus(leaf.totalDuration());
    }
    return DurationFormat.countAndDuration(count, duration);
  }

  public List<String> ancestorIds(String leafId) {
    var path = new ArrayList<String>();
    findPath(roots, leafId, path);
    return List.copyOf(path);
  }

  public String folderPath(String leafId) {
    var ancestors = ancestorIds(leafId);
    // An empty ancestor list covers both an unknown id and a leaf sitting directly at root level,
    // and both give null.
    if (ancestors.isEmpty()) {
      return null;
    }
    // Each ancestor id is looked up again by name, with "?" if the lookup fails. For example,
    // ancestors [A, B] named Club and House give "Club / House".
    return ancestors.stream()
        .map(id -> findById(id).map(PlaylistTreeNode::name).orElse("?"))
        .collect(Collectors.joining(" / "));
  }

  private boolean findPath(List<PlaylistTreeNode> nodes, String targetId, List<String> path) {
    for (var node : nodes) {
      // A match returns without adding its own id, so the path holds only the enclosing folders,
      // root first. The target may itself be a folder.
      if (node.id().equals(targetId)) {
        return true;
      }
      if (node.isFolder()) {
        path.add(node.id());
        if (findPath(node.children(), targetId, path)) {
          return true;
        }
        // Backtrack: this folder did not contain the target, so its id must not stay in the path.
        path.remove(path.size() - 1);
      }
    }
    return false;
  }

  /** All leaf playlists under the given folder (recursively). */
  public List<PlaylistTreeNode> descendantPlaylists(String folderId) {
    // An unknown id and the id of a non-folder node both give an empty list.
    return findById(folderId)
        .filter(PlaylistTreeNode::isFolder)
        .map(
            folder -> {
              var leaves = new ArrayList<PlaylistTreeNode>();
              for (var child : folder.children()) {
                collectLeaves(child, leaves);
              }
              return List.copyOf(leaves);
            })
        .orElse(List.of());
  }

  public Optional<PlaylistTreeNode> findById(String id) {
    for (var root : roots) {
      // Roots are searched in order, and the first hit is returned.
      var found = findById(root, id);
      if (found.isPresent()) {
        return found;
      }
    }
    return Optional.empty();
  }

  private static void collectLeaves(PlaylistTreeNode node, List<PlaylistTreeNode> acc) {
    // Folders are not collected but are still descended into. A leaf's children are walked too, so
    // a leaf nested under a leaf would also be collected.
    if (!node.isFolder()) {
      acc.add(node);
    }
    for (var child : node.children()) {
      collectLeaves(child, acc);
    }
  }

  private static Optional<PlaylistTreeNode> findById(PlaylistTreeNode node, String id) {
    if (node.id().equals(id)) {
      return Optional.of(node);
    }
    for (var child : node.children()) {
      var found = findById(child, id);
      if (found.isPresent()) {
        return found;
      }
    }
    return Optional.empty();
  }
}
