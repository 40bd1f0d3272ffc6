package fr.zalritia.diggo.lib.settings;

import fr.zalritia.diggo.lib.path.DiggoPaths;

import java.nio.file.Path;

/**
 * Diggo settings: {@code download}. {@code dir} is the folder downloads land in before they are
 * imported (default: the data folder's {@code Downloads}); each downloader gets its own sub-folder,
 * named by its settings id. Per-source options live under {@code plugins.<id>.download}
 * (see {@link PluginsSettings}).
 */
public class DownloadSettings {

    private String dir;

    public String getDir() { return dir; }
    public void setDir(String dir) { this.dir = dir; }

    /** The download folder of the downloader whose settings id is {@code downloaderId}. */
    public Path dirFor(String downloaderId) {
        // dir is used as given, with no strip and no ~ expansion; null or blank falls back to the
        // data folder's Downloads.
        Path root = dir == null || dir.isBlank() ? DiggoPaths.downloadsDir() : Path.of(dir);
        // For example, dirFor("bandcamp") gives <dir>/bandcamp.
        return root.resolve(downloaderId);
    }
}
