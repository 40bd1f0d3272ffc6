package fr.zalritia.diggo.lib.settings;

import fr.zalritia.diggo.lib.path.DiggoPaths;

import java.nio.file.Path;

/**
 * Settings for <em>Mes artistes</em>. It stores nothing and only exposes fixed file locations.
 */
public class ArtistsSettings {

    /**
     * The permanent-dismissals file ({@link DiggoPaths#artistDismissalsFile()}).
     */
    public Path dismissalsPath() {
        // Resolved on every call, so nothing here can hold a stale location.
        return DiggoPaths.artistDismissalsFile();
    }
}
