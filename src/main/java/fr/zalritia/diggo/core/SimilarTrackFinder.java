package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.alternatives.TitleCore;
import fr.zalritia.diggo.lib.filter.SystemArtistFilter;
import fr.zalritia.diggo.lib.model.Track;

import java.io.IOException;
import java.nio.file.Files;
import java.text.Normalizer;
import java.time.Duration;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Finds near-duplicate tracks for a given anchor track.
 *
 * <p>Two tracks are similar when their titles match (see {@link TitleSimilarity#matches})
 * and either their normalized artist names are equal, or their credited artist tokens
 * overlap by containment and their lengths are within {@link #CREDIT_DURATION_TOLERANCE}.</p>
 *
 * <p>Results are sorted by title-similarity against the anchor (closest titles
 * first), then by bit rate (higher first), then by file size (bigger file first,
 * as a final quality proxy), then by id.</p>
 */
public final class SimilarTrackFinder {
  private SimilarTrackFinder() {}

  /**
   * Returns all tracks similar to {@code anchor}, excluding anchor itself,
   * sorted by title similarity (desc), then bit rate (desc), then file size (desc).
   * Empty when the anchor has a Rekordbox placeholder artist.
   *
   * @param anchor  the track whose similarity we search
   * @param library the pool of tracks to search in
   * @return sorted list of similar tracks; never null
   */
  public static List<Track> find(Track anchor, List<Track> library) {
    // The anchor is checked here as well as inside areSimilar so a placeholder anchor returns an
    // empty list without scanning the library.
    if (SystemArtistFilter.isRekordboxPlaceholder(anchor)) return List.of();

    // The anchor itself never appears in the result, because areSimilar rejects any track sharing
    // its id. The title ratio is recomputed on each comparison, so a large match set costs
    // repeated ratio calls.
    return library.stream()
        .filter(t -> areSimilar(anchor, t))
        .sorted(Comparator.comparingDouble((Track t) -> TitleSimilarity.ratio(anchor.title(), t.title())).reversed()
            .thenComparing(Comparator.<Track>comparingInt(Track::bitRate).reversed())
            .thenComparing(Comparator.<Track>comparingLong(SimilarTrackFinder::fileSizeBytes).reversed())
            .thenComparing(Track::id))
        .toList();
  }

  /**
   * Maximum length difference allowed when two tracks are matched on their
   * credited artist tokens rather than on an identical artist name.
   */
  static final Duration CREDIT_DURATION_TOLERANCE = Duration.ofSeconds(5);

  /**
   * Returns {@code true} when tracks {@code a} and {@code b} are near-duplicates.
   *
   * <p>Guards (all must hold): the two do not share the same id, neither track has a
   * Rekordbox placeholder artist, and both have non-empty normalized artists. After that:
   * <ul>
   *   <li>identical normalized artist names, or</li>
   *   <li>{@link #sameCreditedArtists(Track, Track)} and {@link #sameLength(Track, Track)}.</li>
   * </ul>
   * Both qualifying paths then require {@link TitleSimilarity#matches} on the two titles.</p>
   *
   * @param a first track
   * @param b second track
   * @return {@code true} when the two tracks are near-duplicates
   */
  public static boolean areSimilar(Track a, Track b) {
    // Two entries with the same id are the same track, never a duplicate of each other.
    if (a.id().equals(b.id())) return false;
    if (SystemArtistFilter.isRekordboxPlaceholder(a) || SystemArtistFilter.isRekordboxPlaceholder(b)) return false;

    String artistA = normalizeArtist(a);
    String artistB = normalizeArtist(b);
    // An empty artist would make unrelated untitled-artist tracks equal on path 1, so both names
    // must be present.
    if (artistA.isEmpty() || artistB.isEmpty()) return false;

    // Path 1 — identical normalized artist name.
    if (artistA.equals(artistB)) {
      return TitleSimilarity.matches(a.title(), b.title());
    }

    // Path 2 — credited artist tokens overlap by containment and the lengths are close.
    if (sameCreditedArtists(a, b) && sameLength(a, b)) {
      return TitleSimilarity.matches(a.title(), b.title());
    }
    return false;
  }

  /**
   * @return {@code true} when the credited artist tokens of one track (see
   * {@link TitleCore#artistTokens}) contain all those of the other.
   * Always {@code false} when either side has no artist token at all.
   */
  static boolean sameCreditedArtists(Track a, Track b) {
    Set<String> tokensA = artistTokens(a);
    Set<String> tokensB = artistTokens(b);
    if (tokensA.isEmpty() || tokensB.isEmpty()) return false;
    // A track credited to a subset of another's performers still counts as the same credit.
    return tokensA.containsAll(tokensB) || tokensB.containsAll(tokensA);
  }

  /**
   * @return {@code true} when two tracks report a close playing time
   * — i.e. their difference is within {@link #CREDIT_DURATION_TOLERANCE}.
   * Returns {@code false} when either side has no known length.
   */
  static boolean sameLength(Track a, Track b) {
    // An unknown length cannot prove closeness, so path 2 fails rather than assume a match.
    if (a.length() == null || b.length() == null) return false;
    Duration diff = a.length().minus(b.length()).abs();
    // The bound is inclusive. A 5 s difference passes and 5.001 s does not.
    return diff.compareTo(CREDIT_DURATION_TOLERANCE) <= 0;
  }

  /**
   * The comparable keys that identify an artist for near-duplicate matching:
   * every credit token (see {@link TitleCore#artistTokens}) plus the full
   * normalized name when it is not empty.
   */
  static Set<String> artistKeys(Track t) {
    // The set is copied so the full name can be added without touching the set returned by
    // TitleCore.
    Set<String> keys = new HashSet<>(artistTokens(t));
    String full = normalizeArtist(t);
    if (!full.isEmpty()) keys.add(full);
    return keys;
  }

  private static Set<String> artistTokens(Track t) {
    if (t.artist() == null || t.artist().name() == null) return Set.of();
    return TitleCore.artistTokens(t.artist().name());
  }

  /** Normalized artist name: NFC + trim + case-fold. Empty string when no artist. */
  static String normalizeArtist(Track t) {
    if (t.artist() == null || t.artist().name() == null) return "";
    // Locale.ROOT keeps case-folding the same on every host locale. NFC makes composed and
    // decomposed accents compare equal.
    return Normalizer.normalize(t.artist().name(), Normalizer.Form.NFC).trim().toLowerCase(Locale.ROOT);
  }

  /**
   * Returns the on-disk file size in bytes, or {@code 0} when unavailable.
   * Used as a file-size sort key: larger file ≈ less compressed ≈ higher quality.
   */
  static long fileSizeBytes(Track track) {
    if (track.filePath() == null) return 0L;
    try {
      return Files.size(track.filePath());
    } catch (IOException e) {
      // An unreadable file counts as size 0 here and does not fail the whole search.
      return 0L;
    }
  }
}
