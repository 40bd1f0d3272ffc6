package fr.zalritia.diggo.core.deezer;

import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.download.ByteProgress;
import fr.zalritia.diggo.lib.download.DownloadException;
import fr.zalritia.diggo.lib.download.DownloadItem;
import fr.zalritia.diggo.lib.download.DownloadResolveResult;
import fr.zalritia.diggo.lib.download.Downloader;
import fr.zalritia.diggo.lib.download.TrackEnrichment;
import fr.zalritia.diggo.lib.library.LibraryWriter;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.path.DiggoPaths;

import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replace an existing track's audio file with a download from a given URL
 * (by default only the {@code deezer} source is allowed).
 *
 * <p>Two entry points, sharing one install path:</p>
 * <ul>
 *   <li>{@link #replace(Track, String, Consumer)}: resolve by host registry, download to a
 *       per-track temp dir, then {@link #installDownloaded}.</li>
 *   <li>{@link #installDownloaded} called directly with an already downloaded file.</li>
 * </ul>
 *
 * <p>{@code alternatives.job.warn.duration_gap} is the warning key added to the result when the
 * downloaded length differs from the library row by more than {@link #GAP_WARN_THRESHOLD_SEC}.</p>
 */
public final class TrackAudioReplaceService {

    private static final Logger log = LoggerFactory.getLogger(TrackAudioReplaceService.class);

    private static final String BANNER_KEY = "deezer.replace_reanalyze_hint";

    /** Canonical duration-gap warning code (see {@link #installDownloaded}). */
    public static final String WARN_DURATION_GAP = "alternatives.job.warn.duration_gap";

    /** Advisory threshold: warn when the downloaded length differs from the library row by more than this. */
    public static final long GAP_WARN_THRESHOLD_SEC = 1;

    private final List<Downloader> downloaders;
    private final LibraryWriter writer;
    private final Function<String, Path> downloadDirFor;
    private final Supplier<Path> trashDir;
    private final Predicate<String> sourceAllowed;

    public TrackAudioReplaceService(List<Downloader> downloaders,
                                    LibraryWriter writer,
                                    Function<String, Path> downloadDirFor) {
        this(downloaders, writer, downloadDirFor, DiggoPaths::trashDir);
    }

    public TrackAudioReplaceService(List<Downloader> downloaders,
                                    LibraryWriter writer,
                                    Function<String, Path> downloadDirFor,
                                    Supplier<Path> trashDir) {
        this(downloaders, writer, downloadDirFor, trashDir,
            id -> "deezer".equals(id));
    }

    public TrackAudioReplaceService(List<Downloader> downloaders,
                                    LibraryWriter writer,
                                    Function<String, Path> downloadDirFor,
                                    Supplier<Path> trashDir,
                                    Predicate<String> sourceAllowed) {
        // Snapshot of the list, so later changes by the caller do not change which downloaders are
        // tried.
        this.downloaders = List.copyOf(downloaders);
        this.writer = writer;
        this.downloadDirFor = downloadDirFor;
        // Only trashDir and sourceAllowed are checked here; a null writer or downloadDirFor fails
        // later, at first use.
        this.trashDir = Objects.requireNonNull(trashDir, "trashDir");
        this.sourceAllowed = Objects.requireNonNull(sourceAllowed, "sourceAllowed");
    }

    /**
     * @param deezerTrackId Deezer track id.
     */
    public TrackAudioReplaceResult replace(Track track, String deezerTrackId) {
        return replace(track, deezerTrackId, null);
    }

    /**
     * Deezer-id path: builds the canonical Deezer URL and downloads inline via
     * {@link #replace(Track, String, Consumer, java.util.function.Consumer, java.util.function.BooleanSupplier)}.
     */
    public TrackAudioReplaceResult replace(Track track, String deezerTrackId, Consumer<AudioReplaceProgress> progress) {
        requireTrack(track);
        if (deezerTrackId == null || deezerTrackId.isBlank()) {
            throw new DiggoException("Deezer track id is required");
        }
        // The id is trimmed, so " 123 " and "123" build the same URL.
        String url = "https://www.deezer.com/track/" + deezerTrackId.trim();
        // No byte progress is reported on this path, and the cancel check always answers false.
        return replace(track, url, progress, null, () -> false);
    }

    /**
     * Resolve {@code url}, download inline (to a per-track temp dir), then install via
     * {@link #installDownloaded}. On a download error the temp dir is cleaned.
     */
    public TrackAudioReplaceResult replace(Track track, String url,
                                           Consumer<AudioReplaceProgress> progress,
                                           Consumer<ByteProgress> bytes,
                                           java.util.function.BooleanSupplier cancelled) {
        requireTrack(track);
        if (url == null || url.isBlank()) {
            throw new DiggoException("URL is required for audio replace");
        }

        // Throws before any download or directory creation when no downloader matches or the
        // source is not allowed.
        var downloader = downloaderFor(url);
        DownloadResolveResult resolved = downloader.resolve(url);
        if (resolved.items().isEmpty()) {
            throw new DiggoException("Track could not be resolved: " + url);
        }
        // Only the first resolved item is used; any further items (for example the rest of an
        // album) are ignored.
        DownloadItem item = resolved.items().getFirst();
        Consumer<AudioReplaceProgress> notify = progress != null ? progress : p -> { };

        // Download to a per-track temp sub-dir under the source's download dir.
        String title = displayTitle(item, track);
        // The temp dir is keyed by track id, so two concurrent replaces of the same track share
        // one directory and can delete each other's files during cleanup.
        Path tempDir = downloadDirFor.apply(downloader.settingsId())
            .resolve("temp").resolve("replace-" + track.id());
        Path downloadedFile;
        try {
            Files.createDirectories(tempDir);
            notify.accept(AudioReplaceProgress.downloading(title));
            log.debug("Replace of track {} from {}: downloading", track.id(), downloader.settingsId());
            downloadedFile = downloader.download(item, tempDir, bytes);
        } catch (IOException e) {
            deleteTempDirQuietly(tempDir);
            throw new DownloadException("Replace from " + downloader.name()
                + " failed for track " + track.id(), e);
        } catch (RuntimeException e) {
            deleteTempDirQuietly(tempDir);
            throw e;
        }
        // The raw progress consumer is passed on, not notify; installDownloaded applies its own
        // null default.
        return installDownloaded(track, downloader, item, downloadedFile, progress, cancelled);
    }

    /**
     * Install an already-downloaded file onto {@code track}: enrich → {@code LibraryWriter.replaceTrackAudio}.
     * On any failure the file is deleted before rethrowing so the caller never has to track a lingering artifact.
     */
    public TrackAudioReplaceResult installDownloaded(Track track, Downloader downloader, DownloadItem item,
                                                     Path downloadedFile, Consumer<AudioReplaceProgress> progress,
                                                     java.util.function.BooleanSupplier cancelled) {
        Consumer<AudioReplaceProgress> notify = progress != null ? progress : p -> { };
        java.util.function.BooleanSupplier isCancelled = cancelled != null ? cancelled : () -> false;
        String title = displayTitle(item, track);
        try {
            // Cancellation is checked only once, before enrichment; after this point the replace
            // runs to the end or fails.
            if (isCancelled.getAsBoolean()) {
                throw new ReplaceCancelledException();
            }
            notify.accept(AudioReplaceProgress.artwork(title));
            log.debug("Replace of track {} from {}: enriching", track.id(), downloader.settingsId());
            TrackEnrichment enrichment = downloader.enrichMetadata(item);
            // The trash location is read on every call, so a supplier that returns a new path
            // takes effect without rebuilding the service.
            Path trash = trashDir.get();
            if (trash == null) {
                throw new DiggoException("trashDir is required for audio replace");
            }
            notify.accept(AudioReplaceProgress.metadata(title));
            Integer oldSec = seconds(track.length());
            Integer newSec = newSeconds(enrichment);
            Integer gap = gap(oldSec, newSec);
            // Only a gap strictly above the threshold warns. With old 200 s and new 202 s the gap
            // is 2 and warns; with new 201 s the gap is 1 and does not. When either length is
            // unknown, nothing warns.
            List<String> warnings = (gap != null && Math.abs(gap) > GAP_WARN_THRESHOLD_SEC)
                ? List.of(WARN_DURATION_GAP)
                : List.of();
            log.debug("Replace of track {} from {}: writing", track.id(), downloader.settingsId());
            // Any runtime failure from the writer reaches the catch below, which deletes the
            // downloaded file, so a failed write cannot be retried with the same file.
            writer.replaceTrackAudio(track.id(), downloadedFile, enrichment, trash);
            // Removes the temp dir only if the writer left it empty; a non-empty dir stays.
            deleteIfEmpty(downloadedFile.getParent());
            return new TrackAudioReplaceResult(BANNER_KEY, oldSec, newSec, gap, warnings);
        } catch (RuntimeException e) {
            deleteQuietly(downloadedFile);
            deleteIfEmpty(downloadedFile.getParent());
            throw e;
        }
    }

    /** Resolve + authorize the downloader for {@code url} without downloading. */
    public Downloader downloaderFor(String url) {
        // The first downloader whose supports() accepts the URL wins, so the order of the
        // constructor list decides between overlapping downloaders.
        var downloader = downloaders.stream()
            .filter(d -> d.supports(url))
            .findFirst()
            .orElseThrow(() -> new DiggoException("No downloader available for URL"));
        // The allow check runs on settingsId, not on the URL, so every URL a downloader accepts is
        // allowed or refused as one.
        if (!sourceAllowed.test(downloader.settingsId())) {
            throw new DiggoException("Replace is not allowed for source " + downloader.settingsId());
        }
        return downloader;
    }

    /** Integer difference (new − old) when both sides are known; {@code null} when either is missing. */
    static Integer gap(Integer oldSec, Integer newSec) {
        if (oldSec == null || newSec == null) {
            return null;
        }
        // A negative result means the download is shorter than the library row; for example old
        // 215, new 212 gives -3.
        return newSec - oldSec;
    }

    private static void requireTrack(Track track) {
        if (track == null || track.id() == null || track.id().isBlank()) {
            throw new DiggoException("Track is required for audio replace");
        }
        if (track.filePath() == null) {
            throw new DiggoException("Track " + track.id() + " has no file path");
        }
    }

    private static Integer seconds(Duration length) {
        // A zero or negative length counts as unknown, so such a row never produces a gap or
        // warning.
        if (length == null || length.isZero() || length.isNegative()) {
            return null;
        }
        // Fractional seconds are truncated, so 3 min 20.9 s gives 200.
        return (int) length.toSeconds();
    }

    private static Integer newSeconds(TrackEnrichment enrichment) {
        if (enrichment == null || enrichment.durationSeconds() == null) {
            return null;
        }
        int sec = enrichment.durationSeconds();
        // A zero or negative enrichment duration is treated as unknown, the same as null.
        return sec > 0 ? sec : null;
    }

    private static void deleteIfEmpty(Path dir) {
        if (dir == null) {
            return;
        }
        try {
            // deleteIfExists removes a directory only when it is empty; otherwise it throws the
            // exception handled below.
            Files.deleteIfExists(dir);
        } catch (java.nio.file.DirectoryNotEmptyException ignore) {
            // still has content
        } catch (IOException e) {
            log.debug("Could not delete temp dir {}", dir, e);
        }
    }

    private static void deleteTempDirQuietly(Path dir) {
        // The listing is not recursive; a sub-directory inside the temp dir is removed only if it
        // is already empty.
        try (var files = Files.list(dir)) {
            files.forEach(TrackAudioReplaceService::deleteQuietly);
        } catch (IOException e) {
            log.debug("Could not list temp dir {}", dir, e);
        }
        deleteIfEmpty(dir);
    }

    private static void deleteQuietly(Path file) {
        if (file == null) {
            return;
        }
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            log.debug("Could not delete downloaded file {}", file, e);
        }
    }

    private static String displayTitle(DownloadItem item, Track track) {
        if (item != null && item.title() != null && !item.title().isBlank()) {
            return item.title();
        }
        if (track != null && track.title() != null && !track.title().isBlank()) {
            return track.title();
        }
        // An empty title is still passed to the progress events; no title is not an error.
        return "";
    }

    /** Replace was cancelled before mutating the library. */
    public static final class ReplaceCancelledException extends RuntimeException {
        public ReplaceCancelledException() {
            super("Replace cancelled");
        }
    }
}
