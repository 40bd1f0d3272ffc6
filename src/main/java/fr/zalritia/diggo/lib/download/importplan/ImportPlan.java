package fr.zalritia.diggo.lib.download.importplan;

import java.util.List;

/**
 * The planned import of a URL (or of local files): one {@link ImportEntry} per track, each with its
 * decision and destination, built before anything is written.
 *
 * @param sourceUrl      the resolved URL, a local path, or {@code local:<count>}
 * @param kind           playlist or loose tracks
 * @param playlistName   the target playlist's name, null for a track import
 * @param entries        the planned tracks, in source order
 * @param nothingToApply true when applying would write nothing to the library
 */
public record ImportPlan(
        String sourceUrl,
        ImportKind kind,
        String playlistName,
        List<ImportEntry> entries,
        boolean nothingToApply
) {
    /**
     * Only entries is normalized. sourceUrl, kind and playlistName keep whatever the caller
     * passed. A null entry throws at construction.
     */
    public ImportPlan {
        entries = entries == null ? List.of() : List.copyOf(entries);
    }
}
