package fr.zalritia.diggo.core.cleaning;

import fr.zalritia.diggo.lib.model.Track;

import java.nio.file.Path;
import java.util.List;

/**
 * Replacement candidates for one broken library row.
 *
 * <p>The kind tells whether exactly one, several or no candidate files were
 * found for the track.</p>
 */
public record MissingFileMatch(
        Track track,
        Kind kind,
        List<Path> candidates) {

    /** Replacement cardinality. */
    public enum Kind {

        /** Exactly one candidate. */
        UNIQUE,

        /** Several candidates. */
        AMBIGUOUS,

        /** No candidate. */
        NONE
    }
}
