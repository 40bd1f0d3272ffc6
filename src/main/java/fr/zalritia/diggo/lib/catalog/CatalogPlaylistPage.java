package fr.zalritia.diggo.lib.catalog;

import java.util.List;

/**
 * One window of a playlist's tracks, returned by {@link CatalogSource#playlistTrackPage}.
 *
 * @param playlist the playlist overview
 * @param tracks the tracks of this window
 * @param total the playlist's full track count as reported by the source
 */
public record CatalogPlaylistPage(CatalogPlaylist playlist, List<CatalogTrackRow> tracks, int total) {}
