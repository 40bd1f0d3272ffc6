package fr.zalritia.diggo.lib.settings;

import fr.zalritia.diggo.lib.path.DiggoPaths;

import java.nio.file.Path;

/**
 * The {@code genres:} settings block.
 */
public class GenresSettings {

    /**
     * Path to the genre-dismissals file. Always
     * {@link DiggoPaths#genreDismissalsFile()} — not configurable.
     */
    public Path dismissalsPath() {
        // Resolved on every call, so it always tracks DiggoPaths.
        return DiggoPaths.genreDismissalsFile();
    }
}
