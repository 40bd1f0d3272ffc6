/*
 * Analyses one track's audio and turns the result into metadata decisions without touching the
 * audio file. prepare checks that the file exists, runs EssentiaAnalyzer, and passes the analysis
 * through MirFieldMapper together with any BPM the track already has. It then builds decisions
 * only for the BPM or key the track lacks, plus a comment decision whenever the mapper produced a
 * comment block. It tries to persist the analyzer's temporary sidecar JSON under the track id; a
 * failure there becomes a warning rather than an error. MirBatchRunner writes the returned
 * decisions and forwards the warning in its Progress.
 */
package fr.zalritia.diggo.core.mir;

import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.metadata.MetadataDecision;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.mir.EssentiaAnalyzer;
import fr.zalritia.diggo.lib.mir.MirAnalysisResult;
import fr.zalritia.diggo.lib.mir.MirCommentFormatter;
import fr.zalritia.diggo.lib.mir.MirFieldMapper;
import fr.zalritia.diggo.lib.mir.MirMappedFields;
import fr.zalritia.diggo.lib.mir.MirSidecarStore;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.util.DurationFormat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrates track MIR analysis: run Essentia, map fields, persist the
 * sidecar, and prepare producer decisions without writing them.
 */
public final class TrackMirAnalyzeService {
    private static final Logger log = LoggerFactory.getLogger(TrackMirAnalyzeService.class);

    private final EssentiaAnalyzer essentiaAnalyzer;
    private final MirSidecarStore mirSidecarStore;

    /**
     * Both collaborators are required, so a null fails here with a NullPointerException instead of
     * failing later inside prepare.
     */
    public TrackMirAnalyzeService(EssentiaAnalyzer essentiaAnalyzer, MirSidecarStore mirSidecarStore) {
        this.essentiaAnalyzer = Objects.requireNonNull(essentiaAnalyzer, "essentiaAnalyzer");
        this.mirSidecarStore = Objects.requireNonNull(mirSidecarStore, "mirSidecarStore");
    }

    /**
     * Analyzes a single track using only {@link EssentiaAnalyzer}, persists the
     * sidecar, and returns producer decisions without writing to the audio file.
     */
    public Result prepare(Track track) {
        Objects.requireNonNull(track, "track");
        DiggoLog.enter(log, "prepare", track.id());
        var started = Instant.now();
        Path file = track.filePath();
        // The same readability rule as the batch candidate filters; a file deleted after selection
        // throws here, which the batch runners count as a failed track.
        if (file == null || !Files.isRegularFile(file)) {
            throw new DiggoException("Audio file is missing or unreadable for MIR analysis.");
        }
        MirAnalysisResult mirResult = essentiaAnalyzer.analyze(file);
        // A positive existing BPM is handed to the mapper as a provider value; zero or a negative
        // BPM means unknown and becomes null.
        Double providerBpm = track.bpm() > 0 ? track.bpm() : null;
        MirMappedFields mapped = MirFieldMapper.map(providerBpm, mirResult.analysis());

        var decisions = new ArrayList<MetadataDecision>();
        // The skipped notes feed only the debug log; they never reach the Result.
        var skipped = new java.util.ArrayList<String>();
        if (track.bpm() > 0) {
            skipped.add("BPM kept (existing " + track.bpm() + ")");
        } else if (mapped.bpmOrNull() == null) {
            skipped.add("BPM skipped (Essentia gave none)");
        }
        // A BPM decision is emitted only when the track has none and Essentia produced one, so an
        // existing BPM is never overwritten.
        if (track.bpm() <= 0 && mapped.bpmOrNull() != null) {
            var bpm = String.valueOf(mapped.bpmOrNull());
            decisions.add(new MetadataDecision(MetadataField.BPM, MetadataDecision.Resolution.CUSTOM, bpm, bpm));
        }
        // This blank-key test matches MirBatchCandidates, so a track selected for a missing key
        // reaches the key decision below.
        boolean keyBlank = track.key() == null || track.key().name() == null || track.key().name().isBlank();
        if (!keyBlank) {
            skipped.add("KEY kept (existing " + track.key().name() + ")");
        } else if (mapped.camelotKeyOrNull() == null) {
            skipped.add(mapped.keyUnsure() ? "KEY skipped (unsure)" : "KEY skipped (none found)");
        }
        if (keyBlank && mapped.camelotKeyOrNull() != null) {
            String key = mapped.camelotKeyOrNull();
            decisions.add(new MetadataDecision(MetadataField.KEY, MetadataDecision.Resolution.CUSTOM, key, key));
        }
        // The comment decision does not depend on BPM or key, so a track that already has both
        // still gets a non-empty decision list whenever a block exists, and the batch runner will
        // write it.
        if (mapped.diggoCommentBlock() != null && !mapped.diggoCommentBlock().isBlank()) {
            String comment = MirCommentFormatter.upsert(track.comment(), mapped.diggoCommentBlock());
            decisions.add(new MetadataDecision(MetadataField.COMMENT, MetadataDecision.Resolution.CUSTOM, comment, comment));
        }
        if (log.isDebugEnabled()) {
            log.debug("MIR decisions for {}: {} written, {}", track.id(), decisions.stream().map(d -> d.field().name()).toList(), skipped);
        }
        if (log.isTraceEnabled()) {
            log.trace(
                    "MIR comment for {}: before=[{}] after=[{}]",
                    track.id(),
                    track.comment(),
                    decisions.stream()
                            .filter(d -> d.field() == MetadataField.COMMENT)
                            .map(MetadataDecision::customValue)
                            .findFirst()
                            .orElse("(unchanged)"));
        }
        String warning = null;
        // A sidecar failure is caught so the decisions can still be returned and written; only the
        // warning records it.
        try {
            mirSidecarStore.persist(mirResult.tempSidecarJson(), track.id());
            log.trace("MIR sidecar persisted for {}", track.id());
        } catch (RuntimeException e) {
          warning = "Could not save MIR analysis for '" + track.title() + "': " + safeMessage(e);
          log.warn("{}", warning);
          log.debug("MIR sidecar persistence failure for {}", track.id(), e);
            // The temporary sidecar that could not be persisted is removed; any error during that
            // removal is ignored.
            try {
                Files.deleteIfExists(mirResult.tempSidecarJson());
            } catch (Exception ignore) {
                // best effort cleanup for orphaned temp sidecar
            }
        }
        DiggoLog.info(
                log,
                DiggoLog.Kind.ENRICH,
                "MIR analyze track {} completed in {} ({} field writes)",
                track.id(),
                DurationFormat.formatElapsed(Duration.between(started, Instant.now()).toMillis()),
                decisions.size());
        DiggoLog.exit(log, "prepare", track.id());
        // bpm and camelotKey hold the mapped values even when the track's existing values were
        // kept and no decision was made for them.
        return new Result(
                List.copyOf(decisions),
                track.title(),
                mapped.bpmOrNull(),
                mapped.camelotKeyOrNull(),
                mapped.diggoCommentBlock(),
                warning);
    }

  /**
   * Falls back to the exception's simple class name when its message is null or blank, so the
   * warning never ends in an empty reason.
   */
  private static String safeMessage(Throwable e) {
    var msg = e.getMessage();
    return msg == null || msg.isBlank() ? e.getClass().getSimpleName() : msg;
  }

  public record Result(
            List<MetadataDecision> decisions,
            String title,
            Double bpm,
            String camelotKey,
            String labels,
            String warning) {
        /**
         * Rejects a null list and stores an unmodifiable copy, so callers cannot change the
         * decisions after construction.
         */
        public Result {
            decisions = List.copyOf(Objects.requireNonNull(decisions, "decisions"));
        }
    }
}
