/*
 * Adapts DeezerDownloader to the CatalogSource contract. listPlaylists first validates the ARL
 * session to learn the user id, then walks that user's playlist pages. playlistTracks and
 * refreshedRow read single API documents. Each DownloadException from the client is rethrown as a
 * CatalogException with the same message. Paged lists follow their next links, and JSON nodes map
 * to CatalogPlaylist and CatalogTrackRow with durations converted from seconds to milliseconds.
 */
package fr.zalritia.diggo.lib.download.deezer;

import fr.zalritia.diggo.lib.catalog.CatalogException;
import fr.zalritia.diggo.lib.catalog.CatalogPlaylist;
import fr.zalritia.diggo.lib.catalog.CatalogPlaylistDetail;
import fr.zalritia.diggo.lib.catalog.CatalogSource;
import fr.zalritia.diggo.lib.catalog.CatalogTrackRow;
import fr.zalritia.diggo.lib.download.DownloadException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import tools.jackson.databind.JsonNode;

/**
 * {@link CatalogSource} over the Deezer account of the ARL cookie: its playlists and their tracks,
 * read through {@link DeezerDownloader} (the session on Deezer's web gateway, the lists on the
 * public API). Rows carry Deezer's 30-second preview.
 */
public final class DeezerCatalogSource implements CatalogSource {

    /**
     * Shared client; its userId is filled by the validateConnection call in listPlaylists.
     */
    private final DeezerDownloader deezer;
    /**
     * Consulted live by canDownload, so toggling downloads needs no new source.
     */
    private final BooleanSupplier downloadActive;

    /**
     * @param deezer         the ARL account's client
     * @param downloadActive whether downloads are currently active, checked on each call
     */
    public DeezerCatalogSource(DeezerDownloader deezer, BooleanSupplier downloadActive) {
        this.deezer = Objects.requireNonNull(deezer);
        this.downloadActive = Objects.requireNonNull(downloadActive);
    }

    @Override
    public boolean canDownload() {
        return downloadActive.getAsBoolean();
    }

    @Override
    public String id() {
        return "deezer";
    }

    @Override
    public String displayName() {
        return "Deezer";
    }

    @Override
    public String iconClass() {
        return "fa-brands fa-deezer";
    }

    /** The playlists of the ARL's account, its loved tracks among them. */
    @Override
    public List<CatalogPlaylist> listPlaylists() {
        try {
            // Must run first: userId() is 0 until a validation succeeds, and the playlists path is
            // built from it.
            deezer.validateConnection();
            List<CatalogPlaylist> playlists = new ArrayList<>();
            // Starts from a fetched first page; limit=100 sets how many playlists each page holds.
            for (JsonNode p : pages("/user/" + deezer.userId() + "/playlists?limit=100", null)) {
                playlists.add(playlist(p));
            }
            return playlists;
        } catch (DownloadException e) {
            throw new CatalogException(e.getMessage(), e);
        }
    }

    @Override
    public CatalogPlaylistDetail playlistTracks(String playlistId) {
        try {
            // The playlist document embeds its first tracks page, so pages starts from it without
            // another request.
            JsonNode doc = deezer.api("/playlist/" + playlistId);
            List<CatalogTrackRow> rows = new ArrayList<>();
            for (JsonNode track : pages(null, doc.path("tracks"))) {
                rows.add(row(track));
            }
            // The playlist header and the rows come from the same document, and the row list is
            // copied as an unmodifiable list.
            return new CatalogPlaylistDetail(playlist(doc), List.copyOf(rows));
        } catch (DownloadException e) {
            throw new CatalogException(e.getMessage(), e);
        }
    }

    /** The track read again, for a fresh preview URL. */
    @Override
    public Optional<CatalogTrackRow> refreshedRow(String rowId) {
        try {
            // Each call fetches the track again rather than reusing an earlier row.
            return Optional.of(row(deezer.api("/track/" + rowId)));
        } catch (DownloadException e) {
            throw new CatalogException(e.getMessage(), e);
        }
    }

    @Override
    public String toDownloadUrl(String kind, String externalId) {
        // A null kind, or a null or blank id, is rejected before building any URL.
        if (kind == null || externalId == null || externalId.isBlank()) {
            throw new IllegalArgumentException("kind and externalId required");
        }
        String k = kind.strip().toLowerCase(Locale.ROOT);
        if (!k.equals("playlist") && !k.equals("track")) {
            throw new IllegalArgumentException("unsupported kind: " + kind);
        }
        return "https://www.deezer.com/" + k + "/" + externalId.strip();
    }

    /** The items of a paged list, from {@code path} or from an embedded first page, following {@code next}. */
    private List<JsonNode> pages(String path, JsonNode page) {
        List<JsonNode> items = new ArrayList<>();
        // Exactly one input is used: a null page means the first page is fetched from path.
        if (page == null) {
            page = deezer.api(path);
        }
        while (true) {
            page.path("data").forEach(items::add);
            // Paging continues only while next is an API URL; its host prefix is removed because
            // api() adds it back.
            String next = page.path("next").asString(null);
            if (next == null || !next.startsWith(DeezerDownloader.API_BASE)) {
                return items;
            }
            page = deezer.api(next.substring(DeezerDownloader.API_BASE.length()));
        }
    }

    private static CatalogPlaylist playlist(JsonNode p) {
        // A missing or zero duration becomes null; otherwise seconds are multiplied by 1000, so
        // 3600 gives 3600000.
        long seconds = p.path("duration").asLong(0);
        return new CatalogPlaylist(p.path("id").asString(), p.path("title").asString(null),
                p.path("nb_tracks").asInt(0), seconds > 0 ? seconds * 1000 : null,
                p.path("picture_medium").asString(null), p.path("link").asString(null));
    }

    private static CatalogTrackRow row(JsonNode t) {
        long seconds = t.path("duration").asLong(0);
        // A blank preview URL is stored as null, so rows show no preview instead of an empty link.
        String preview = t.path("preview").asString(null);
        return new CatalogTrackRow(t.path("id").asString(), t.path("title").asString(null),
                t.path("artist").path("name").asString(null), t.path("album").path("title").asString(null),
                seconds > 0 ? seconds * 1000 : null, t.path("album").path("cover_medium").asString(null),
                preview == null || preview.isBlank() ? null : preview, t.path("link").asString(null));
    }
}
