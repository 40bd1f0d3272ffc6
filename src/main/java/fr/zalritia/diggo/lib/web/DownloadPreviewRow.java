package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.download.importplan.ImportEntry;
import fr.zalritia.diggo.lib.model.Track;

import java.nio.file.Path;

/**
 * One row in the match-review preview: a planned entry plus the track id/title/artist it was
 * matched to, an optional matched library track, and the outcome after apply (file path,
 * completion, error).
 */
public record DownloadPreviewRow(ImportEntry entry, String trackId, String trackTitle, String trackArtist,
                                 Track matchedTrack,
                                 Path filePath, boolean completed, String errorMessage) {

    /**
     * Builds a row that has no matched library track.
     */
    public DownloadPreviewRow(ImportEntry entry, String trackId, String trackTitle, String trackArtist,
                              Path filePath, boolean completed, String errorMessage) {
        this(entry, trackId, trackTitle, trackArtist, null, filePath, completed, errorMessage);
    }

    public boolean failed() {
        // A row counts as failed whenever it has an error message, whatever the completed flag
        // says.
        return errorMessage != null;
    }
}
