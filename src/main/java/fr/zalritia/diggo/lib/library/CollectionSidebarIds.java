/*
 * Builds and recognizes string ids for Collection sidebar sources. A root id has the form
 * source:root, and a playlist param has the form source:rawId. The parse methods reverse
 * catalogPlaylistParam, and parseCatalogPlaylistParam tries deezer, spotify and bandcamp in that
 * order.
 */
package fr.zalritia.diggo.lib.library;

import fr.zalritia.diggo.lib.catalog.CatalogPlaylistRef;

import java.util.Optional;

/** Stable ids for playlist sources in the Collection sidebar (Local, Deezer, Spotify, …). */
public final class CollectionSidebarIds {

    public static final String LOCAL_ROOT = "local:root";
    public static final String DEEZER_ROOT = "deezer:root";
    public static final String SPOTIFY_ROOT = "spotify:root";
    public static final String BANDCAMP_ROOT = "bandcamp:root";

    /**
     * Joined by catalogRoot, so catalogRoot("deezer") equals DEEZER_ROOT.
     */
    private static final String ROOT_SUFFIX = ":root";

    private CollectionSidebarIds() {
    }

    public static boolean isLocalCollectionRoot(String id) {
        return LOCAL_ROOT.equals(id);
    }

    /** Source-scoped browse root id, e.g. {@code local:root}, {@code deezer:root}. */
    public static String catalogRoot(String sourceId) {
        return sourceId + ROOT_SUFFIX;
    }

    public static boolean isCatalogCollectionRoot(String id) {
        // Covers deezer, spotify and bandcamp roots only, never local:root.
        return isDeezerCollectionRoot(id) || isSpotifyCollectionRoot(id) || BANDCAMP_ROOT.equals(id);
    }

    public static boolean isDeezerCollectionRoot(String id) {
        return DEEZER_ROOT.equals(id);
    }

    public static boolean isSpotifyCollectionRoot(String id) {
        return SPOTIFY_ROOT.equals(id);
    }

    public static boolean isDeezerPlaylistId(String id) {
        return isCatalogPlaylistId("deezer", id);
    }

    public static boolean isSpotifyPlaylistId(String id) {
        return isCatalogPlaylistId("spotify", id);
    }

    /**
     * Returns false for a null or blank source or a null id.
     */
    public static boolean isCatalogPlaylistId(String sourceId, String id) {
        if (sourceId == null || sourceId.isBlank() || id == null) {
            return false;
        }
        var prefix = sourceId + ":";
        // The source root is excluded, so "deezer:root" is false. A raw id of exactly "root"
        // therefore cannot be recognized as a playlist.
        if (!id.startsWith(prefix) || catalogRoot(sourceId).equals(id)) {
            return false;
        }
        // Requires at least one character after the colon: "deezer:" is false and "deezer:123" is
        // true.
        return id.length() > prefix.length();
    }

    public static String catalogPlaylistParam(String sourceId, String rawPlaylistId) {
        // No validation is done here. A null or empty raw id produces a string that
        // isCatalogPlaylistId rejects.
        return sourceId + ":" + rawPlaylistId;
    }

    public static String deezerPlaylistParam(String rawPlaylistId) {
        return catalogPlaylistParam("deezer", rawPlaylistId);
    }

    public static String spotifyPlaylistParam(String rawPlaylistId) {
        return catalogPlaylistParam("spotify", rawPlaylistId);
    }

    public static Optional<String> parseDeezerPlaylistId(String playlistParam) {
        return parseCatalogPlaylistRawId("deezer", playlistParam);
    }

    public static Optional<String> parseSpotifyPlaylistId(String playlistParam) {
        return parseCatalogPlaylistRawId("spotify", playlistParam);
    }

    private static Optional<String> parseCatalogPlaylistRawId(String sourceId, String playlistParam) {
        if (!isCatalogPlaylistId(sourceId, playlistParam)) {
            return Optional.empty();
        }
        // Drops the source name and its colon but keeps later colons, e.g. "deezer:a:b" gives
        // "a:b".
        return Optional.of(playlistParam.substring(sourceId.length() + 1));
    }

    /**
     * Parses a qualified catalog playlist param ({@code deezer:…}, {@code spotify:…},
     * {@code bandcamp:…}). {@code local:root} is not a playlist param.
     */
    public static Optional<CatalogPlaylistRef> parseCatalogPlaylistParam(String playlistParam) {
        // A null or blank param returns empty before any source is tried.
        if (playlistParam == null || playlistParam.isBlank()) {
            return Optional.empty();
        }
        // The first matching source wins. Ids from local or any other source give an empty result.
        return parseDeezerPlaylistId(playlistParam)
                .map(rawId -> new CatalogPlaylistRef("deezer", rawId))
                .or(() -> parseSpotifyPlaylistId(playlistParam)
                        .map(rawId -> new CatalogPlaylistRef("spotify", rawId)))
                .or(() -> parseCatalogPlaylistRawId("bandcamp", playlistParam)
                        .map(rawId -> new CatalogPlaylistRef("bandcamp", rawId)));
    }

}
