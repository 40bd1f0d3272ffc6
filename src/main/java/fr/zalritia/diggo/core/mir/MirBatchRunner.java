package fr.zalritia.diggo.core.mir;

import fr.zalritia.diggo.lib.metadata.MetadataDecision;
import fr.zalritia.diggo.lib.model.Track;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives the "Analyse library" MIR batch: analyze each candidate track and
 * write the resulting decisions per track. A failure on one track is logged and
 * skipped, never aborting the run. The analysis can fan out across a worker pool
 * ({@code parallelism}); the per-track outcome handling is serialized, so the
 * writes stay sequential. The logic is unit-testable without launching Essentia
 * (callers supply the analysis and write callbacks).
 */
public final class MirBatchRunner {

  private static final Logger log = LoggerFactory.getLogger(MirBatchRunner.class);

  private MirBatchRunner() {
  }

  /**
   * Outcome of a batch run.
   *
   * @param candidates tracks that passed selection
   * @param analyzed   tracks successfully analyzed
   * @param updated    tracks whose file was actually written
   * @param failed     tracks that threw during analysis or write
   * @param changedIds ids of the tracks that were written (for a partial reindex)
   */
  public record Report(int candidates, int analyzed, int updated, int failed, List<String> changedIds) {
    public Report {
      // Defensive copy; also throws if changedIds is null.
      changedIds = List.copyOf(changedIds);
    }
  }

  /**
   * One per-track progress event, delivered after the analysis <em>and</em>
   * (when applicable) the write have completed. When {@link #error()} is
   * non-null the track threw during analysis or write ({@link #result()} is
   * then null) and was counted as failed; otherwise {@link #result()} is the
   * analysis outcome and may carry a warning of its own.
   * {@link #done()}/{@link #total()} expose the batch progress so a UI can
   * render "<em>done / total</em>".
   */
  public record Progress(Track track, TrackMirAnalyzeService.Result result, RuntimeException error,
                         int done, int total) {
  }

  /**
   * Runs the batch over {@code candidates}, analysing up to {@code parallelism}
   * tracks at a time and delivering each outcome to {@code progress} one at a
   * time.
   *
   * @param candidates  the tracks to analyze (from {@link MirBatchCandidates#select})
   * @param parallelism number of concurrent Essentia workers (clamped to {@code [1, n]})
   * @param prepare     producer analysis (CPU-bound; run on a worker thread)
   * @param writer      per-track write executed when {@code prepare} produced decisions
   * @param cancelled   polled before each track; once true, no further dispatch
   * @param progress    receives each outcome, including analysis or write failures,
   *                    in completion order, one at a time
   * @return the run report
   */
  public static Report run(List<Track> candidates, int parallelism,
                           Function<Track, TrackMirAnalyzeService.Result> prepare,
                           BiConsumer<Track, List<MetadataDecision>> writer,
                           BooleanSupplier cancelled,
                           Consumer<Progress> progress) {
    // Counters are only mutated inside the sink, which ParallelAnalysis
    // serializes under its lock, so plain arrays are race-free.
    final int[] analyzed = {0};
    final int[] updated = {0};
    final int[] failed = {0};
    final List<String> changed = new ArrayList<>();

    // The sink lambda runs under ParallelAnalysis's lock, so the counters and the changed list
    // need no further synchronization.
    ParallelAnalysis.run(candidates, parallelism, prepare, outcome -> {
      Track track = outcome.item();
      TrackMirAnalyzeService.Result result = outcome.result();
      // Checked exceptions from prepare are wrapped so Progress can always carry a
      // RuntimeException.
      RuntimeException error = asRuntime(outcome.error());
      if (error == null) {
        analyzed[0]++;
        // An analysis with no decisions still counts as analysed but is neither written nor
        // counted as updated.
        if (!result.decisions().isEmpty()) {
          try {
            writer.accept(track, result.decisions());
            // Counted only after writer returns, so a throwing write never lands in updated or
            // changedIds.
            updated[0]++;
            changed.add(track.id());
          } catch (RuntimeException e) {
            // A write failure is tallied as failed and the analysis result is not
            // forwarded as a success.
            error = e;
            result = null;
          }
        }
      }
      // This also catches write failures, so such a track counts in analyzed and in failed.
      if (error != null) {
        failed[0]++;
        log.debug("MIR batch skipped track {}: {}", track.id(), error.toString());
        // Ensures a failed track never reports a result.
        result = null;
      }
      // Hand the per-track outcome to the caller after the write, so each track
      // is reported exactly once.
      progress.accept(new Progress(track, result, error, outcome.done(), outcome.total()));
    }, cancelled);

    // candidates is the input size; under cancellation analyzed plus failed can be lower.
    return new Report(candidates.size(), analyzed[0], updated[0], failed[0],
        List.copyOf(changed));
  }

  private static RuntimeException asRuntime(Exception e) {
    if (e == null) {
      return null;
    }
    return e instanceof RuntimeException r ? r : new IllegalStateException(e);
  }

  /**
   * Sequential overload with a simplified progress callback (only the remaining
   * count is reported). The {@link Progress}-based overload also exposes each
   * track's outcome.
   */
  public static Report run(List<Track> candidates,
                           Function<Track, TrackMirAnalyzeService.Result> prepare,
                           BiConsumer<Track, List<MetadataDecision>> writer,
                           BooleanSupplier cancelled,
                           IntConsumer remaining) {
    // With parallelism 1 the outcomes come in input order; remaining is reported after each
    // finished track.
    return run(candidates, 1, prepare, writer, cancelled,
        p -> remaining.accept(p.total() - p.done()));
  }
}
