package fr.zalritia.diggo.lib.settings;

/**
 * Diggo settings: {@code export} — the optional folder for exports; {@code null}/blank means
 * the default exports folder (see {@link EffectivePaths#exportsDir()}).
 */
public class ExportSettings {

    private String dir;

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }
}
