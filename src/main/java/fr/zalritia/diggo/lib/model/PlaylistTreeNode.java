package fr.zalritia.diggo.lib.model;

import fr.zalritia.diggo.lib.util.DurationFormat;

import java.time.Duration;
import java.util.List;

/**
 * Folders hold children; trackCount and totalDuration are the node's own values, not aggregates.
 */
public record PlaylistTreeNode(
    String id,
    String name,
    boolean isFolder,
    boolean isSmartPlaylist,
    String parentId,
    List<PlaylistTreeNode> children,
    int trackCount,
    Duration totalDuration) {

  public PlaylistTreeNode(
      String id,
      String name,
      boolean isFolder,
      boolean isSmartPlaylist,
      String parentId,
      List<PlaylistTreeNode> children,
      int trackCount) {
    this(id, name, isFolder, isSmartPlaylist, parentId, children, trackCount, Duration.ZERO);
  }

  /**
   * A null duration becomes zero, so the aggregation and plus calls never receive null.
   */
  public PlaylistTreeNode {
    totalDuration = totalDuration == null ? Duration.ZERO : totalDuration;
  }

  /** Track count for display; folders show the largest of their own count and the sum of their children. */
  public int aggregatedTrackCount() {
    if (!isFolder) {
      return trackCount;
    }
    var childSum = children.stream().mapToInt(PlaylistTreeNode::aggregatedTrackCount).sum();
    return Math.max(trackCount, childSum);
  }

  /** Total duration for display; folders show at least the sum of their children. */
  public Duration aggregatedDuration() {
    if (!isFolder) {
      return totalDuration();
    }
    var childTotal = children.stream()
        .map(PlaylistTreeNode::aggregatedDuration)
        .reduce(Duration.ZERO, Duration::plus);
    // On a tie the folder's own duration is returned.
    if (totalDuration().compareTo(childTotal) >= 0) {
      return totalDuration();
    }
    return childTotal;
  }

  public String countLabel() {
    return DurationFormat.countAndDuration(aggregatedTrackCount(), aggregatedDuration());
  }
}
