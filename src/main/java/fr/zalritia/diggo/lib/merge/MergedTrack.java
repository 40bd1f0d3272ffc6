package fr.zalritia.diggo.lib.merge;

import java.nio.file.Path;

/**
 * One successfully-merged pair, with audit detail on each step.
 *
 * @param keepId                  id of the kept track
 * @param removeId                id of the removed track
 * @param sourceAudioPath         path of the duplicate's audio file before the move
 * @param audioMovedTo            destination path after the physical move
 * @param cuesTransferred         number of cues transferred to the kept track
 * @param playlistRefsRepointed   number of playlist references moved to the kept track
 * @param playlistRefsSoftDeleted number of the duplicate's playlist references soft-deleted
 */
public record MergedTrack(
        String keepId,
        String removeId,
        Path sourceAudioPath,
        Path audioMovedTo,
        int cuesTransferred,
        int playlistRefsRepointed,
        int playlistRefsSoftDeleted) {
}
