package fr.zalritia.diggo.lib.catalog;

import java.util.List;

/**
 * A playlist overview plus its fully loaded track rows.
 */
public record CatalogPlaylistDetail(CatalogPlaylist playlist, List<CatalogTrackRow> tracks) {}
