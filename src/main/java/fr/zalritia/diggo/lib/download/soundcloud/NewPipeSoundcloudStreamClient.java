/*
 * Fetches SoundCloud track metadata, progressive audio URLs, set listings and cover art through
 * NewPipeExtractor, and resolves short links with plain HTTP. The constructor ensures the global
 * NewPipe setup with the same HttpClient later used for covers and short links. Extractor and I/O
 * failures are wrapped into DownloadException tagged by classify with a DownloadFailureKind. Cover
 * download failures are swallowed and only leave the cover bytes null.
 */
package fr.zalritia.diggo.lib.download.soundcloud;

import fr.zalritia.diggo.lib.download.DownloadException;
import fr.zalritia.diggo.lib.download.DownloadFailureKind;
import fr.zalritia.diggo.lib.logging.DiggoLog;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.exceptions.GeographicRestrictionException;
import org.schabi.newpipe.extractor.exceptions.PaidContentException;
import org.schabi.newpipe.extractor.exceptions.PrivateContentException;
import org.schabi.newpipe.extractor.exceptions.SoundCloudGoPlusContentException;
import org.schabi.newpipe.extractor.localization.DateWrapper;
import org.schabi.newpipe.extractor.playlist.PlaylistInfo;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.DeliveryMethod;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** {@link SoundcloudStreamClient} backed by NewPipeExtractor with a {@link JdkNewPipeDownloader} transport. */
public final class NewPipeSoundcloudStreamClient implements SoundcloudStreamClient {

    private static final Logger log = LoggerFactory.getLogger(NewPipeSoundcloudStreamClient.class);
    /**
     * Limits on set expansion, applied in the paging loop of fetchSet.
     */
    private static final int MAX_SET_TRACKS = 1_000;
    private static final int MAX_SET_PAGES = 50;

    private final HttpClient http;

    public NewPipeSoundcloudStreamClient(HttpClient http) {
        this.http = Objects.requireNonNull(http);
        // Running this in the constructor means NewPipe is set up before any instance makes an
        // extractor call.
        NewPipeBootstrap.ensureInitialized(http);
    }

    @Override
    public SoundcloudTrackSnapshot fetchTrack(String url) {
        DiggoLog.enter(log, "fetchTrack", "url", url);
        StreamInfo info;
        try {
            info = StreamInfo.getInfo(ServiceList.SoundCloud, url);
        } catch (ExtractionException | IOException e) {
            log.debug("SoundCloud NewPipe fetch failed for {}: {}", url, e.toString());
            DiggoLog.exit(log, "fetchTrack", "error");
            throw wrap(url, e);
        }
        List<SoundcloudAudioCandidate> candidates = progressiveCandidates(info.getAudioStreams());
        log.debug(
                "SoundCloud NewPipe: id='{}' title='{}' progressive={}/{}",
                info.getId(),
                info.getName(),
                candidates.size(),
                info.getAudioStreams() == null ? 0 : info.getAudioStreams().size());
        Image cover = pickBestThumbnail(info.getThumbnails());
        // Uses the largest-area thumbnail; a failed or empty cover download leaves coverBytes null
        // instead of failing the track fetch.
        byte[] coverBytes = cover == null ? null : fetchBytes(cover.getUrl());
        DiggoLog.exit(log, "fetchTrack", "candidates=" + candidates.size());
        // A negative duration is turned into null.
        return new SoundcloudTrackSnapshot(
                info.getId(),
                info.getUrl(),
                info.getName(),
                info.getUploaderName(),
                info.getDuration() < 0 ? null : info.getDuration(),
                yearOf(info.getUploadDate()),
                candidates,
                coverBytes);
    }

    @Override
    public Optional<String> previewStreamUrl(String url) {
        DiggoLog.enter(log, "previewStreamUrl", "url", url);
        try {
            StreamInfo info = StreamInfo.getInfo(ServiceList.SoundCloud, url);
            // Returns an empty Optional when the track has no usable progressive stream.
            return bestPreviewCandidate(progressiveCandidates(info.getAudioStreams()));
        } catch (ExtractionException | IOException e) {
            log.debug("SoundCloud NewPipe preview failed for {}: {}", url, e.toString());
            throw wrap(url, e);
        } finally {
            DiggoLog.exit(log, "previewStreamUrl", "done");
        }
    }

    @Override
    public SoundcloudSetSnapshot fetchSet(String url) {
        DiggoLog.enter(log, "fetchSet", "url", url);
        try {
            PlaylistInfo info = PlaylistInfo.getInfo(ServiceList.SoundCloud, url);
            List<SoundcloudSetSnapshot.Entry> entries = new ArrayList<>();
            addEntries(entries, info.getRelatedItems());
            Page next = info.getNextPage();
            int pages = 1;
            // pages++ runs only when the first two conditions hold and counts the first page, so
            // at most 50 pages are read. The 1,000 cap is checked before each fetch, so the last
            // page can push the count past it.
            while (hasMorePages(next) && entries.size() < MAX_SET_TRACKS && pages++ < MAX_SET_PAGES) {
                ListExtractor.InfoItemsPage<StreamInfoItem> page =
                        PlaylistInfo.getMoreItems(ServiceList.SoundCloud, url, next);
                addEntries(entries, page.getItems());
                next = page.getNextPage();
            }
            DiggoLog.exit(log, "fetchSet", "entries=" + entries.size());
            // The set name comes from the first page; entries are returned as an immutable copy.
            return new SoundcloudSetSnapshot(info.getName(), List.copyOf(entries));
        } catch (ExtractionException | IOException e) {
            log.debug("SoundCloud NewPipe set fetch failed for {}: {}", url, e.toString());
            DiggoLog.exit(log, "fetchSet", "error");
            throw wrap(url, e);
        }
    }

    private static void addEntries(
            List<SoundcloudSetSnapshot.Entry> target, List<StreamInfoItem> items) {
        if (items == null) {
            return;
        }
        for (StreamInfoItem item : items) {
            // Items with a null or blank URL are skipped, so a set can have fewer entries than
            // items reported.
            if (item.getUrl() == null || item.getUrl().isBlank()) {
                continue;
            }
            target.add(new SoundcloudSetSnapshot.Entry(
                    item.getUrl(), item.getName(), item.getUploaderName()));
        }
    }

    @Override
    public String resolveShortLink(String url) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(20))
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0")
                    .GET()
                    .build();
            // The body is discarded; response.uri() is the URI of the final response, so redirects
            // are resolved only if the supplied client follows them.
            HttpResponse<Void> response = http.send(request, HttpResponse.BodyHandlers.discarding());
            // Statuses of 400 and above are rejected, while an unfollowed 3xx returns the original
            // URL.
            if (response.statusCode() >= 400) {
                throw new DownloadException("HTTP " + response.statusCode() + " resolving SoundCloud link " + url);
            }
            return response.uri().toString();
        } catch (IOException | IllegalArgumentException e) {
            throw wrap(url, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw wrap(url, e);
        }
    }

    private byte[] fetchBytes(String url) {
        if (url == null || url.isBlank()) {
            return null;
        }
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(20))
                    .GET()
                    .build();
            HttpResponse<byte[]> response =
                    http.send(request, HttpResponse.BodyHandlers.ofByteArray());
            // A non-2xx status or an empty body counts as no cover.
            if (response.statusCode() < 200
                    || response.statusCode() >= 300
                    || response.body() == null
                    || response.body().length == 0) {
                log.debug("Cover fetch returned HTTP {} for {}", response.statusCode(), url);
                return null;
            }
            return response.body();
        } catch (IOException | RuntimeException e) {
            log.debug("Cover fetch failed for {}: {}", url, e.toString());
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    static List<SoundcloudAudioCandidate> progressiveCandidates(List<AudioStream> streams) {
        if (streams == null || streams.isEmpty()) {
            return List.of();
        }
        // Keeps only progressive HTTP streams with a non-blank content URL, in their original
        // order; the MIME type is null when the format is unknown.
        return streams.stream()
                .filter(s -> s.getDeliveryMethod() == DeliveryMethod.PROGRESSIVE_HTTP)
                .filter(s -> s.getContent() != null && !s.getContent().isBlank())
                .map(s -> new SoundcloudAudioCandidate(
                        s.getContent(),
                        s.getFormat() == null ? null : s.getFormat().mimeType,
                        s.getAverageBitrate()))
                .toList();
    }

    static Optional<String> bestPreviewCandidate(List<SoundcloudAudioCandidate> candidates) {
        // An audio/mpeg stream beats any other format whatever its bitrate, and within each group
        // the higher average bitrate wins. E.g. mpeg at 128 beats opus at 160.
        return candidates.stream()
                .max(Comparator.<SoundcloudAudioCandidate>comparingInt(
                                c -> "audio/mpeg".equalsIgnoreCase(c.mimeType()) ? 1 : 0)
                        .thenComparingInt(SoundcloudAudioCandidate::averageBitrate))
                .map(SoundcloudAudioCandidate::url);
    }

    static Image pickBestThumbnail(List<Image> thumbnails) {
        if (thumbnails == null || thumbnails.isEmpty()) {
            return null;
        }
        // Images with blank URLs are excluded. Unknown sizes count as zero area, so they lose to
        // any measured image but are still chosen if nothing else remains.
        return thumbnails.stream()
                .filter(img -> img.getUrl() != null && !img.getUrl().isBlank())
                .max(Comparator.comparingLong(NewPipeSoundcloudStreamClient::area))
                .orElse(null);
    }

    private static long area(Image image) {
        // Widening to long before multiplying avoids int overflow on large dimensions, and
        // negative sizes are clamped to 0.
        return (long) Math.max(image.getWidth(), 0) * Math.max(image.getHeight(), 0);
    }

    static boolean hasMorePages(Page page) {
        return Page.isValid(page);
    }

    static Integer yearOf(DateWrapper date) {
        return date == null ? null : date.offsetDateTime().getYear();
    }

    static DownloadException wrap(String url, Exception cause) {
        DownloadFailureKind kind = classify(cause);
        log.debug("SoundCloud download failure kind={} cause={}", kind, cause.getClass().getSimpleName());
        return new DownloadException("Could not resolve SoundCloud URL: " + url, cause, kind);
    }

    /**
     * The specific restriction exceptions are tested before ContentNotAvailableException so that,
     * where they are its subtypes, they keep their own kind. Everything else, including
     * InterruptedException and IllegalArgumentException, becomes UNKNOWN.
     */
    static DownloadFailureKind classify(Exception cause) {
        if (cause instanceof GeographicRestrictionException) {
            return DownloadFailureKind.GEO_BLOCKED;
        }
        if (cause instanceof PrivateContentException) {
            return DownloadFailureKind.PRIVATE;
        }
        if (cause instanceof SoundCloudGoPlusContentException) {
            return DownloadFailureKind.PAID_ONLY;
        }
        if (cause instanceof PaidContentException) {
            return DownloadFailureKind.PAID_ONLY;
        }
        if (cause instanceof ContentNotAvailableException) {
            return DownloadFailureKind.UNAVAILABLE;
        }
        if (cause instanceof IOException) {
            return DownloadFailureKind.NETWORK;
        }
        return DownloadFailureKind.UNKNOWN;
    }
}
