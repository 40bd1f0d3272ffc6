package fr.zalritia.diggo.lib.download;

import java.nio.file.Path;
import java.util.Locale;
import java.util.OptionalLong;
import java.util.function.Consumer;

public interface Downloader {

    /**
     * Human-facing fallback display name. Prefer {@link #settingsId()} for persisted
     * settings and selection keys so those stay stable across renames.
     */
    String name();

    /**
     * Stable settings / selection identifier for this downloader. Defaults to
     * the engine name in lower case; a downloader overrides this only if it
     * must persist under a key that differs from {@code name().toLowerCase()}.
     */
    default String settingsId() {
        // Locale.ROOT keeps the key stable regardless of the default locale.
        return name().toLowerCase(Locale.ROOT);
    }

    boolean supports(String url);

    DownloadResolveResult resolve(String url);

    /**
     * Resolves like {@link #resolve(String)} while reporting coarse
     * {@link ResolveStep}s to {@code progress}. The default ignores the sink.
     *
     * @param progress progress sink
     * @return resolved playlist entries
     */
    default DownloadResolveResult resolve(String url, Consumer<ResolveStep> progress) {
        // progress may be ignored, so callers cannot rely on receiving any steps.
        return resolve(url);
    }

    Path download(DownloadItem item, Path targetDir);

    /**
     * Downloads like {@link #download(DownloadItem, Path)} while reporting
     * {@link ByteProgress} snapshots to {@code progress}. The default ignores
     * the sink.
     *
     * @param progress byte-progress sink, nullable
     * @return path of the downloaded audio file
     */
    default Path download(DownloadItem item, Path targetDir, Consumer<ByteProgress> progress) {
        return download(item, targetDir);
    }

    /**
     * Probes the size, in bytes, of the file {@link #download} would fetch for
     * this item, without downloading it. An engine that cannot determine the
     * size reliably returns {@link java.util.OptionalLong#empty()} — the
     * default.
     *
     * @return the size in bytes, or empty when unknown
     */
    default OptionalLong probeSize(DownloadItem item) {
        return OptionalLong.empty();
    }

    /**
     * Metadata enrichment for a downloaded item. The default returns null
     * (nothing to add).
     *
     * <p>Convenience combination of {@link #planMetadata} and
     * {@link #completeMetadata}; most implementations simply override this
     * method and inherit the split.
     */
    default TrackEnrichment enrichMetadata(DownloadItem item) {
        return null;
    }

    /**
     * Phase 1 of {@link #enrichMetadata}: produces a candidate enrichment.
     * Implementations overriding {@link #planMetadata} must also override
     * {@link #completeMetadata} so the pair reconstructs
     * {@link #enrichMetadata}.
     *
     * @return the planned enrichment, or null when nothing was found;
     *         {@link #completeMetadata} must handle that null
     */
    default TrackEnrichment planMetadata(DownloadItem item) {
        // The default planMetadata calls enrichMetadata and completeMetadata returns the plan
        // unchanged, so together they equal enrichMetadata. Overriding only planMetadata or only
        // enrichMetadata keeps that pairing.
        return enrichMetadata(item);
    }

    /**
     * Phase 2 of {@link #enrichMetadata}: completes the planned enrichment.
     * The default returns the planned enrichment unchanged.
     *
     * @param item resolved item
     * @param planned prior from {@link #planMetadata}, possibly null
     * @return the completed enrichment, or null when nothing remains
     */
    default TrackEnrichment completeMetadata(DownloadItem item, TrackEnrichment planned) {
        return planned;
    }

    /**
     * Default pipeline parallelism for this downloader with no explicit user
     * preference. Defaults to 1.
     */
    default int defaultDownloadParallelism() {
        // Together with OrderedParallel, 1 selects inline, sequential processing.
        return 1;
    }

}
