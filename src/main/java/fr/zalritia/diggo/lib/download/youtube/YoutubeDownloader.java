/*
 * Turns a link to one YouTube video into a single downloadable item, then fetches that video's
 * audio. resolve reduces the link to an 11-character video id and rebuilds a watch URL from it. It
 * reads the video's StreamInfo and names the item "Artist - Title.ext" using YoutubeTrackIdentity.
 * download, probeSize and enrichMetadata each fetch StreamInfo again from the item's source URL,
 * so the shared HTTP client is the only state carried between calls. best chooses the audio
 * stream, and fetch maps NewPipe extraction failures onto DownloadException failure kinds.
 */
package fr.zalritia.diggo.lib.download.youtube;

import fr.zalritia.diggo.lib.download.ByteProgress;
import fr.zalritia.diggo.lib.download.DownloadException;
import fr.zalritia.diggo.lib.download.DownloadFailureKind;
import fr.zalritia.diggo.lib.download.DownloadItem;
import fr.zalritia.diggo.lib.download.DownloadResolveResult;
import fr.zalritia.diggo.lib.download.Downloader;
import fr.zalritia.diggo.lib.download.SizeProbe;
import fr.zalritia.diggo.lib.download.TrackEnrichment;
import fr.zalritia.diggo.lib.download.soundcloud.NewPipeBootstrap;
import fr.zalritia.diggo.lib.download.url.UrlDownloader;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.logging.LoggingHttpClient;
import fr.zalritia.diggo.lib.write.PathSanitizer;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.OptionalLong;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.exceptions.GeographicRestrictionException;
import org.schabi.newpipe.extractor.exceptions.PaidContentException;
import org.schabi.newpipe.extractor.exceptions.PrivateContentException;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.DeliveryMethod;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads the audio of a single YouTube video through NewPipeExtractor: the progressive audio
 * stream with the highest bitrate. Artist and title come from {@link YoutubeTrackIdentity}.
 */
public final class YoutubeDownloader implements Downloader {

    private static final Logger log = LoggerFactory.getLogger(YoutubeDownloader.class);

    private static final String WATCH_PREFIX = "https://www.youtube.com/watch?v=";
    /**
     * Used with matches(), so the whole candidate must be exactly 11 letters, digits, underscores
     * or dashes; anything longer or shorter yields no id.
     */
    private static final Pattern VIDEO_ID = Pattern.compile("[A-Za-z0-9_-]{11}");

    private final HttpClient http;

    public YoutubeDownloader() {
        // A 15-second connect timeout and normal redirect following apply to every request this
        // downloader makes itself: the stream download, the size probe and the cover fetch.
        this.http = LoggingHttpClient.wrap(HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build());
        // NewPipe must be set up before StreamInfo.getInfo in fetch can run, so every instance
        // does this before any resolve or download.
        NewPipeBootstrap.ensureInitialized(http);
    }

    @Override
    public String name() {
        return "YouTube";
    }

    @Override
    public String settingsId() {
        return "youtube";
    }

    @Override
    public boolean supports(String url) {
        return supportsUrl(url);
    }

    /** Whether {@code url} names one YouTube video (watch, youtu.be, shorts or music link). */
    public static boolean supportsUrl(String url) {
        return videoId(url) != null;
    }

    /** The 11-character video id of a video URL, or null. */
    static String videoId(String url) {
        // When UrlDownloader.httpUri gives no URI, there is no id to extract.
        URI uri = UrlDownloader.httpUri(url);
        if (uri == null) {
            return null;
        }
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        String id = null;
        if (host.equals("youtu.be")) {
            // The whole path after the leading slash is taken as the id, so
            // "youtu.be/ABCDEFGHIJK/x" fails the 11-character check.
            id = path.startsWith("/") ? path.substring(1) : path;
        } else if (host.equals("youtube.com") || host.endsWith(".youtube.com")) {
            if (path.equals("/watch")) {
                // The decoded "v" parameter, wherever it sits: "?list=x&v=ABCDEFGHIJK" gives
                // "ABCDEFGHIJK".
                id = queryParam(uri.getRawQuery(), "v");
            } else if (path.startsWith("/shorts/") || path.startsWith("/embed/") || path.startsWith("/live/")) {
                // The slash found from index 1 closes the prefix segment, so "/shorts/ABCDEFGHIJK"
                // yields "ABCDEFGHIJK"; any trailing segment stays attached and then fails the
                // pattern.
                id = path.substring(path.indexOf('/', 1) + 1);
            }
        }
        return id != null && VIDEO_ID.matcher(id).matches() ? id : null;
    }

    static String watchUrl(String videoId) {
        return WATCH_PREFIX + videoId;
    }

    @Override
    public DownloadResolveResult resolve(String url) {
        DiggoLog.enter(log, "resolve", "url", url);
        String id = videoId(url);
        if (id == null) {
            throw new DownloadException("Not a YouTube video: " + url);
        }
        // The item keeps the canonical watch URL, so later calls work whatever link form the user
        // gave.
        StreamInfo info = fetch(watchUrl(id));
        YoutubeTrackIdentity identity = YoutubeTrackIdentity.of(info.getName(), info.getUploaderName());
        String base = identity.artist() != null ? identity.artist() + " - " + identity.title() : identity.title();
        AudioStream best = best(info.getAudioStreams());
        // Falls back to "m4a" when no progressive stream exists; resolve still returns an item in
        // that case, and download reports the item as unavailable.
        String ext = best != null && best.getFormat() != null ? best.getFormat().getSuffix() : "m4a";
        DiggoLog.exit(log, "resolve", "streamable=" + (best != null));
        // A blank "Artist - Title" gives way to the video id before the name is sanitized.
        return new DownloadResolveResult(null, List.of(new DownloadItem(id, identity.title(), identity.artist(),
                watchUrl(id), PathSanitizer.sanitize((base.isBlank() ? id : base) + "." + ext), null)));
    }

    @Override
    public Path download(DownloadItem item, Path targetDir) {
        return download(item, targetDir, null);
    }

    @Override
    public Path download(DownloadItem item, Path targetDir, Consumer<ByteProgress> progress) {
        // Fetched afresh because resolve keeps no StreamInfo; stream URLs are taken from this new
        // fetch.
        StreamInfo info = fetch(item.sourceUrl());
        AudioStream best = best(info.getAudioStreams());
        if (best == null) {
            throw new DownloadException("YouTube offers no downloadable audio for " + item.sourceUrl(), null,
                    DownloadFailureKind.UNAVAILABLE);
        }
        String name = item.suggestedFileName() != null && !item.suggestedFileName().isBlank()
                ? item.suggestedFileName() : item.externalId() + ".m4a";
        if (best.getFormat() != null) {
            // Swaps the extension for the chosen stream's real suffix: "Artist - Song.m4a" with a
            // webm stream becomes "Artist - Song.webm". With no dot past index 0, the suffix is
            // only appended.
            int dot = name.lastIndexOf('.');
            name = (dot > 0 ? name.substring(0, dot) : name) + "." + best.getFormat().getSuffix();
        }
        // The progress consumer may be null, as the two-argument download passes.
        return UrlDownloader.fetchToFile(http, best.getContent(), targetDir.resolve(PathSanitizer.sanitize(name)), progress);
    }

    @Override
    public OptionalLong probeSize(DownloadItem item) {
        AudioStream best = best(fetch(item.sourceUrl()).getAudioStreams());
        // Size is the HEAD Content-Length of the same stream download would pick; empty when there
        // is none.
        return best == null ? OptionalLong.empty() : SizeProbe.headContentLength(http, URI.create(best.getContent()), null);
    }

    /** Duration, upload year and the largest thumbnail as cover. */
    @Override
    public TrackEnrichment enrichMetadata(DownloadItem item) {
        StreamInfo info = fetch(item.sourceUrl());
        Integer year = info.getUploadDate() == null ? null : info.getUploadDate().offsetDateTime().getYear();
        // A negative duration counts as unknown; otherwise the seconds are narrowed to int.
        Integer duration = info.getDuration() < 0 ? null : (int) info.getDuration();
        return new TrackEnrichment(item.title(), null, year, null, duration, cover(info.getThumbnails()), null);
    }

    @Override
    public int defaultDownloadParallelism() {
        return 3;
    }

    private static StreamInfo fetch(String url) {
        try {
            // Catch clauses are tried in order, so the specific failure kinds are assigned before
            // the general ExtractionException, which carries no kind.
            return StreamInfo.getInfo(ServiceList.YouTube, url);
        } catch (ReCaptchaException e) {
            throw new DownloadException("YouTube blocked the request: " + url, e, DownloadFailureKind.SOURCE_BLOCKED);
        } catch (GeographicRestrictionException e) {
            throw new DownloadException("Video not available in this country: " + url, e, DownloadFailureKind.GEO_BLOCKED);
        } catch (PrivateContentException e) {
            throw new DownloadException("Private video: " + url, e, DownloadFailureKind.PRIVATE);
        } catch (PaidContentException e) {
            throw new DownloadException("Paid video: " + url, e, DownloadFailureKind.PAID_ONLY);
        } catch (ContentNotAvailableException e) {
            throw new DownloadException("Video unavailable: " + url, e, DownloadFailureKind.UNAVAILABLE);
        } catch (ExtractionException e) {
            throw new DownloadException("Could not read YouTube video " + url + ": " + e.getMessage(), e);
        } catch (IOException e) {
            throw new DownloadException("Could not reach YouTube for " + url + ": " + e.getMessage(), e,
                    DownloadFailureKind.NETWORK);
        }
    }

    private static AudioStream best(List<AudioStream> streams) {
        if (streams == null) {
            return null;
        }
        // Only progressive HTTP streams with a non-blank URL qualify, because download fetches one
        // plain URL; among them the highest average bitrate wins.
        return streams.stream()
                .filter(s -> s.getDeliveryMethod() == DeliveryMethod.PROGRESSIVE_HTTP)
                .filter(s -> s.getContent() != null && !s.getContent().isBlank())
                .max(Comparator.comparingInt(AudioStream::getAverageBitrate))
                .orElse(null);
    }

    private byte[] cover(List<Image> thumbnails) {
        // Picks the thumbnail with the largest width times height; negative sizes count as 0 and
        // the product is taken as a long to avoid overflow.
        String url = thumbnails == null ? null : thumbnails.stream()
                .filter(i -> i.getUrl() != null && !i.getUrl().isBlank())
                .max(Comparator.comparingLong(i -> (long) Math.max(i.getWidth(), 0) * Math.max(i.getHeight(), 0)))
                .map(Image::getUrl)
                .orElse(null);
        if (url == null) {
            return null;
        }
        try {
            // Only a 2xx answer with a non-empty body becomes the cover; anything else yields
            // null.
            HttpResponse<byte[]> response = http.send(HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(20)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
            return response.statusCode() / 100 == 2 && response.body().length > 0 ? response.body() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private static String queryParam(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        // Takes the first pair whose name matches exactly; pairs without "=" or with an empty name
        // are skipped, and the value is URL-decoded.
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
