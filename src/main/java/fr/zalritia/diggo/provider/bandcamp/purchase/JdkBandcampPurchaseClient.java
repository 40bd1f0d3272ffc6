package fr.zalritia.diggo.provider.bandcamp.purchase;

import fr.zalritia.diggo.lib.logging.LoggingHttpClient;
import fr.zalritia.diggo.lib.write.PathSanitizer;
import fr.zalritia.diggo.provider.bandcamp.collection.BandcampAuthException;
import fr.zalritia.diggo.provider.bandcamp.search.BandcampChallengeException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * The two steps of downloading a paid Bandcamp item again, on {@link HttpClient}, with the session
 * cookie: read the redownload page (its {@code #pagedata} {@code data-blob} JSON lists one file URL
 * per format), then fetch one of those files.
 */
public final class JdkBandcampPurchaseClient {

    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    private static final String USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0";

    /**
     * Matches both forms. For example, attachment; filename="a b.mp3" gives "a b.mp3", and
     * filename*=UTF-8''a%20b.mp3 gives "a%20b.mp3" before decoding. The name ends at a quote or
     * semicolon.
     */
    private static final Pattern FILENAME = Pattern.compile("filename\\*?=(?:UTF-8'')?\"?([^\";]+)\"?",
            Pattern.CASE_INSENSITIVE);

    /**
     * A parsed redownload page.
     *
     * @param artist the release artist, {@code null} when the page names none
     * @param title the item title, {@code null} when the page names none
     * @param files format to file URL, only the formats the page offers
     */
    public record DownloadPage(String artist, String title, Map<PurchaseFormat, String> files) {
        public DownloadPage {
            // The copy is immutable, and Map.copyOf throws on a null map, key or value; parse only
            // puts non-blank URLs.
            files = Map.copyOf(files);
        }
    }

    private final HttpClient http;

    public JdkBandcampPurchaseClient() {
        // Files can be large: only the connection is bounded here, each request sets its own limit.
        this.http = LoggingHttpClient.wrap(HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build());
    }

    /**
     * Reads and parses a redownload page.
     *
     * @throws BandcampAuthException no cookie, or Bandcamp refused it
     * @throws BandcampChallengeException Bandcamp served its bot challenge
     */
    public DownloadPage downloadPage(String redownloadUrl, String cookie) throws IOException, InterruptedException {
        HttpRequest request = request(redownloadUrl, cookie)
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "text/html")
                .GET().build();
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        // 401 and 403 are reported as authentication failures so callers can tell them from other
        // HTTP errors.
        if (response.statusCode() == 401 || response.statusCode() == 403) {
            throw new BandcampAuthException("Bandcamp refused the session cookie (HTTP " + response.statusCode() + ")");
        }
        if (response.statusCode() != 200) {
            throw new IOException("HTTP " + response.statusCode() + " from the Bandcamp download page");
        }
        return parse(response.body());
    }

    /** Parses the {@code data-blob} of a redownload page. */
    static DownloadPage parse(String html) throws IOException {
        if (html == null || html.isBlank()) {
            throw new IOException("Empty Bandcamp download page");
        }
        // The challenge page is recognized by its text anywhere in the HTML, before any parsing is
        // tried.
        if (html.contains("Client Challenge")) {
            throw new BandcampChallengeException();
        }
        Element pagedata = Jsoup.parse(html).getElementById("pagedata");
        // A missing element and a missing attribute both end as a blank blob and the same error.
        String blob = pagedata == null ? "" : pagedata.attr("data-blob");
        if (blob.isBlank()) {
            throw new IOException("The Bandcamp download page carries no download data");
        }
        JsonNode root;
        try {
            root = MAPPER.readTree(blob);
        } catch (JacksonException e) {
            throw new IOException("Unexpected Bandcamp download data: " + e.getOriginalMessage(), e);
        }
        // Only the first digital item is read; path(0) on an absent array gives a missing node,
        // not null.
        JsonNode item = root.path("digital_items").path(0);
        // A signed-out page still renders, with no item to download.
        if (item.isMissingNode()) {
            throw new BandcampAuthException("The Bandcamp download page lists no item for this session");
        }
        Map<PurchaseFormat, String> files = new EnumMap<>(PurchaseFormat.class);
        for (Map.Entry<String, JsonNode> entry : item.path("downloads").properties()) {
            // A format with no or a blank URL is left out, and unknown keys are dropped by
            // fromKey.
            String url = entry.getValue().path("url").asString(null);
            if (url != null && !url.isBlank()) {
                PurchaseFormat.fromKey(entry.getKey()).ifPresent(format -> files.put(format, url));
            }
        }
        return new DownloadPage(item.path("artist").asString(null), item.path("title").asString(null), files);
    }

    /**
     * Downloads one file into {@code targetDirectory}, named after the server's file name or, when
     * it gives none, {@code fallbackName}.
     *
     * @return the written file
     * @throws IOException on a failed answer or when Bandcamp serves an archive instead of a track
     */
    public Path download(String fileUrl, String cookie, Path targetDirectory, String fallbackName)
            throws IOException, InterruptedException {
        Objects.requireNonNull(targetDirectory, "targetDirectory");
        Files.createDirectories(targetDirectory);
        HttpRequest request = request(fileUrl, cookie).timeout(Duration.ofMinutes(10)).GET().build();
        HttpResponse<InputStream> response = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
        // The part file is created in the target directory so the final move stays on the same
        // file system.
        Path part = Files.createTempFile(targetDirectory, "bandcamp-", ".part");
        try (InputStream in = response.body()) {
            // The status is checked inside the try, so the body stream is closed and the part file
            // removed on failure.
            if (response.statusCode() != 200) {
                throw new IOException("HTTP " + response.statusCode() + " from the Bandcamp file download");
            }
            // REPLACE_EXISTING is needed because createTempFile already created the empty part
            // file.
            Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
            // "PK\3\4" is the ZIP local file header signature; a file shorter than four bytes is
            // never taken for an archive.
            if (isZip(part)) {
                throw new IOException("Bandcamp served an archive, not a single track");
            }
            String name = response.headers().firstValue("Content-Disposition")
                    .map(JdkBandcampPurchaseClient::fileName)
                    .orElse(null);
            // The server's name is sanitized like the fallback name before it is used as a path.
            Path target = targetDirectory.resolve(PathSanitizer.sanitize(name != null ? name : fallbackName));
            return Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the part file is gone and this does nothing; after a failure
            // it removes the partial file.
            Files.deleteIfExists(part);
        }
    }

    private static HttpRequest.Builder request(String url, String cookie) throws BandcampAuthException {
        if (cookie == null || cookie.isBlank()) {
            throw new BandcampAuthException("No Bandcamp session cookie is configured");
        }
        // URI.create throws an unchecked IllegalArgumentException on a malformed URL.
        return HttpRequest.newBuilder(URI.create(url))
                .header("User-Agent", USER_AGENT)
                .header("Cookie", cookie);
    }

    private static String fileName(String contentDisposition) {
        Matcher m = FILENAME.matcher(contentDisposition);
        if (!m.find()) {
            return null;
        }
        String raw = m.group(1).strip();
        // Only the extended filename* form is percent-encoded; a plain file name is taken as written.
        String name = m.group().charAt(8) == '*'
                ? java.net.URLDecoder.decode(raw.replace("+", "%2B"), java.nio.charset.StandardCharsets.UTF_8)
                : raw;
        return name.isBlank() ? null : name;
    }

    private static boolean isZip(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            byte[] head = in.readNBytes(4);
            return head.length == 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4;
        }
    }
}
