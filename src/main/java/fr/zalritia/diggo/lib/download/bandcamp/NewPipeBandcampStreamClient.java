/*
 * Turns Bandcamp track and album URLs into snapshots through NewPipeExtractor. The constructor
 * installs NewPipe's global downloader before any extraction call. fetchTrack reads the track's
 * stream info, keeps the highest-bitrate progressive HTTP stream and downloads the largest
 * thumbnail with this client's HttpClient. fetchAlbum reads the playlist and pages through its
 * further items within fixed bounds. Extraction and I/O failures are wrapped into
 * DownloadException, while a failed cover download only leaves the cover bytes null.
 */
package fr.zalritia.diggo.lib.download.bandcamp;

import fr.zalritia.diggo.lib.download.DownloadException;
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
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.localization.DateWrapper;
import org.schabi.newpipe.extractor.playlist.PlaylistInfo;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.DeliveryMethod;
import org.schabi.newpipe.extractor.stream.Stream;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link BandcampStreamClient} backed by NewPipeExtractor.
 */
public final class NewPipeBandcampStreamClient implements BandcampStreamClient {

    private static final Logger log = LoggerFactory.getLogger(NewPipeBandcampStreamClient.class);

    /** Paging bounds for album resolution — generous for any real album, defends only against a
     *  pathological next-page loop. */
    private static final int MAX_ALBUM_TRACKS = 1000;
    /**
     * Both limits are checked before each further page is requested, so the first page always
     * counts toward the page limit, and the track list can pass the track limit by at most one
     * page's items.
     */
    private static final int MAX_ALBUM_PAGES = 50;

    /**
     * Used here only for cover downloads; NewPipe's own requests go through whichever HttpClient
     * first reached NewPipeBootstrap.
     */
    private final HttpClient http;

    public NewPipeBandcampStreamClient(HttpClient http) {
        this.http = Objects.requireNonNull(http);
        // Must run before any StreamInfo or PlaylistInfo call. After the first client is built,
        // later calls do nothing, so a second client's HttpClient is never handed to NewPipe.
        NewPipeBootstrap.ensureInitialized(http);
    }

    @Override
    public BandcampTrackSnapshot fetchTrack(String url) {
        DiggoLog.enter(log, "fetchTrack", "url", url);
        StreamInfo info;
        try {
            info = StreamInfo.getInfo(ServiceList.Bandcamp, url);
        } catch (ExtractionException | IOException e) {
            log.debug("Bandcamp NewPipe fetch failed for {}: {}", url, e.toString());
            DiggoLog.exit(log, "fetchTrack", "error");
            throw wrap(url, e);
        }

        // A null result means no progressive stream was found; the snapshot is still returned,
        // with a null stream URL, so callers must check it.
        String streamUrl = pickStreamUrl(info.getAudioStreams());
        log.debug("Bandcamp NewPipe: id='{}' title='{}' streamable={}",
                info.getId(), info.getName(), streamUrl != null);

        Image cover = pickBestThumbnail(info.getThumbnails());
        // The cover is fetched eagerly on every track resolution; fetchBytes yields null instead
        // of failing.
        byte[] coverBytes = cover == null ? null : fetchBytes(cover.getUrl());

        DiggoLog.exit(log, "fetchTrack", "streamable=" + (streamUrl != null));
        // The page URL is canonicalized from the URL NewPipe reports, so different spellings of
        // one track produce the same pageUrl. The album name is always left null here.
        return new BandcampTrackSnapshot(
                info.getId(),
                BandcampUrlSupport.canonicalize(info.getUrl()),
                info.getName(),
                info.getUploaderName(),
                null,
                durationOf(info.getDuration()),
                yearOf(info.getUploadDate()),
                streamUrl,
                coverBytes);
    }

    /**
     * Stream-URL-only resolution: no cover bytes are fetched.
     *
     * @param url a track or album URL; an album resolves to its first track's URL
     * @return the direct stream URL, or empty when nothing is streamable
     * @throws IOException when the page cannot be read
     */
    public Optional<String> previewStreamUrl(String url) throws IOException {
        String trackUrl = url;
        // For an album, the first playlist entry stands in for the whole page; an album with no
        // usable entries gives an empty result rather than an error.
        if (BandcampUrlSupport.classify(url) == BandcampUrlSupport.Kind.ALBUM) {
            List<BandcampAlbumSnapshot.Entry> entries = fetchAlbum(url).entries();
            if (entries.isEmpty()) {
                return Optional.empty();
            }
            trackUrl = entries.get(0).trackUrl();
        }
        try {
            StreamInfo info = StreamInfo.getInfo(ServiceList.Bandcamp, trackUrl);
            // Only ExtractionException is converted here; an IOException from NewPipe propagates
            // as declared, and fetchAlbum failures surface as DownloadException.
            return Optional.ofNullable(pickStreamUrl(info.getAudioStreams()));
        } catch (ExtractionException e) {
            throw new IOException("Bandcamp page could not be read: " + e.getMessage(), e);
        }
    }

    @Override
    public BandcampAlbumSnapshot fetchAlbum(String url) {
        DiggoLog.enter(log, "fetchAlbum", "url", url);
        try {
            PlaylistInfo info = PlaylistInfo.getInfo(ServiceList.Bandcamp, url);
            List<BandcampAlbumSnapshot.Entry> entries = new ArrayList<>();
            addEntries(entries, info.getRelatedItems());
            Page next = info.getNextPage();
            // pages starts at 1 for the page already read, and the post-increment compares before
            // counting. With endless next pages, checks run at 1 through 49 and each allows a
            // fetch, then 50 stops the loop: 50 pages in total.
            for (int pages = 1;
                    hasMorePages(next) && entries.size() < MAX_ALBUM_TRACKS && pages++ < MAX_ALBUM_PAGES;
                    ) {
                ListExtractor.InfoItemsPage<StreamInfoItem> page =
                        PlaylistInfo.getMoreItems(ServiceList.Bandcamp, url, next);
                addEntries(entries, page.getItems());
                next = page.getNextPage();
            }
            DiggoLog.exit(log, "fetchAlbum", "entries=" + entries.size());
            // An immutable copy is returned, so callers cannot change the snapshot's entries.
            return new BandcampAlbumSnapshot(info.getName(), info.getUploaderName(), List.copyOf(entries));
        } catch (ExtractionException | IOException e) {
            log.debug("Bandcamp NewPipe album fetch failed for {}: {}", url, e.toString());
            DiggoLog.exit(log, "fetchAlbum", "error");
            throw wrap(url, e);
        }
    }

    private static void addEntries(List<BandcampAlbumSnapshot.Entry> target, List<StreamInfoItem> items) {
        if (items == null) {
            return;
        }
        for (StreamInfoItem item : items) {
            // Items without a URL are dropped, because an entry is only useful through its
            // trackUrl.
            if (item.getUrl() == null || item.getUrl().isBlank()) {
                continue;
            }
            target.add(new BandcampAlbumSnapshot.Entry(
                    item.getUrl(), item.getName(), item.getUploaderName()));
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
            HttpResponse<byte[]> response = http.send(request, HttpResponse.BodyHandlers.ofByteArray());
            // A non-2xx status or an empty body counts as no cover rather than a failure.
            if (response.statusCode() < 200 || response.statusCode() >= 300
                    || response.body() == null || response.body().length == 0) {
                log.debug("Cover fetch returned HTTP {} for {}", response.statusCode(), url);
                return null;
            }
            return response.body();
        } catch (IOException | RuntimeException e) {
            // Cover art is a nice-to-have; never fail the track download over it.
            log.debug("Cover fetch failed for {}: {}", url, e.toString());
            return null;
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the calling thread still sees the interruption
            // after the cover is skipped.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Picks the directly-downloadable (progressive HTTP) audio stream with a non-blank URL and the
     * highest average bitrate.
     */
    static String pickStreamUrl(List<AudioStream> streams) {
        if (streams == null || streams.isEmpty()) {
            return null;
        }
        // Non-progressive streams are filtered out whatever their bitrate, so a higher-bitrate
        // stream with another delivery method never wins over a lower-bitrate progressive one.
        return streams.stream()
                .filter(s -> s.getDeliveryMethod() == DeliveryMethod.PROGRESSIVE_HTTP)
                .filter(s -> s.getContent() != null && !s.getContent().isBlank())
                .max(Comparator.comparingInt(AudioStream::getAverageBitrate))
                .map(Stream::getContent)
                .orElse(null);
    }

    static Image pickBestThumbnail(List<Image> thumbnails) {
        if (thumbnails == null || thumbnails.isEmpty()) {
            return null;
        }
        return thumbnails.stream()
                .filter(img -> img.getUrl() != null && !img.getUrl().isBlank())
                .max(Comparator.comparingLong(NewPipeBandcampStreamClient::area))
                .orElse(null);
    }

    private static long area(Image image) {
        // Unknown or negative dimensions count as 0, and the long product avoids int overflow; for
        // example, 1200 by 1200 gives 1,440,000, which beats 700 by 700 at 490,000.
        return (long) Math.max(image.getWidth(), 0) * Math.max(image.getHeight(), 0);
    }

    /** Whether a {@link Page} names a next page to fetch. */
    static boolean hasMorePages(Page page) {
        return Page.isValid(page);
    }

    static Integer yearOf(DateWrapper date) {
        // Only the year of the upload date is kept.
        return date == null ? null : date.offsetDateTime().getYear();
    }

    private static Long durationOf(long seconds) {
        // A negative duration is treated as unknown and becomes null instead of a negative number
        // of seconds.
        return seconds < 0 ? null : seconds;
    }

    /**
     * The message names the URL, and the cause keeps NewPipe's original exception.
     */
    static DownloadException wrap(String url, Exception cause) {
        return new DownloadException("Could not resolve Bandcamp URL: " + url, cause);
    }
}
