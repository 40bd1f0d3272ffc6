package fr.zalritia.diggo.lib.catalog;

/**
 * A raw playlist id together with the id of the source that owns it.
 */
public record CatalogPlaylistRef(String sourceId, String rawPlaylistId) {}
