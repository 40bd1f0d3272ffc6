package fr.zalritia.diggo.lib.settings;

import fr.zalritia.diggo.lib.path.DiggoPaths;

import java.nio.file.Path;

/**
 * Diggo settings: {@code exchange} — the folder where exchange bundles (playlist exports meant
 * for another Diggo) are written and read.
 */
public class ExchangeSettings {

    /** The optional exchange folder, {@code null}/blank = {@link DiggoPaths#exchangeDir()}. */
    private String dir;

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    /** The configured folder (a leading {@code ~} expanded), else the default exchange folder. */
    public Path dirOrDefault() {
        // Blank counts as unset, just like null, and the default is looked up on every call.
        if (dir == null || dir.isBlank()) {
            return DiggoPaths.exchangeDir();
        }
        // The value is stripped before expansion, so spaces around it in the file do not end up in
        // the path.
        return EffectivePaths.expandHome(dir.strip());
    }
}
