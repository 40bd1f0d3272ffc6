/*
 * Proposes a tempo and a Camelot key for a track by running EssentiaAnalyzer on its audio file and
 * mapping the report with MirFieldMapper. search returns an empty list when the track already has
 * both values or has no regular file. Otherwise it analyses the file, hands the raw JSON report to
 * MirSidecarStore and returns at most one candidate. Runtime failures are logged and become an
 * empty list, so the caller always gets a list back.
 */
package fr.zalritia.diggo.lib.enrich.source;

import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.mir.EssentiaAnalyzer;
import fr.zalritia.diggo.lib.mir.MirAnalysisResult;
import fr.zalritia.diggo.lib.mir.MirFieldMapper;
import fr.zalritia.diggo.lib.mir.MirMappedFields;
import fr.zalritia.diggo.lib.mir.MirSidecarStore;
import fr.zalritia.diggo.lib.model.Track;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link EnrichSource} that analyses the track's audio file with the Essentia binary and proposes
 * the tempo and the (Camelot) key it finds. Only tracks missing a BPM or a key are analysed; the
 * raw report is kept as the track's MIR sidecar.
 */
public final class EssentiaSource implements EnrichSource {

    private static final Logger log = LoggerFactory.getLogger(EssentiaSource.class);

    private static final String NAME = "Essentia";
    private static final String ICON = "fa-solid fa-wave-square";

    private final EssentiaAnalyzer analyzer;
    private final MirSidecarStore sidecars;

    public EssentiaSource(EssentiaAnalyzer analyzer, MirSidecarStore sidecars) {
        // Both collaborators are required; a null fails here at construction rather than during a
        // search.
        this.analyzer = Objects.requireNonNull(analyzer, "analyzer");
        this.sidecars = Objects.requireNonNull(sidecars, "sidecars");
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public String iconClass() {
        return ICON;
    }

    @Override
    public List<EnrichCandidate> search(Track track) {
        boolean hasBpm = track.bpm() > 0;
        // A key counts as set only when it has a non-blank name.
        boolean hasKey = track.key() != null && track.key().name() != null && !track.key().name().isBlank();
        // Analysis runs when either value is missing; a track with BPM 128 but no key is still
        // analysed, and its candidate may carry both values.
        if (hasBpm && hasKey) {
            log.debug("Essentia skipped track {}: BPM and key already set", track.id());
            return List.of();
        }
        Path file = track.filePath();
        // No file, or a directory, means nothing to analyse.
        if (file == null || !Files.isRegularFile(file)) {
            return List.of();
        }
        try {
            long started = System.nanoTime();
            MirAnalysisResult result = analyzer.analyze(file);
            MirMappedFields mapped = MirFieldMapper.map(null, result.analysis());
            // The sidecar is kept before the results are checked, so a report without a usable BPM
            // or key is still stored.
            keepSidecar(result.tempSidecarJson(), track.id());
            // Rounded to the nearest whole BPM, so 127.6 becomes 128; a missing or non-positive
            // tempo becomes null.
            Integer bpm = mapped.bpmOrNull() != null && mapped.bpmOrNull() > 0
                    ? (int) Math.round(mapped.bpmOrNull()) : null;
            String key = mapped.camelotKeyOrNull();
            DiggoLog.info(log, DiggoLog.Kind.ENRICH, "Essentia analysed {} in {} ms (bpm={}, key={})",
                    track.id(), (System.nanoTime() - started) / 1_000_000, bpm, key);
            // No candidate when the analysis gave neither a tempo nor a key.
            if (bpm == null && key == null) {
                return List.of();
            }
            // Title, artist and length are echoed from the track so the candidate matches it back.
            return List.of(new EnrichCandidate(
                    NAME,
                    track.id(),
                    track.title(),
                    track.artist() != null ? track.artist().name() : null,
                    null,
                    null,
                    track.length() != null ? track.length().toMillis() : null,
                    List.of(),
                    List.of(),
                    null,
                    null,
                    null,
                    null,
                    null,
                    ICON, null, bpm, key));
        } catch (RuntimeException e) {
            // Only runtime failures are caught; they are logged with the track id and produce no
            // candidate.
            log.warn("Essentia could not analyse track {}: {}", track.id(), e.getMessage());
            return List.of();
        }
    }

    /** Keeps the raw report as the track's sidecar; a failure only costs the sidecar. */
    private void keepSidecar(Path tempJson, String trackId) {
        // The analyzer gave no report file, so there is nothing to keep.
        if (tempJson == null) {
            return;
        }
        try {
            sidecars.persist(tempJson, trackId);
        } catch (RuntimeException e) {
            log.debug("MIR sidecar not kept for {}: {}", trackId, e.getMessage());
            try {
                // Removes the temporary report when it could not be stored, so it is not left
                // behind; a failed delete is ignored.
                Files.deleteIfExists(tempJson);
            } catch (IOException ignored) {
                // Best effort.
            }
        }
    }
}
