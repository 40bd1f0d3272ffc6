/*
 * Implements Downloader for Deezer URLs over an Apache HttpClient. validateConnection sends the
 * arl cookie to the web gateway and records the account id and name. resolve and enrichMetadata
 * read the public API through api(), which turns an error object in the JSON into a
 * DownloadException. fetch maps HTTP errors, I/O failures and unreadable JSON to DownloadException
 * kinds, and bytes fetches cover art while swallowing failures. resolve expands albums and
 * playlists through their next links up to a track cap, and DeezerCatalogSource reuses api and
 * API_BASE from the same package.
 */
package fr.zalritia.diggo.lib.download.deezer;

import fr.zalritia.diggo.lib.download.DownloadException;
import fr.zalritia.diggo.lib.download.DownloadFailureKind;
import fr.zalritia.diggo.lib.download.DownloadItem;
import fr.zalritia.diggo.lib.download.DownloadResolveResult;
import fr.zalritia.diggo.lib.download.Downloader;
import fr.zalritia.diggo.lib.download.TrackEnrichment;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.write.PathSanitizer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Deezer tracks, albums and playlists for the user whose {@code arl} session cookie is given.
 * The session is checked against Deezer's web gateway; metadata comes from the public API.
 *
 * <p>Deezer serves full tracks only as encrypted streams; this build does not decrypt them, so
 * {@link #download} reports the track as unavailable.
 */
public final class DeezerDownloader implements Downloader {

    private static final Logger log = LoggerFactory.getLogger(DeezerDownloader.class);
    /**
     * One mapper shared by every fetch.
     */
    private static final ObjectMapper JSON = JsonMapper.builder().build();

    /**
     * Package-visible so DeezerCatalogSource can strip it from next links, as resolve does.
     */
    static final String API_BASE = "https://api.deezer.com";
    /**
     * Gateway call for the user data of the session; the cookie itself travels in a request
     * header.
     */
    private static final String GATEWAY =
            "https://www.deezer.com/ajax/gw-light.php?method=deezer.getUserData&input=3&api_version=1.0&api_token=";
    /** {@code deezer.com/[lang/](track|album|playlist)/<id>}. */
    private static final Pattern RESOURCE = Pattern.compile(
            "^https?://(?:www\\.)?deezer\\.com/(?:[a-z]{2}(?:-[a-z]{2})?/)?(track|album|playlist)/(\\d+)(?:[/?#].*)?$",
            Pattern.CASE_INSENSITIVE);
    /** Most tracks followed through a playlist's pages. */
    private static final int MAX_TRACKS = 2000;

    /**
     * Stripped, with null stored as empty text, so validateConnection can test isEmpty.
     */
    private final String arl;
    private final HttpClient http;
    /**
     * accountName and userId are volatile so values written by validateConnection are visible to
     * readers on other threads.
     */
    private volatile String accountName;
    private volatile long userId;

    public DeezerDownloader(String arl, HttpClient http) {
        this.arl = arl == null ? "" : arl.strip();
        this.http = Objects.requireNonNull(http);
    }

    @Override
    public String name() {
        return "Deezer";
    }

    @Override
    public String settingsId() {
        return "deezer";
    }

    @Override
    public boolean supports(String url) {
        return supportsUrl(url);
    }

    /** Whether {@code url} is a Deezer track, album or playlist page. */
    public static boolean supportsUrl(String url) {
        return url != null && RESOURCE.matcher(url.strip()).matches();
    }

    /**
     * Checks that the ARL cookie opens a Deezer session, and records the account's name.
     *
     * @throws DownloadException when the cookie is missing or refused, or Deezer cannot be reached
     */
    public void validateConnection() {
        // Fails before any request when no cookie is set.
        if (arl.isEmpty()) {
            throw new DownloadException("Deezer ARL cookie is missing", null, DownloadFailureKind.AUTH_REQUIRED);
        }
        HttpGet get = new HttpGet(GATEWAY);
        get.addHeader("Cookie", "arl=" + arl);
        // A missing results.USER node reads as USER_ID 0, so it is refused like a rejected cookie.
        JsonNode user = fetch(get).path("results").path("USER");
        if (user.path("USER_ID").asLong(0) == 0) {
            throw new DownloadException("Deezer refused the ARL cookie (expired or invalid)", null,
                    DownloadFailureKind.AUTH_REQUIRED);
        }
        // Id and name are stored only after the check passes, so a refused cookie keeps the
        // previous values.
        userId = user.path("USER_ID").asLong();
        String name = user.path("BLOG_NAME").asString(null);
        // A null or blank BLOG_NAME falls back to the numeric id as text.
        accountName = name == null || name.isBlank() ? String.valueOf(user.path("USER_ID").asLong()) : name;
        DiggoLog.info(log, DiggoLog.Kind.DOWNLOAD, "Deezer session valid for {}", accountName);
    }

    /** The account name found by the last successful {@link #validateConnection()}, else null. */
    public String accountName() {
        return accountName;
    }

    /** The account id found by the last successful {@link #validateConnection()}, else 0. */
    public long userId() {
        return userId;
    }

    @Override
    public DownloadResolveResult resolve(String url) {
        // The same pattern as supportsUrl; group 1 is the kind and group 2 the numeric id.
        Matcher m = url == null ? null : RESOURCE.matcher(url.strip());
        if (m == null || !m.matches()) {
            throw new DownloadException("Not a Deezer track, album or playlist: " + url);
        }
        // Lower-cased because the pattern ignores case, so the API path is always a form such as
        // /album/123.
        String type = m.group(1).toLowerCase(java.util.Locale.ROOT);
        JsonNode doc = api("/" + type + "/" + m.group(2));
        // A track document is itself the single item.
        if (type.equals("track")) {
            return new DownloadResolveResult(null, List.of(itemOf(doc)));
        }
        List<DownloadItem> items = new ArrayList<>();
        // Albums and playlists embed their first tracks page under tracks.
        JsonNode page = doc.path("tracks");
        // The cap is checked before each page is added, so the last page read can take the list
        // past MAX_TRACKS.
        while (items.size() < MAX_TRACKS) {
            for (JsonNode track : page.path("data")) {
                items.add(itemOf(track));
            }
            String next = page.path("next").asString(null);
            // Stops at the last page or at a next link outside the API host; the host prefix is
            // removed because api() prepends it.
            if (next == null || next.isBlank() || !next.startsWith(API_BASE)) {
                break;
            }
            page = api(next.substring(API_BASE.length()));
        }
        // The result is named after the album or playlist title.
        return new DownloadResolveResult(doc.path("title").asString(null), items);
    }

    @Override
    public Path download(DownloadItem item, Path targetDir) {
        throw new DownloadException("Deezer full tracks are encrypted streams, which this build cannot download: "
                + item.title(), null, DownloadFailureKind.UNAVAILABLE);
    }

    /** Title, album, release year, BPM, duration and album cover from the public API. */
    @Override
    public TrackEnrichment enrichMetadata(DownloadItem item) {
        // One API request per item, keyed by the item's externalId.
        JsonNode track = api("/track/" + item.externalId());
        String date = track.path("release_date").asString("");
        // The year is taken from the first four characters when they are digits: 2019-05-10 gives
        // 2019, anything else gives null.
        Integer year = date.length() >= 4 && date.substring(0, 4).matches("\\d{4}")
                ? Integer.valueOf(date.substring(0, 4)) : null;
        // A zero or missing BPM or duration becomes null in the enrichment.
        double bpm = track.path("bpm").asDouble(0);
        int duration = track.path("duration").asInt(0);
        return new TrackEnrichment(track.path("title").asString(null), track.path("album").path("title").asString(null),
                year, bpm > 0 ? bpm : null, duration > 0 ? duration : null,
                bytes(track.path("album").path("cover_xl").asString(null)), null);
    }

    @Override
    public int defaultDownloadParallelism() {
        return 2;
    }

    private static DownloadItem itemOf(JsonNode track) {
        String id = track.path("id").asString(null);
        String title = track.path("title").asString(null);
        String artist = track.path("artist").path("name").asString(null);
        // Artist "A" and title "B" give "A - B.mp3"; with no artist the title alone is used, and
        // with neither the id becomes the name.
        String base = artist != null ? artist + " - " + title : title;
        // The source URL is rebuilt from the id, without any language segment.
        return new DownloadItem(id, title, artist, "https://www.deezer.com/track/" + id,
                PathSanitizer.sanitize((base == null ? id : base) + ".mp3"), null);
    }

    /** A public API document; {@code path} follows the API host. */
    JsonNode api(String path) {
        JsonNode doc = fetch(new HttpGet(API_BASE + path));
        // The API can answer with an error object; a missing or JSON-null error counts as success.
        JsonNode error = doc.get("error");
        if (error != null && !error.isNull()) {
            int code = error.path("code").asInt(0);
            // Error code 800 maps to UNAVAILABLE, 4 to RATE_LIMITED and any other to UNKNOWN; a
            // missing message reads as "error".
            throw new DownloadException("Deezer API: " + error.path("message").asString("error"), null,
                    code == 800 ? DownloadFailureKind.UNAVAILABLE
                            : code == 4 ? DownloadFailureKind.RATE_LIMITED : DownloadFailureKind.UNKNOWN);
        }
        return doc;
    }

    private JsonNode fetch(HttpGet get) {
        try {
            // The body is read inside the response handler, before execute returns.
            String body = http.execute(get, response -> {
                // HTTP 429 becomes RATE_LIMITED and any other status of 400 or more becomes
                // UNKNOWN.
                if (response.getCode() >= 400) {
                    throw new DownloadException("Deezer returned HTTP " + response.getCode() + " for " + get.getRequestUri(),
                            null, response.getCode() == 429 ? DownloadFailureKind.RATE_LIMITED : DownloadFailureKind.UNKNOWN);
                }
                // A response without an entity reads as empty text.
                return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
            });
            return JSON.readTree(body);
        } catch (IOException e) {
            // I/O failures become NETWORK, while unparsable JSON gets the exception's default
            // kind.
            throw new DownloadException("Could not reach Deezer: " + e.getMessage(), e, DownloadFailureKind.NETWORK);
        } catch (JacksonException e) {
            throw new DownloadException("Deezer answered with unreadable data", e);
        }
    }

    private byte[] bytes(String url) {
        // A missing URL, a non-2xx answer, an absent entity or any failure yields null, so
        // enrichment continues without a cover.
        if (url == null || url.isBlank()) {
            return null;
        }
        try {
            return http.execute(new HttpGet(url), response -> response.getCode() / 100 == 2 && response.getEntity() != null
                    ? EntityUtils.toByteArray(response.getEntity()) : null);
        } catch (IOException | RuntimeException e) {
            log.debug("Deezer cover fetch failed for {}: {}", url, e.toString());
            return null;
        }
    }
}
