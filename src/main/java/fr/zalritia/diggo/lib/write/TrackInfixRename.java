package fr.zalritia.diggo.lib.write;

import fr.zalritia.diggo.lib.model.Track;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Single-track rename by the naming template ("fix path"): the track's file is
 * moved to where the template puts it under the music root. The library writers
 * carry it out; this class decides whether it can be offered at all.
 */
public final class TrackInfixRename {

    private TrackInfixRename() {}

    /**
     * True when planning {@code track} alone against {@code template} and {@code rootDir}
     * gives exactly one move and no collision: the file exists, the template can name it,
     * it is not already in place and nothing occupies the target.
     */
    public static boolean canApply(Track track, NamingTemplate template, Path rootDir) {
        if (track == null || template == null || rootDir == null) {
            return false;
        }
        Path filePath = track.filePath();
        // A missing path, a missing file or a directory is rejected before any plan is built.
        if (filePath == null || !Files.isRegularFile(filePath)) {
            return false;
        }
        MovePlan plan = MovePlanner.plan(List.of(track), template, rootDir);
        // A clean plan can still contain no move. That is nothing to offer, so exactly one move is
        // required.
        return plan.isClean() && plan.moves().size() == 1;
    }
}
