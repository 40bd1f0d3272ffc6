package fr.zalritia.diggo.lib.web;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One source's proposal, flattened for the spreadsheet grid the deep search renders.
 *
 * <p>A row carries its source identity ({@link #sourceId()}), its presentation (icon,
 * page link, artwork, preview, Spotify URI), its ordering signals (the duration and its
 * {@link DurationMatch}, the {@link #score()}), one {@link ProposalGridCell cell} per
 * grid column, its per-field {@link #take()} values, and whether it is {@link #hidden()}.
 *
 * <p>All strings are {@code ""} rather than {@code null} when absent.
 *
 * @param cells  {@link ProposalGridViewMapper#GRID_FIELDS} keys → cell
 * @param take   field key → persisted take value for this source
 * @param hidden the user hid this source
 */
public record ProposalGridRow(
        int rank,
        String sourceId,
        String sourceName,
        String iconClass,
        String pageUrl,
        String artworkUrl,
        String previewUrl,
        String spotifyUri,
        Long durationMs,
        DurationMatch durationMatch,
        double score,
        Map<String, ProposalGridCell> cells,
        Map<String, String> take,
        boolean hidden) {

    /**
     * Every absent string becomes "", keeping the record's no-null contract.
     */
    public ProposalGridRow {
        sourceId = nz(sourceId);
        sourceName = nz(sourceName);
        iconClass = nz(iconClass);
        pageUrl = nz(pageUrl);
        artworkUrl = nz(artworkUrl);
        previewUrl = nz(previewUrl);
        spotifyUri = nz(spotifyUri);
        // Copied into an insertion-ordered map, so later changes to the caller's map do not show
        // and column order is kept.
        cells = cells == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(cells));
        take = take == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(take));
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
