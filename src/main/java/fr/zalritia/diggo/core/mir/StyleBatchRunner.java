package fr.zalritia.diggo.core.mir;

import fr.zalritia.diggo.lib.model.Track;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives the Suggest-genres batch: analyse each candidate's genre with a bounded
 * worker pool, reporting per-track progress to a serialized sink. Unlike
 * {@link MirBatchRunner} this writes nothing itself. A failure on one track is
 * logged and skipped, never aborting the run. The analysis fans out across
 * {@code parallelism} workers.
 */
public final class StyleBatchRunner {

  private static final Logger log = LoggerFactory.getLogger(StyleBatchRunner.class);

  private StyleBatchRunner() {
  }

  /**
   * Outcome of a batch run.
   *
   * @param candidates  tracks that passed selection
   * @param analysed    tracks whose analysis completed
   * @param withGenre   tracks that received at least one suggestion
   * @param failed      tracks that threw during analysis
   * @param cancelled   true when stopped before finishing every candidate
   */
  public record Report(int candidates, int analysed, int withGenre, int failed, boolean cancelled) {
  }

  /**
   * One per-track progress event. When {@link #error()} is non-null the track
   * threw ({@link #genres()} is then empty); otherwise {@link #genres()} is the
   * suggested genres (possibly empty). {@link #done()}/{@link #total()} expose
   * the batch progress.
   */
  public record Progress(Track track, List<String> genres, RuntimeException error, int done, int total) {
  }

  /**
   * Runs the batch over {@code candidates}, analysing up to {@code parallelism}
   * tracks at a time and delivering each outcome to {@code progress} one at a
   * time.
   *
   * @param candidates  the tracks to analyse (from {@link StyleBatchCandidates#select})
   * @param parallelism number of concurrent Essentia workers (clamped to {@code [1, n]})
   * @param analyse     per-track genre analysis returning the suggested names (CPU-bound)
   * @param cancelled   polled before starting each track; once true, no more
   * @param progress    receives each outcome in completion order, one at a time
   * @return the run report
   */
  public static Report run(List<Track> candidates, int parallelism,
                           Function<Track, List<String>> analyse,
                           BooleanSupplier cancelled,
                           Consumer<Progress> progress) {
    final int[] analysed = {0};
    final int[] withGenre = {0};
    final int[] failed = {0};

    ParallelAnalysis.Summary summary = ParallelAnalysis.run(candidates, parallelism, analyse, outcome -> {
      Track track = outcome.item();
      if (outcome.error() != null) {
        // Checked exceptions are wrapped so Progress always carries a RuntimeException.
        RuntimeException error = asRuntime(outcome.error());
        failed[0]++;
        log.debug("Style batch skipped track {}: {}", track.id(), error.toString());
        // Failed tracks report an empty list, never null.
        progress.accept(new Progress(track, List.of(), error, outcome.done(), outcome.total()));
      } else {
        List<String> genres = outcome.result();
        analysed[0]++;
        // A track that analyses fine but gets no suggestions counts as analysed, not as withGenre.
        if (!genres.isEmpty()) {
          withGenre[0]++;
        }
        progress.accept(new Progress(track, genres, null, outcome.done(), outcome.total()));
      }
    }, cancelled);

    // cancelled comes from ParallelAnalysis, which reports true only if work was actually skipped.
    return new Report(candidates.size(), analysed[0], withGenre[0], failed[0], summary.cancelled());
  }

  private static RuntimeException asRuntime(Exception e) {
    return e instanceof RuntimeException r ? r : new IllegalStateException(e);
  }
}
