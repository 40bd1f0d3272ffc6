/*
 * Resolved playlist: its name, the downloadable items, and per-item rows, with rows defaulting to
 * one RESOLVED row per item.
 */
package fr.zalritia.diggo.lib.download;

import java.util.List;
import java.util.Objects;

public record DownloadResolveResult(
        String playlistName,
        List<DownloadItem> items,
        List<ResolvedDownloadRow> rows
) {
    public DownloadResolveResult {
        items = List.copyOf(Objects.requireNonNull(items, "items"));
        // With no rows given, each item becomes a RESOLVED row with no origin and no candidates,
        // in item order.
        rows = rows == null || rows.isEmpty()
                ? items.stream().map(item -> new ResolvedDownloadRow(null, SourceResolution.RESOLVED, List.of(), item)).toList()
                : List.copyOf(rows);
    }

    public DownloadResolveResult(String playlistName, List<DownloadItem> items) {
        this(playlistName, items, null);
    }
}
