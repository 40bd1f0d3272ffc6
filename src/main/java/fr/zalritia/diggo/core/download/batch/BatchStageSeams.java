package fr.zalritia.diggo.core.download.batch;

import java.nio.file.Path;
import java.util.Optional;

/**
 * Actions executed by the batch pipeline for each track, gathered in a single
 * interface so the stages can be orchestrated independently of the real
 * downloader, library writer and analyser.
 *
 * <p>Each action may throw: the pipeline catches the exception and moves on to
 * the other tracks.
 */
public interface BatchStageSeams {

    /**
     * Downloads a track.
     *
     * @param item   the track to download
     * @param target the work file to write to
     * @return the downloaded file
     */
    Path download(BatchItem item, Path target) throws Exception;

    /**
     * Imports a downloaded track into the library.
     *
     * @param item the track to import
     * @param file its downloaded or cached file
     */
    void importTrack(BatchItem item, Path file) throws Exception;

    /**
     * Analyses an imported track.
     *
     * @param item the track to analyse
     */
    void analyse(BatchItem item) throws Exception;

    /**
     * Whether the analysis stage can run; when not, {@link BatchMode#AUTO_ANALYZE}
     * is run as {@link BatchMode#AUTO}.
     *
     * @return {@code true} by default
     */
    default boolean analyserAvailable() {
        // Returning false makes the pipeline downgrade AUTO_ANALYZE to AUTO at construction.
        return true;
    }

    /**
     * Library id of a batch track.
     *
     * @param itemTrackId the batch track id
     * @return the library id, empty by default
     */
    default Optional<String> libraryTrackId(String itemTrackId) {
        return Optional.empty();
    }

    /**
     * File of a track already in the prefetch cache.
     *
     * @param item the track
     * @return the cached file, empty by default
     */
    default Optional<Path> cachedFile(BatchItem item) {
        // Only consulted for items flagged inCache; an empty result makes the pipeline download
        // instead.
        return Optional.empty();
    }
}
