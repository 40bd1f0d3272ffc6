package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.cleaning.WriteEffects;

/**
 * Port through which the web layer signals a library mutation to whoever owns the facts caches.
 *
 * <ul>
 *   <li>{@link #afterWrite} — the general callback a mutating controller fires after a write.</li>
 *   <li>{@link #refreshFacts} — recompute only the corpus-derived facts.</li>
 * </ul>
 */
public interface LibraryWriteRefresh {

  /**
   * Post-write refresh for the declared {@link WriteEffects}.
   *
   * @param screenTrackId the one track concerned, or null
   * @param embeddingsChanged whether embeddings changed, or null
   */
  void afterWrite(WriteEffects effects, String screenTrackId, Boolean embeddingsChanged);

  /** Recompute the corpus-derived facts. */
  void refreshFacts(WriteEffects effects, String screenTrackId, Boolean embeddingsChanged);

  /** Convenience: post-write refresh with no per-track / embeddings scope. */
  default void afterWrite(WriteEffects effects) {
    // Null track id and null embeddings flag mean the refresh is not narrowed to one track or to
    // embeddings.
    afterWrite(effects, null, null);
  }

  /** Convenience: post-write refresh for one track. */
  default void afterWrite(WriteEffects effects, String screenTrackId) {
    // Embeddings scope is left null, so the implementation decides how to treat an unknown
    // embeddings change.
    afterWrite(effects, screenTrackId, null);
  }

  /** Convenience: refresh facts with no per-track narrowing. */
  default void refreshFacts(WriteEffects effects) {
    // Delegates with both scopes null, the widest facts recompute this port offers.
    refreshFacts(effects, null, null);
  }

  /** Convenience: refresh facts narrowed to one track. */
  default void refreshFacts(WriteEffects effects, String screenTrackId) {
    // Only the track id narrows this recompute; the embeddings flag stays null.
    refreshFacts(effects, screenTrackId, null);
  }
}
