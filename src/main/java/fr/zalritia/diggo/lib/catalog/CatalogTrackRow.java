package fr.zalritia.diggo.lib.catalog;

/**
 * A catalog track row normalized across sources.
 *
 * <p>Nullable fields mean the source did not expose that value.
 *
 * @param id external track id scoped by the catalog source
 * @param title track title, or {@code null} when unavailable
 * @param artist artist or channel name, or {@code null} when unavailable
 * @param album album name, or {@code null} when unavailable
 * @param durationMs duration in milliseconds, or {@code null} when unavailable
 * @param artworkUrl artwork URL, or {@code null} when unavailable
 * @param previewUrl preview stream URL, possibly short-lived and refreshed through {@link
 *     CatalogSource#refreshedRow}, or {@code null} when the source offers no preview
 * @param pageUrl link to the row's page on the source, or {@code null}
 */
public record CatalogTrackRow(
        String id,
        String title,
        String artist,
        String album,
        Long durationMs,
        String artworkUrl,
        String previewUrl,
        String pageUrl) {}
