package fr.zalritia.diggo.lib.settings;

/**
 * Diggo settings: {@code download}. The section is read so a {@code download:} block in a
 * settings file binds without error; per-source download options live under
 * {@code plugins.<id>.download} (see {@link PluginsSettings}) and nothing is stored here yet.
 */
public class DownloadSettings {
}
