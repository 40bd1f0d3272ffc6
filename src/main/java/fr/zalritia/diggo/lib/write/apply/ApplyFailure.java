package fr.zalritia.diggo.lib.write.apply;

import java.nio.file.Path;

/**
 * A move that could not be carried out: the track, the paths it was moving
 * between, the {@link Phase} that failed and the error message.
 */
public record ApplyFailure(String trackId,
                           Path source,
                           Path target,
                           Phase phase,
                           String message) {

    /** The step of a move that failed. */
    public enum Phase {
        /** Moving the file on disk (or a step done with it) failed. */
        FILE_MOVE
    }
}
