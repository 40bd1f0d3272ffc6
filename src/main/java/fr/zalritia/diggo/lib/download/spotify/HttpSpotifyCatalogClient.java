/*
 * Reads Spotify Web API catalog data (single tracks, playlists, albums, the current user's
 * playlists and liked songs) and turns the JSON into SpotifyTrackRef, SpotifyCollection and
 * catalog records. Every request goes through getJson, which asks the token supplier for a bearer
 * token on each call, runs a GET, and maps HTTP failures to DownloadException kinds such as rate
 * limited, auth required, private playlist or missing library scope. Playlists and albums are read
 * in two phases: one metadata request, then paged track requests that follow each response's next
 * link until it is null or a cap is reached. The parsing helpers turn absent or JSON-null fields
 * into null instead of failing.
 */
package fr.zalritia.diggo.lib.download.spotify;

import fr.zalritia.diggo.lib.catalog.CatalogPlaylist;
import fr.zalritia.diggo.lib.catalog.CatalogPlaylistDetail;
import fr.zalritia.diggo.lib.catalog.CatalogPlaylistPage;
import fr.zalritia.diggo.lib.catalog.CatalogTrackRow;
import fr.zalritia.diggo.lib.download.DownloadException;
import fr.zalritia.diggo.lib.download.DownloadFailureKind;
import fr.zalritia.diggo.lib.download.RetryAfterParser;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.util.DurationFormat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Reads public Spotify catalog data (track, playlist, album) via Web API with Client Credentials.
 */
public class HttpSpotifyCatalogClient implements SpotifyCatalogClient {

    private static final Logger log = LoggerFactory.getLogger(HttpSpotifyCatalogClient.class);
    /**
     * One mapper is shared by all instances and every call; it is configured once here and only
     * used for readTree afterwards.
     */
    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    /**
     * Upper bound on tracks collected per playlist or album; paging stops once this many refs are
     * gathered, even if the API reports a next page.
     */
    static final int MAX_TRACKS = 500;

    /** Cap de playlists par compte dans l’**opération de liste** Spotify (V1). */
    static final int MAX_USER_PLAYLISTS = 100;

    /** Identifiant synthétique « Liked Songs » dans la liste des playlists Spotify. */
    public static final String LIKED_SONGS_ID = "liked";

    /** Taille de page max pour {@code GET /me/tracks} (limite API Spotify). */
    static final int LIKED_SONGS_MAX_PER_CALL = 50;

    /**
     * Page URL given to the synthetic liked-songs playlist, since that collection has no playlist
     * object of its own in the API.
     */
    private static final String LIKED_SONGS_PAGE_URL =
            "https://open.spotify.com/collection/tracks";

    private final HttpClient httpClient;
    private final String apiBaseUrl;
    /**
     * Called once per HTTP request in getJson, so token caching or refresh is up to the supplier.
     */
    private final TokenSupplier tokenSupplier;

    /**
     * @param httpClient HttpClient
     * @param apiBaseUrl ex. {@code https://api.spotify.com} ou {@code http://127.0.0.1:port} en test
     * @param tokenSupplier retourne un Bearer access token (Client Credentials)
     */
    public HttpSpotifyCatalogClient(
            HttpClient httpClient,
            String apiBaseUrl,
            TokenSupplier tokenSupplier) {
        this.httpClient = httpClient;
        this.apiBaseUrl = stripTrailingSlash(apiBaseUrl);
        this.tokenSupplier = tokenSupplier;
    }

    @Override
    public SpotifyTrackRef getTrack(String id) throws DownloadException {
        // playlistContext is false, so a 404 here goes through httpStatusFailure instead of the
        // private-playlist message.
        String body = getJson(apiBaseUrl + "/v1/tracks/" + id, false);
        try {
            JsonNode track = MAPPER.readTree(body);
            return parseTrackNode(track, null);
        } catch (JacksonException e) {
            throw new DownloadException("Failed to parse Spotify track " + id, e);
        }
    }

    @Override
    public SpotifyCollection getPlaylist(String playlistId) throws DownloadException {
        DiggoLog.enter(log, "getPlaylist", "id", playlistId);
        // First phase reads only the playlist name; tracks come from the paged endpoint below. A
        // null name is passed through to the collection.
        String playlistBody = getJson(apiBaseUrl + "/v1/playlists/" + playlistId, true);
        String name;
        try {
            JsonNode playlist = MAPPER.readTree(playlistBody);
            name = textOrNull(playlist, "name");
        } catch (JacksonException e) {
            throw new DownloadException("Failed to parse Spotify playlist " + playlistId, e);
        }
        // Paging starts at the API maximum of 50 per page; later URLs come from each response's
        // next field.
        String tracksUrl = apiBaseUrl + "/v1/playlists/" + playlistId + "/tracks?limit=50";
        List<SpotifyTrackRef> tracks = collectPagedPlaylistTracks(tracksUrl);
        DiggoLog.exit(log, "getPlaylist", "tracks=" + tracks.size());
        return new SpotifyCollection(name, tracks);
    }

    @Override
    public List<CatalogPlaylist> listCurrentUserPlaylists() throws DownloadException {
        long startedNs = System.nanoTime();
        List<CatalogPlaylist> playlists = new ArrayList<>();
        String url = apiBaseUrl + "/v1/me/playlists?limit=50";
        // Stops when the API has no next page or the cap is reached; with 130 playlists, two pages
        // of 50 fill the cap and the third page is never requested.
        while (url != null && playlists.size() < MAX_USER_PLAYLISTS) {
            String body = getJson(url, false);
            try {
                JsonNode root = MAPPER.readTree(body);
                for (JsonNode item : root.path("items")) {
                    // Checked per item too, so a page that would overshoot the cap is cut off
                    // mid-page.
                    if (playlists.size() >= MAX_USER_PLAYLISTS) {
                        break;
                    }
                    // A playlist item without an id makes mapCatalogPlaylist throw, which aborts
                    // the whole listing.
                    playlists.add(mapCatalogPlaylist(item));
                }
                // A missing or null next field ends the loop.
                url = textOrNull(root, "next");
            } catch (JacksonException e) {
                throw new DownloadException("Failed to parse Spotify me/playlists response", e);
            }
        }
        if (playlists.size() >= MAX_USER_PLAYLISTS) {
            log.debug("User playlist list capped at {} playlists (V1)", MAX_USER_PLAYLISTS);
        }
        long elapsedMs = (System.nanoTime() - startedNs) / 1_000_000L;
        DiggoLog.info(log, DiggoLog.Kind.DOWNLOAD,
                "Spotify listed {} playlists in {}",
                playlists.size(),
                DurationFormat.formatElapsed(elapsedMs));
        return playlists;
    }

    @Override
    public CatalogPlaylistDetail fetchPlaylistCatalog(String playlistId) throws DownloadException {
        if (playlistId == null || playlistId.isBlank()) {
            throw new DownloadException("Spotify playlist id required");
        }
        // The synthetic liked-songs id has no playlist endpoint, so it is served from the
        // liked-songs reader instead; only the first page of at most 50 tracks is returned.
        if (LIKED_SONGS_ID.equals(playlistId.strip())) {
            CatalogPlaylistPage page = fetchLikedSongsPage(0, LIKED_SONGS_MAX_PER_CALL);
            return new CatalogPlaylistDetail(page.playlist(), page.tracks());
        }
        long startedNs = System.nanoTime();
        // The id is stripped before building URLs, so surrounding whitespace from the caller does
        // not end up in the request path.
        String playlistBody = getJson(apiBaseUrl + "/v1/playlists/" + playlistId.strip(), true);
        CatalogPlaylist playlist;
        try {
            JsonNode root = MAPPER.readTree(playlistBody);
            playlist = mapCatalogPlaylist(root);
        } catch (JacksonException e) {
            throw new DownloadException("Failed to parse Spotify playlist " + playlistId, e);
        }
        String tracksUrl = apiBaseUrl + "/v1/playlists/" + playlistId.strip() + "/tracks?limit=50";
        // Reuses the playlist paging, so the same 500-track cap and the skipping of null track
        // entries apply here.
        List<SpotifyTrackRef> refs = collectPagedPlaylistTracks(tracksUrl);
        List<CatalogTrackRow> tracks = new ArrayList<>(refs.size());
        for (SpotifyTrackRef ref : refs) {
            tracks.add(toCatalogTrackRow(ref));
        }
        long elapsedMs = (System.nanoTime() - startedNs) / 1_000_000L;
        DiggoLog.info(log, DiggoLog.Kind.DOWNLOAD,
                "Spotify fetched playlist {} ({} tracks) in {}",
                playlistId,
                tracks.size(),
                DurationFormat.formatElapsed(elapsedMs));
        return new CatalogPlaylistDetail(playlist, tracks);
    }

    @Override
    public CatalogPlaylistPage fetchLikedSongsPage(int offset, int limit) throws DownloadException {
        long startedNs = System.nanoTime();
        List<CatalogTrackRow> tracks = new ArrayList<>();
        // -1 marks "total not read yet"; only the first response's total is kept, and -1 also
        // stays as the result if that field is absent.
        int total = -1;
        int cursor = offset;
        int remaining = limit;
        // Splits the requested range into API-sized calls: with offset 0 and limit 120, requests
        // go out for 50 at 0, 50 at 50, then 20 at 100.
        while (remaining > 0) {
            int chunk = Math.min(remaining, LIKED_SONGS_MAX_PER_CALL);
            // scopeSensitive is true, so a 401 or 403 here becomes SpotifyScopeMissingException
            // instead of an auth or status error.
            String body = getJson(
                    apiBaseUrl + "/v1/me/tracks?limit=" + chunk + "&offset=" + cursor, false, true);
            try {
                JsonNode root = MAPPER.readTree(body);
                if (total < 0) {
                    total = root.path("total").asInt(-1);
                }
                JsonNode items = root.path("items");
                int rawCount = items.size();
                for (JsonNode item : items) {
                    JsonNode track = item.path("track");
                    // Entries without a track object are skipped, so the returned row count can be
                    // smaller than the number of items the API sent.
                    if (track.isMissingNode() || track.isNull()) {
                        continue;
                    }
                    SpotifyTrackRef ref = parseTrackNode(track, null);
                    // Rows without an id are dropped here, unlike the playlist paging, which keeps
                    // them.
                    if (ref.id() == null) {
                        continue;
                    }
                    tracks.add(toCatalogTrackRow(ref));
                }
                // A short page or a null next link means the library is exhausted; e.g. asking for
                // 50 and receiving 30 ends the loop after that call.
                boolean last = rawCount < chunk
                        || textOrNull(root, "next") == null;
                // The cursor advances by the raw item count, including skipped entries, so the
                // next offset lines up with the API's own positions.
                cursor += rawCount;
                // remaining drops by the requested chunk, not by rows kept, so skipped items do
                // not trigger extra calls.
                remaining -= chunk;
                if (last) {
                    break;
                }
            } catch (JacksonException e) {
                throw new DownloadException("Failed to parse Spotify liked songs response", e);
            }
        }
        // Built from fixed values plus the reported total; this synthetic entry has no artwork.
        CatalogPlaylist playlist = new CatalogPlaylist(
                LIKED_SONGS_ID,
                "Liked Songs",
                total,
                null,
                null,
                LIKED_SONGS_PAGE_URL);
        long elapsedMs = (System.nanoTime() - startedNs) / 1_000_000L;
        DiggoLog.info(log, DiggoLog.Kind.DOWNLOAD,
                "Spotify fetched liked songs ({} tracks, offset {}) in {}",
                tracks.size(),
                offset,
                DurationFormat.formatElapsed(elapsedMs));
        return new CatalogPlaylistPage(playlist, tracks, total);
    }

    @Override
    public SpotifyCollection getAlbum(String albumId) throws DownloadException {
        DiggoLog.enter(log, "getAlbum", "id", albumId);
        // Album metadata supplies the name, cover and release year that album track items may
        // lack, and these are passed down to the paging step.
        String albumBody = getJson(apiBaseUrl + "/v1/albums/" + albumId, false);
        String name;
        String artworkUrl;
        Integer year;
        try {
            JsonNode album = MAPPER.readTree(albumBody);
            name = textOrNull(album, "name");
            artworkUrl = firstImageUrl(album.path("images"));
            // Only the first four characters of release_date are used, so "1997" and "1997-05-12"
            // both give 1997.
            year = parseReleaseYear(textOrNull(album, "release_date"));
        } catch (JacksonException e) {
            throw new DownloadException("Failed to parse Spotify album " + albumId, e);
        }
        String tracksUrl = apiBaseUrl + "/v1/albums/" + albumId + "/tracks?limit=50";
        List<SpotifyTrackRef> tracks = collectPagedAlbumTracks(tracksUrl, artworkUrl, name, year);
        DiggoLog.exit(log, "getAlbum", "tracks=" + tracks.size());
        return new SpotifyCollection(name, tracks);
    }

    private List<SpotifyTrackRef> collectPagedPlaylistTracks(String firstUrl) throws DownloadException {
        List<SpotifyTrackRef> result = new ArrayList<>();
        String url = firstUrl;
        // Same loop shape as the user-playlist listing: follow next until null or MAX_TRACKS refs
        // are collected.
        while (url != null && result.size() < MAX_TRACKS) {
            // playlistContext is true for every page, so a 404 on a later page also reports
            // "Private or not found".
            String body = getJson(url, true);
            try {
                JsonNode root = MAPPER.readTree(body);
                for (JsonNode item : root.path("items")) {
                    if (result.size() >= MAX_TRACKS) {
                        break;
                    }
                    JsonNode track = item.path("track");
                    // Items with a missing or JSON-null track object are skipped rather than
                    // failing the whole playlist.
                    if (track.isMissingNode() || track.isNull()) {
                        continue;
                    }
                    result.add(parseTrackNode(track, null));
                }
                url = textOrNull(root, "next");
            } catch (JacksonException e) {
                throw new DownloadException("Failed to parse Spotify playlist response", e);
            }
        }
        if (result.size() >= MAX_TRACKS) {
            log.debug("Playlist track list capped at {} tracks (V1)", MAX_TRACKS);
        }
        return result;
    }

    private List<SpotifyTrackRef> collectPagedAlbumTracks(
            String firstUrl,
            String artworkUrl,
            String albumName,
            Integer year) throws DownloadException {
        List<SpotifyTrackRef> result = new ArrayList<>();
        String url = firstUrl;
        while (url != null && result.size() < MAX_TRACKS) {
            String body = getJson(url, false);
            try {
                JsonNode root = MAPPER.readTree(body);
                for (JsonNode item : root.path("items")) {
                    if (result.size() >= MAX_TRACKS) {
                        break;
                    }
                    // Album-level artwork, name and year fill in what the album track item leaves
                    // empty.
                    result.add(parseAlbumTrackItem(item, artworkUrl, albumName, year));
                }
                url = textOrNull(root, "next");
            } catch (JacksonException e) {
                throw new DownloadException("Failed to parse Spotify album tracks response", e);
            }
        }
        if (result.size() >= MAX_TRACKS) {
            log.debug("Album track list capped at {} tracks (V1)", MAX_TRACKS);
        }
        return result;
    }

    /**
     * Package-visible and static so that status-to-exception mapping can be used without an HTTP
     * round trip.
     */
    static DownloadException httpStatusFailure(int status, String retryAfterHeader, String body) {
        // 429 and 503 are reported as rate limited with a retry time parsed against the current
        // instant; when the header is absent or unparseable the retry time is null.
        if (status == 429 || status == 503) {
            return new DownloadException(
                    "Spotify API returned HTTP " + status + ": " + body,
                    null,
                    DownloadFailureKind.RATE_LIMITED,
                    RetryAfterParser.parse(retryAfterHeader, Instant.now()).orElse(null));
        }
        // Every other status becomes a plain DownloadException carrying the status and response
        // body.
        return new DownloadException("Spotify API returned HTTP " + status + ": " + body);
    }

    private String getJson(String url, boolean playlistContext) throws DownloadException {
        return getJson(url, playlistContext, false);
    }

    private String getJson(String url, boolean playlistContext, boolean scopeSensitive) throws DownloadException {
        try {
            String token = tokenSupplier.getToken();
            HttpGet request = new HttpGet(url);
            request.setHeader("Authorization", "Bearer " + token);
            return httpClient.execute(request, response -> {
                int code = response.getCode();
                // Checked before the 401 rule, so for the liked-songs endpoint a 401 also reports
                // a missing scope instead of AUTH_REQUIRED.
                if (scopeSensitive && (code == 401 || code == 403)) {
                    throw new SpotifyScopeMissingException(
                            "Spotify refused liked songs (HTTP " + code
                                    + "): reconnect to grant user-library-read");
                }
                if (code == 401) {
                    throw new DownloadException("Spotify API unauthorized (check Client Credentials)",
                            null, DownloadFailureKind.AUTH_REQUIRED);
                }
                // Only requests made with playlistContext turn 404 into this message; other 404s
                // fall through to httpStatusFailure.
                if (code == 404 && playlistContext) {
                    throw new DownloadException("Private or not found (public API only)");
                }
                if (code != 200) {
                    // The error body is read only when an entity exists, so a bodyless error
                    // response yields an empty body text in the message.
                    String errBody = response.getEntity() != null
                            ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8)
                            : "";
                    Header retryAfter = response.getFirstHeader("Retry-After");
                    throw httpStatusFailure(code,
                            retryAfter == null ? null : retryAfter.getValue(),
                            errBody);
                }
                return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            });
        } catch (DownloadException e) {
            throw e;
        } catch (IOException e) {
            // Other I/O failures are wrapped with the request URL to show which page failed.
            throw new DownloadException("Spotify catalog request failed: " + url, e);
        }
    }

    /**
     * Any runtime failure while reading fields is wrapped as DownloadException, so callers see a
     * single exception type for bad track JSON.
     */
    private static SpotifyTrackRef parseTrackNode(JsonNode item, String fallbackArtworkUrl)
            throws DownloadException {
        try {
            String id = textOrNull(item, "id");
            String title = textOrNull(item, "name");
            String artist = joinArtists(item.path("artists"));
            // durationMs is null when the field is absent or JSON null, not zero.
            Long durationMs = item.has("duration_ms") && !item.get("duration_ms").isNull()
                    ? item.get("duration_ms").asLong()
                    : null;
            String isrc = textOrNull(item.path("external_ids"), "isrc");
            JsonNode albumNode = item.path("album");
            // A non-null fallback takes priority over the track's own album images; album track
            // items use the album's cover this way.
            String artworkUrl = fallbackArtworkUrl;
            if (artworkUrl == null) {
                artworkUrl = firstImageUrl(albumNode.path("images"));
            }
            String album = textOrNull(albumNode, "name");
            Integer year = parseReleaseYear(textOrNull(albumNode, "release_date"));
            String pageUrl = textOrNull(item.path("external_urls"), "spotify");
            // The page link falls back to a URL built from the id, and stays null when both the
            // link and the id are missing.
            if (pageUrl == null && id != null) {
                pageUrl = "https://open.spotify.com/track/" + id;
            }
            return new SpotifyTrackRef(id, title, artist, durationMs, isrc, artworkUrl, pageUrl, album, year);
        } catch (Exception e) {
            throw new DownloadException("Failed to parse Spotify track JSON", e);
        }
    }

    private static Integer parseReleaseYear(String releaseDate) {
        // Strings shorter than four characters, non-numeric prefixes such as "abcd", and a year of
        // zero or below all give null.
        if (releaseDate == null || releaseDate.length() < 4) {
            return null;
        }
        try {
            int year = Integer.parseInt(releaseDate.substring(0, 4));
            return year > 0 ? year : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static SpotifyTrackRef parseAlbumTrackItem(
            JsonNode item,
            String artworkUrl,
            String albumName,
            Integer year) throws DownloadException {
        // Artwork comes in as the fallback; album name and year are merged afterwards because the
        // ref is built from the item alone.
        SpotifyTrackRef ref = parseTrackNode(item, artworkUrl);
        String album = ref.album() != null ? ref.album() : albumName;
        Integer releaseYear = ref.year() != null ? ref.year() : year;
        // When neither value changed, the parsed ref is returned as is instead of building a copy.
        if (Objects.equals(album, ref.album()) && Objects.equals(releaseYear, ref.year())) {
            return ref;
        }
        return new SpotifyTrackRef(
                ref.id(),
                ref.title(),
                ref.artist(),
                ref.durationMs(),
                ref.isrc(),
                ref.artworkUrl(),
                ref.pageUrl(),
                album,
                releaseYear);
    }

    private static String joinArtists(JsonNode artists) {
        // Returns null, not an empty string, for a missing or empty artists array.
        if (!artists.isArray() || artists.isEmpty()) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (JsonNode artist : artists) {
            String name = textOrNull(artist, "name");
            if (name != null) {
                names.add(name);
            }
        }
        // Names are joined in API order, e.g. two artists give "A, B"; entries without a name are
        // left out.
        return names.isEmpty() ? null : String.join(", ", names);
    }

    private static String firstImageUrl(JsonNode images) {
        // Only the first image entry is used; a missing or empty images array gives null.
        if (!images.isArray() || images.isEmpty()) {
            return null;
        }
        return textOrNull(images.get(0), "url");
    }

    private static String textOrNull(JsonNode node, String field) {
        // Both a missing field and a JSON-null value give null, so callers need a single null
        // check.
        return node.has(field) && !node.get(field).isNull()
                ? node.get(field).asText(null)
                : null;
    }

    private static String stripTrailingSlash(String base) {
        // Null or empty input gives an empty string; only one trailing slash is removed.
        if (base == null || base.isEmpty()) {
            return "";
        }
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    /**
     * Used both for items of the user-playlist listing and for a single playlist response, so both
     * produce the same record shape.
     */
    private static CatalogPlaylist mapCatalogPlaylist(JsonNode node) throws DownloadException {
        String id = textOrNull(node, "id");
        if (id == null || id.isBlank()) {
            throw new DownloadException("Spotify playlist missing id");
        }
        String name = textOrNull(node, "name");
        // A missing tracks.total reads as 0, unlike the liked-songs total, which defaults to -1.
        int trackCount = node.path("tracks").path("total").asInt(0);
        String artworkUrl = firstImageUrl(node.path("images"));
        String pageUrl = textOrNull(node.path("external_urls"), "spotify");
        if (pageUrl == null) {
            // The page URL falls back to one built from the id, which is known to be non-blank at
            // this point.
            pageUrl = "https://open.spotify.com/playlist/" + id;
        }
        return new CatalogPlaylist(
                id,
                name != null ? name : id,
                trackCount,
                null,
                artworkUrl,
                pageUrl);
    }

    /**
     * Fills gaps for display: a missing title becomes the id, a missing artist becomes an empty
     * string, and a missing page URL is rebuilt from the id when there is one.
     */
    private static CatalogTrackRow toCatalogTrackRow(SpotifyTrackRef ref) {
        String id = ref.id();
        String pageUrl = ref.pageUrl();
        if (pageUrl == null && id != null) {
            pageUrl = "https://open.spotify.com/track/" + id;
        }
        return new CatalogTrackRow(
                id,
                ref.title() != null ? ref.title() : id,
                ref.artist() != null ? ref.artist() : "",
                ref.album(),
                ref.durationMs(),
                ref.artworkUrl(),
                null,
                pageUrl);
    }
}
