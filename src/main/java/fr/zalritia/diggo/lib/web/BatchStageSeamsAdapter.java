/*
 * Implements the batch stages for one import plan. download fetches an item through the downloader
 * named by its source id, then moves the file into the downloads directory under the item id.
 * cachedFile finds such a file again. importTrack writes the item into the library as a new track.
 * analyse runs style analysis on that imported track. Items are matched to plan entries by
 * external id through an index built once in the constructor. importTrack records each item's
 * library id, so analyse and libraryTrackId only succeed for an item after its importTrack has.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.cleaning.WriteEffects;
import fr.zalritia.diggo.core.download.batch.BatchItem;
import fr.zalritia.diggo.core.download.batch.BatchStageSeams;
import fr.zalritia.diggo.core.mir.TrackMirAnalyzeService;
import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.audio.EssentiaDetector;
import fr.zalritia.diggo.lib.download.DownloadException;
import fr.zalritia.diggo.lib.download.DownloadFailureKind;
import fr.zalritia.diggo.lib.download.Downloader;
import fr.zalritia.diggo.lib.download.TrackEnrichment;
import fr.zalritia.diggo.lib.download.importplan.ImportAction;
import fr.zalritia.diggo.lib.download.importplan.ImportApplyReport;
import fr.zalritia.diggo.lib.download.importplan.ImportEntry;
import fr.zalritia.diggo.lib.download.importplan.ImportPlan;
import fr.zalritia.diggo.lib.library.LibraryWriter;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.model.Track;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Binds the headless {@link BatchStageSeams} to Diggo's wired layers: the download registry
 * ({@link Downloader}), the (coordinator-wrapped) library writer, Essentia analysis, and the post-write
 * refresh — so the batch's download/import/analyse stages reuse the existing downloader / writer /
 * analyser classes. Each item is handled independently.
 */
final class BatchStageSeamsAdapter implements BatchStageSeams {

    private final ImportPlan plan;
    private final List<Downloader> downloaders;
    private final Supplier<TrackLibrary> library;
    private final WriteCoordinator coordinator;
    private final LibraryWriteRefresh refresh;
    private final Supplier<Optional<TrackMirAnalyzeService>> mir;
    private final Path downloadsDir;
    /** external id → plan entry, the lookup the runner does not carry (it only carries ids). */
    private final Map<String, ImportEntry> index;
    /**
     * Maps a batch item id to the library track id assigned on import; a concurrent map, filled by
     * importTrack and read by analyse and libraryTrackId.
     */
    private final Map<String, String> libraryIds = new ConcurrentHashMap<>();

    BatchStageSeamsAdapter(
            ImportPlan plan,
            List<Downloader> downloaders,
            Supplier<TrackLibrary> library,
            WriteCoordinator coordinator,
            LibraryWriteRefresh refresh,
            Supplier<Optional<TrackMirAnalyzeService>> mir,
            Path downloadsDir) {
        this.plan = plan;
        this.downloaders = List.copyOf(downloaders);
        this.library = library;
        this.coordinator = coordinator;
        this.refresh = refresh;
        this.mir = mir;
        this.downloadsDir = downloadsDir;
        this.index = new HashMap<>();
        for (ImportEntry entry : plan.entries()) {
            // Entries without an external id cannot be looked up and are left out; with duplicate
            // ids the first entry in plan order wins, since putIfAbsent keeps it.
            if (entry.externalId() != null) {
                index.putIfAbsent(entry.externalId(), entry);
            }
        }
    }

    @Override
    public Path download(BatchItem item, Path target) throws Exception {
        // The item's track id is the key into the index, so it must equal the external id of a
        // plan entry; otherwise the stage fails with an UNKNOWN download failure.
        ImportEntry entry = Optional.ofNullable(index.get(item.trackId()))
                .orElseThrow(() -> new DownloadException(
                        "Unknown batch item: " + item.trackId(), null, DownloadFailureKind.UNKNOWN));
        if (entry.sourceItem() == null) {
            throw new DownloadException(
                    "No source for item: " + item.trackId(), null, DownloadFailureKind.UNKNOWN);
        }
        Downloader downloader = downloaderFor(item.sourceId());
        // The downloader writes into the target's parent directory; the path it returns is then
        // moved, so here target only supplies that directory.
        Path downloaded = downloader.download(entry.sourceItem(), target.getParent());
        // Move to a canonical name derived from the item id, so the file can be found again later.
        Path finalFile = downloads().resolve(item.trackId() + extensionOf(downloaded.getFileName().toString()));
        // REPLACE_EXISTING lets a repeated download of the same item overwrite the earlier file
        // instead of failing.
        Files.move(downloaded, finalFile, StandardCopyOption.REPLACE_EXISTING);
        return finalFile;
    }

    @Override
    public Optional<Path> cachedFile(BatchItem item) {
        Path dir = downloads();
        if (!Files.isDirectory(dir)) {
            return Optional.empty();
        }
        // The trailing dot keeps item abc from matching a file of item abcd.
        String prefix = item.trackId() + ".";
        try (Stream<Path> files = Files.list(dir)) {
            return files
                    .filter(Files::isRegularFile)
                    .filter(f -> {
                        String name = f.getFileName().toString();
                        // Files ending in .part are skipped; if several files match, the first in
                        // listing order is returned.
                        return name.startsWith(prefix) && !name.endsWith(".part");
                    })
                    .findFirst();
        } catch (IOException | RuntimeException e) {
            // A listing error is treated as a cache miss, so the caller downloads again.
            return Optional.empty();
        }
    }

    private Path downloads() {
        return downloadsDir;
    }

    /** File extension (with its dot, e.g. {@code .mp3}) of {@code fileName}, or empty if it has none. */
    static String extensionOf(String fileName) {
        // Using dot > 0 rather than >= 0 means a name whose only dot comes first, such as .hidden,
        // has no extension; a.tar.gz gives .gz.
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(dot) : "";
    }

    @Override
    public void importTrack(BatchItem item, Path file) throws Exception {
        ImportEntry entry = Optional.ofNullable(index.get(item.trackId()))
                .orElseThrow(() -> new DiggoException("Unknown batch item: " + item.trackId()));
        TrackEnrichment enrichment = completedEnrichment(item, entry);
        // Import as a NEW entry carrying the completed enrichment.
        ImportEntry finalEntry = asNew(entry, enrichment);
        // The writer applies a whole plan, so a one-entry plan limits this call to the current
        // item.
        ImportPlan onePlan = onePlan(plan, finalEntry);
        // Passes the shared coordinator to the writer wrapper; analyse uses the same coordinator
        // for its metadata write.
        LibraryWriter writer = CoordinatedLibraryWriter.wrap(library.get().writer(), coordinator);
        // The downloaded file is keyed by the item id, which equals the entry's external id; the
        // progress callback does nothing.
        ImportApplyReport report = writer.importDownloadedTracks(onePlan, Map.of(item.trackId(), file), p -> {});
        // Only the first failure's message is reported; a report with neither failures nor imports
        // is also treated as an error.
        if (!report.failed().isEmpty()) {
            throw new DiggoException(report.failed().get(0).message());
        }
        if (report.imported().isEmpty()) {
            throw new DiggoException("Nothing imported for: " + item.trackId());
        }
        // The library's own id need not equal the item id, so the mapping is kept for analyse and
        // libraryTrackId.
        String trackId = report.imported().get(0).trackId();
        libraryIds.put(item.trackId(), trackId);
        // Refresh after the import.
        refresh.afterWrite(WriteEffects.ALL, trackId);
    }

    @Override
    public void analyse(BatchItem item) throws Exception {
        // importTrack must have run for this item first; otherwise no library id is known and the
        // stage fails.
        String libraryId = libraryIds.get(item.trackId());
        if (libraryId == null) {
            throw new DiggoException("Track not imported: " + item.trackId());
        }
        Track track =
                library.get().trackById(libraryId).orElseThrow(() -> new DiggoException("Track not found: " + libraryId));
        TrackMirAnalyzeService service =
                mir.get().orElseThrow(() -> new DiggoException("Essentia is not available"));
        TrackMirAnalyzeService.Result result = service.prepare(track);
        // With no decisions nothing is written, so no library write goes through the coordinator.
        if (!result.decisions().isEmpty()) {
            coordinator.execute(() -> library.get().writer().applyMetadata(libraryId, result.decisions()));
        }
    }

    @Override
    public Optional<String> libraryTrackId(String itemTrackId) {
        return Optional.ofNullable(libraryIds.get(itemTrackId));
    }

    @Override
    public boolean analyserAvailable() {
        return EssentiaDetector.isAvailable();
    }

    /** Find the plan entry whose external id matches, if any. */
    static Optional<ImportEntry> entryFor(ImportPlan plan, String externalId) {
        return plan.entries().stream()
                .filter(e -> externalId != null && externalId.equals(e.externalId()))
                .findFirst();
    }

    /** A plan carrying exactly one entry — for a single-track apply. */
    static ImportPlan onePlan(ImportPlan plan, ImportEntry entry) {
        // Keeps the source url and kind of the full plan; the remaining plan fields are passed as
        // null and false.
        return new ImportPlan(plan.sourceUrl(), plan.kind(), null, List.of(entry), false);
    }

    /**
     * The entry rewritten as a NEW item with the given enrichment and no target track id; every other
     * field is kept as is.
     */
    static ImportEntry asNew(ImportEntry entry, TrackEnrichment enrichment) {
        // The argument order must match the ImportEntry constructor; the action becomes NEW and
        // the fifth argument, the target track id, becomes null.
        return new ImportEntry(
                entry.externalId(),
                entry.title(),
                entry.artist(),
                ImportAction.NEW,
                null,
                entry.targetPath(),
                entry.suggestedFileName(),
                entry.warnings(),
                entry.error(),
                entry.sourceItem(),
                enrichment,
                entry.candidates(),
                entry.origin(),
                entry.sourceResolution(),
                entry.sourceCandidates());
    }

    /**
     * The best metadata for the catalog item: the source downloader's completed metadata, merged over the
     * plan enrichment. Any failure or no result falls back to the plan enrichment.
     */
    private TrackEnrichment completedEnrichment(BatchItem item, ImportEntry entry) {
        Optional<Downloader> downloader = downloaderOrEmpty(item.sourceId());
        // Without a matching downloader or a source item there is nothing to complete, so the plan
        // enrichment is used as is.
        if (downloader.isEmpty() || entry.sourceItem() == null) {
            return entry.enrichment();
        }
        try {
            TrackEnrichment completed = downloader.get().completeMetadata(entry.sourceItem(), entry.enrichment());
            // A null result, like a runtime exception below, keeps the plan enrichment, so a
            // failed completion does not stop the import.
            return completed != null ? completed : entry.enrichment();
        } catch (RuntimeException e) {
            return entry.enrichment();
        }
    }

    private Downloader downloaderFor(String sourceId) {
        return downloaderOrEmpty(sourceId)
                .orElseThrow(() -> new DownloadException(
                        "No downloader for source: " + sourceId, null, DownloadFailureKind.UNKNOWN));
    }

    private Optional<Downloader> downloaderOrEmpty(String sourceId) {
        // Returns the first downloader whose name equals the source id, in the order the list was
        // given; a null source id finds none.
        return downloaders.stream()
                .filter(d -> d.name().equals(sourceId))
                .findFirst();
    }
}
