package fr.zalritia.diggo.core;

/** Read-only view over dismissed duplicate artist pairs. */
public interface ArtistDismissalView {
  /**
   * A view that never reports a pair as dismissed, for callers that have no store.
   */
  ArtistDismissalView NONE = (id1, id2) -> false;

  boolean isDismissed(String id1, String id2);
}
