package fr.zalritia.diggo.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Artwork directive for a track edit:
 *
 * <ul>
 *   <li>{@code storeId} non-null — replace the artwork with this staged image;</li>
 *   <li>{@code clear} — remove the embedded artwork;</li>
 *   <li>otherwise — the artwork is left untouched.</li>
 * </ul>
 *
 * {@code expected} is copied with null values replaced by empty strings.
 */
public record ArtworkInput(String storeId, boolean clear, Map<String, String> expected) {

  /** Leaves the artwork untouched. */
  public static final ArtworkInput NONE = new ArtworkInput(null, false, Map.of());

  public ArtworkInput {
    // Blank ids become null, so isPresent() ignores them, and other ids lose surrounding
    // whitespace.
    storeId = (storeId == null || storeId.isBlank()) ? null : storeId.strip();
    if (expected == null) {
      expected = Map.of();
    } else {
      Map<String, String> copy = new LinkedHashMap<>();
      expected.forEach((k, v) -> copy.put(k, v == null ? "" : v));
      // The order of the caller's entries is kept; a null value becomes "" but null keys are still
      // allowed.
      expected = Collections.unmodifiableMap(copy);
    }
  }

  /** Whether this input changes the artwork (a staged image or a clear). */
  public boolean isPresent() {
    // When storeId is set, clear is ignored by the directive order given above.
    return storeId != null || clear;
  }
}
