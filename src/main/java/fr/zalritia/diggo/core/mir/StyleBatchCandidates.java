package fr.zalritia.diggo.core.mir;

import fr.zalritia.diggo.lib.model.Track;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

/**
 * Pure selection of which tracks a Suggest-genres batch should analyze. Standalone
 * so the rules are unit-tested in isolation, like {@link MirBatchCandidates}.
 * A track qualifies when it is still missing a genre, its audio file is readable,
 * it is at least 10 seconds long (or its length is unknown), and it is not
 * already cached.
 */
public final class StyleBatchCandidates {

  /** Shorter clips are skipped. */
  private static final Duration MIN_LENGTH = Duration.ofSeconds(10);

  private StyleBatchCandidates() {
  }

  /**
   * Selects the tracks the batch should analyze, preserving input order.
   *
   * @param tracks        the input library
   * @param alreadyCached predicate telling whether a track's styles are cached
   * @return the candidates: blank genre, readable file, long enough, not cached
   */
  public static List<Track> select(List<Track> tracks, Predicate<String> alreadyCached) {
    // The order of these filters does not change the result; the cache lookup comes last, so only
    // otherwise eligible tracks reach it.
    return tracks.stream()
        .filter(t -> t.genre() == null || t.genre().name() == null || t.genre().name().isBlank())
        .filter(StyleBatchCandidates::readable)
        .filter(t -> t.length() == null || t.length().compareTo(MIN_LENGTH) >= 0)
        .filter(t -> !alreadyCached.test(t.id()))
        .toList();
  }

  private static boolean readable(Track t) {
    Path file = t.filePath();
    return file != null && Files.isRegularFile(file);
  }
}
