/*
 * Takes an absolute http(s) link to an audio file through resolve, which sends a HEAD request to
 * check the type and choose a file name, then fetches the whole file into a new temporary folder
 * and records that path as the item's payload. download later moves that payload into the target
 * folder, or streams the link again when the payload file is gone. enrichMetadata reads tags from
 * the same payload through LocalFileDownloader. fetchToFile is the shared streaming step: it
 * writes to a ".part" sibling and renames it only after a full copy.
 */
package fr.zalritia.diggo.lib.download.url;

import fr.zalritia.diggo.lib.download.ByteProgress;
import fr.zalritia.diggo.lib.download.DownloadException;
import fr.zalritia.diggo.lib.download.DownloadFailureKind;
import fr.zalritia.diggo.lib.download.DownloadItem;
import fr.zalritia.diggo.lib.download.DownloadResolveResult;
import fr.zalritia.diggo.lib.download.Downloader;
import fr.zalritia.diggo.lib.download.ProgressThrottle;
import fr.zalritia.diggo.lib.download.SizeProbe;
import fr.zalritia.diggo.lib.download.TrackEnrichment;
import fr.zalritia.diggo.lib.download.bandcamp.BandcampUrlSupport;
import fr.zalritia.diggo.lib.download.deezer.DeezerDownloader;
import fr.zalritia.diggo.lib.download.soundcloud.SoundcloudUrlSupport;
import fr.zalritia.diggo.lib.download.spotify.SpotifyUrlSupport;
import fr.zalritia.diggo.lib.download.youtube.YoutubeDownloader;
import fr.zalritia.diggo.lib.logging.LoggingHttpClient;
import fr.zalritia.diggo.lib.write.PathSanitizer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalLong;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads a direct link to an audio file over HTTP(S). The file name comes from the server's
 * {@code Content-Disposition}, else from the URL path; {@code Artist - Title} names give both. The
 * file is fetched when the link is resolved, so its own tags win as for a local file.
 */
public final class UrlDownloader implements Downloader {

    private static final Logger log = LoggerFactory.getLogger(UrlDownloader.class);

    /**
     * Looked up only in fileName, to add an extension when the name has none; keys are bare
     * lower-case types because resolve strips parameters and lowercases before the lookup.
     * Example: "audio/x-flac" turns "track" into "track.flac".
     */
    private static final Map<String, String> EXTENSION_BY_MIME = Map.of(
            "audio/mpeg", "mp3", "audio/mp3", "mp3", "audio/mp4", "m4a", "audio/x-m4a", "m4a",
            "audio/flac", "flac", "audio/x-flac", "flac", "audio/wav", "wav", "audio/x-wav", "wav",
            "audio/aiff", "aiff", "audio/x-aiff", "aiff");
    /**
     * Matches both filename="a b.mp3" and filename*=UTF-8''a%20b.mp3; group 1 is the name without
     * quotes, ending at a quote or semicolon. find takes the first match, so a header listing
     * filename before filename* yields the plain form.
     */
    private static final Pattern DISPOSITION_NAME =
            Pattern.compile("filename\\*?=(?:UTF-8'')?\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);

    /**
     * One client for this instance's HEAD check, size probe and fetches; fetchToFile is static and
     * receives it as an argument.
     */
    private final HttpClient http;

    public UrlDownloader() {
        // Default client: 15-second connect timeout, redirects followed except from https to http,
        // wrapped by LoggingHttpClient.
        this(LoggingHttpClient.wrap(HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build()));
    }

    UrlDownloader(HttpClient http) {
        this.http = http;
    }

    @Override
    public String name() {
        return "URL";
    }

    @Override
    public boolean supports(String url) {
        // A music service's link is no audio file: its own downloader takes it, or the diagnosis does.
        return supportsUrl(url) && !SpotifyUrlSupport.supportsUrl(url) && !DeezerDownloader.supportsUrl(url)
                && !YoutubeDownloader.supportsUrl(url) && !SoundcloudUrlSupport.supportsUrl(url)
                && !BandcampUrlSupport.supportsDownloadUrl(url);
    }

    /** Whether {@code url} is an absolute http(s) URL with a host. */
    public static boolean supportsUrl(String url) {
        return httpUri(url) != null;
    }

    /** {@code url} (stripped) as an absolute http(s) URI with a host, or null. */
    public static URI httpUri(String url) {
        if (url == null || url.isBlank()) {
            return null;
        }
        try {
            URI uri = URI.create(url.strip());
            String scheme = uri.getScheme();
            return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
                    && uri.getHost() != null ? uri : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Checks with a {@code HEAD} request that the link serves audio, and names the track from the
     * file name.
     */
    @Override
    public DownloadResolveResult resolve(String url) {
        // Checked again so resolve refuses a non-http input before any request, whether or not
        // supports was called.
        if (!supportsUrl(url)) {
            throw new DownloadException("Not an http(s) URL: " + url);
        }
        String link = url.strip();
        // The response body is discarded; send adds a 20-second timeout and throws for any status
        // of 400 or above, so a 404 fails here as UNAVAILABLE.
        HttpResponse<Void> head = send(HttpRequest.newBuilder(URI.create(link))
                .method("HEAD", HttpRequest.BodyPublishers.noBody()), HttpResponse.BodyHandlers.discarding(), link);
        // Keeps the bare type: "Audio/MPEG; charset=x" becomes "audio/mpeg"; a missing header
        // gives "".
        String mime = head.headers().firstValue("Content-Type").orElse("")
                .split(";")[0].strip().toLowerCase(Locale.ROOT);
        String fileName = fileName(link, head.headers().firstValue("Content-Disposition").orElse(null), mime);
        boolean audioName = LocalFileDownloader.isAllowedExtension(Path.of(fileName));
        // Either test is enough: an "application/octet-stream" reply named "mix.flac" passes, as
        // does "audio/ogg" named "stream"; only a reply failing both is refused.
        if (!mime.startsWith("audio/") && !audioName) {
            throw new DownloadException("The link does not serve an audio file (" + (mime.isEmpty() ? "no type" : mime)
                    + "): " + link, null, DownloadFailureKind.UNAVAILABLE);
        }
        // Drops the last extension, then splits at the first " - ": "Artist - Title.mp3" gives
        // artist "Artist" and title "Title". A stem starting with " - " (sep 0) stays whole as the
        // title.
        String stem = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
        String artist = null;
        String title = stem;
        int sep = stem.indexOf(" - ");
        if (sep > 0) {
            artist = stem.substring(0, sep).strip();
            title = stem.substring(sep + 3).strip();
        }
        // The file is fetched now: the import reads its tags and length as for a local file.
        Path file;
        try {
            // Each resolve makes its own temporary folder, so two links with the same file name
            // cannot collide; no progress is reported for this fetch.
            file = fetchToFile(http, link, Files.createTempDirectory("diggo-url-").resolve(fileName), null);
        } catch (IOException e) {
            throw new DownloadException("Could not make a temporary folder: " + e.getMessage(), e);
        }
        if (audioName) {
            DownloadItem local = new LocalFileDownloader().resolve(file.toString()).items().getFirst();
            title = local.title();
            artist = local.artist();
        }
        // The last field, the temporary file's path, is the payload that download and
        // enrichMetadata use.
        return new DownloadResolveResult(null, List.of(new DownloadItem(link, title, artist, link, fileName,
                file.toString())));
    }

    /** The metadata of the file fetched at resolve time, as {@link LocalFileDownloader} reads it. */
    @Override
    public TrackEnrichment enrichMetadata(DownloadItem item) {
        // LocalFileDownloader reads only the item's source URL, so the payload path is passed in
        // that place of a bare item; null when nothing was fetched.
        return item.payload() == null ? null
                : new LocalFileDownloader().enrichMetadata(new DownloadItem(null, null, null, item.payload(), null, null));
    }

    @Override
    public Path download(DownloadItem item, Path targetDir) {
        return download(item, targetDir, null);
    }

    @Override
    public Path download(DownloadItem item, Path targetDir, Consumer<ByteProgress> progress) {
        // A name from resolve is sanitized again; without one, the name comes from the URL path
        // with an empty MIME type, so no extension is added.
        String name = item.suggestedFileName() != null && !item.suggestedFileName().isBlank()
                ? PathSanitizer.sanitize(item.suggestedFileName())
                : fileName(item.sourceUrl(), null, "");
        // The resolve-time file is moved, not copied, so it is consumed: downloading the same item
        // again finds no payload and fetches the link afresh below.
        if (item.payload() != null && Files.isRegularFile(Path.of(item.payload()))) {
            try {
                Files.createDirectories(targetDir);
                return Files.move(Path.of(item.payload()), targetDir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new DownloadException("Could not move " + item.payload() + " to " + targetDir + ": " + e.getMessage(), e);
            }
        }
        // Reached when the payload was never set or no longer exists; this is the only path that
        // reports byte progress.
        return fetchToFile(http, item.sourceUrl(), targetDir.resolve(name), progress);
    }

    @Override
    public OptionalLong probeSize(DownloadItem item) {
        return SizeProbe.headContentLength(http, URI.create(item.sourceUrl()), null);
    }

    @Override
    public int defaultDownloadParallelism() {
        return 8;
    }

    /**
     * Streams {@code url} to {@code target} through a temporary file beside it, reporting bytes to
     * {@code progress}; a failed transfer leaves no partial file.
     */
    public static Path fetchToFile(HttpClient http, String url, Path target, Consumer<ByteProgress> progress) {
        // "song.mp3" is written as "song.mp3.part" in the same folder, so the final rename stays
        // within one directory.
        Path tmp = target.resolveSibling(target.getFileName() + ".part");
        try {
            // toAbsolutePath first, so a bare relative file name still has a parent folder to
            // create.
            Files.createDirectories(target.toAbsolutePath().getParent());
            // Ten-minute per-request timeout for large files, and a browser-like User-Agent
            // header.
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofMinutes(10))
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0")
                    .GET()
                    .build();
            // The stream body is read inside try-with-resources, so it is closed on every path,
            // including a status error.
            HttpResponse<InputStream> response = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream in = response.body()) {
                // Only 2xx passes. This DownloadException is a RuntimeException, so the last catch
                // deletes the partial file and rethrows it with its kind unchanged.
                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    throw new DownloadException("HTTP " + response.statusCode() + " downloading " + url, null,
                            kindOf(response.statusCode()));
                }
                // -1 when the server sends no Content-Length; passed as the total to
                // ProgressThrottle.copy.
                long total = response.headers().firstValueAsLong("Content-Length").orElse(-1);
                try (OutputStream out = Files.newOutputStream(tmp)) {
                    ProgressThrottle.copy(in, out, total, progress);
                }
            }
            // REPLACE_EXISTING overwrites a file of the same name already in the target folder.
            return Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException from URI.create on a malformed url is reported as NETWORK
            // too.
            deleteQuietly(tmp);
            throw new DownloadException("Download failed for " + url + ": " + e.getMessage(), e,
                    DownloadFailureKind.NETWORK);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code up the stack still sees it.
            Thread.currentThread().interrupt();
            deleteQuietly(tmp);
            throw new DownloadException("Download interrupted: " + url, e);
        } catch (RuntimeException e) {
            deleteQuietly(tmp);
            throw e;
        }
    }

    private <T> HttpResponse<T> send(HttpRequest.Builder builder, HttpResponse.BodyHandler<T> handler, String url) {
        try {
            // Statuses below 400, including 3xx, are returned as they are.
            HttpResponse<T> response = http.send(builder.timeout(Duration.ofSeconds(20)).build(), handler);
            if (response.statusCode() >= 400) {
                throw new DownloadException("HTTP " + response.statusCode() + " for " + url, null,
                        kindOf(response.statusCode()));
            }
            return response;
        } catch (IOException e) {
            throw new DownloadException("Could not reach " + url + ": " + e.getMessage(), e, DownloadFailureKind.NETWORK);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DownloadException("Interrupted: " + url, e);
        }
    }

    /**
     * For example, 403 gives AUTH_REQUIRED, 410 UNAVAILABLE, and 500 falls through to UNKNOWN.
     */
    private static DownloadFailureKind kindOf(int status) {
        return switch (status) {
            case 401, 403 -> DownloadFailureKind.AUTH_REQUIRED;
            case 404, 410 -> DownloadFailureKind.UNAVAILABLE;
            case 429 -> DownloadFailureKind.RATE_LIMITED;
            default -> DownloadFailureKind.UNKNOWN;
        };
    }

    /** The file name from Content-Disposition, else the last URL path segment; an extension from the MIME type when missing. */
    private static String fileName(String url, String disposition, String mime) {
        String name = null;
        if (disposition != null) {
            Matcher m = DISPOSITION_NAME.matcher(disposition);
            // m.group() is the whole match and starts with "filename", so index 8 is '*' only for
            // the extended form; filename*=UTF-8''A%20B.mp3 then decodes to "A B.mp3".
            if (m.find()) {
                // Only the extended filename* form is percent-encoded; a plain file name is taken as written.
                name = m.group().charAt(8) == '*'
                        ? URLDecoder.decode(m.group(1).strip().replace("+", "%2B"), StandardCharsets.UTF_8)
                        : m.group(1).strip();
            }
        }
        if (name == null || name.isBlank()) {
            String path = URI.create(url).getPath();
            if (path != null) {
                String last = path.substring(path.lastIndexOf('/') + 1);
                // "+" becomes "%2B" first so URLDecoder keeps a literal plus instead of turning it
                // into a space.
                name = URLDecoder.decode(last.replace("+", "%2B"), StandardCharsets.UTF_8);
            }
        }
        if (name == null || name.isBlank()) {
            // A link ending in "/" with no disposition name gets "download", then an extension
            // from the MIME type when known, such as "download.mp3".
            name = "download";
        }
        // Any dot counts as an extension, so "v1.2" gets none added.
        if (!name.contains(".") && EXTENSION_BY_MIME.containsKey(mime)) {
            name = name + "." + EXTENSION_BY_MIME.get(mime);
        }
        return PathSanitizer.sanitize(name);
    }

    private static void deleteQuietly(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            // A failed delete is only logged; the caller's original exception still propagates.
            log.debug("Could not delete {}", file, e);
        }
    }
}
