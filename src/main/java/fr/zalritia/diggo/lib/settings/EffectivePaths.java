package fr.zalritia.diggo.lib.settings;

import fr.zalritia.diggo.lib.path.DiggoPaths;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Single resolver for diggo directory and file paths. A setting from
 * {@link DiggoSettings} wins when non-blank, otherwise the
 * {@link DiggoPaths} default is used. A blank string means "use the
 * default".
 */
public final class EffectivePaths {

    private final DiggoSettings settings;

    private EffectivePaths(DiggoSettings settings) {
        this.settings = settings;
    }

    public static EffectivePaths of(DiggoSettings settings) {
        // The settings object is held, not copied, so later changes to it show up in every path
        // resolved afterwards.
        return new EffectivePaths(Objects.requireNonNull(settings));
    }

    // ---- Music tree + managed dirs ----

    /**
     * The music root: the rename root dir setting when set, else
     * {@link DiggoPaths#musicDiggoDir()}.
     */
    public Path musicRoot() {
        // A blank or null root dir falls back to the default; a set value gets its leading ~
        // expanded.
        return firstNonBlankPath(settings.getRename().getRootDir(), DiggoPaths.musicDiggoDir());
    }

    /** Directory for files quarantined by delete operations. */
    public Path trashDir() {
        return DiggoPaths.trashDir();
    }

    /** Staging area for downloads. */
    public Path downloadsDir() {
        return DiggoPaths.downloadsDir();
    }

    /** Backups directory. */
    public Path backupsDir() {
        return DiggoPaths.backupsDir();
    }

    /** Rename operation logs. */
    public Path renamesDir() {
        return DiggoPaths.renamesDir();
    }

    // ---- Single-path overrides (per-section yaml dir knobs) ----

    public Path exchangeDir() {
        return firstNonBlankPath(settings.getExchange().getDir(), DiggoPaths.exchangeDir());
    }

    public Path exportsDir() {
        return firstNonBlankPath(settings.getExport().getDir(), DiggoPaths.exportsDir());
    }

    /** Directory for the enrichment cache, see {@link EnrichSettings#effectiveCacheDir()}. */
    public Path enrichCacheDir() {
        return settings.getEnrich().effectiveCacheDir();
    }

    // ---- Files under the diggo config root ----

    public Path logFile() {
        return DiggoPaths.logFile();
    }

    public Path settingsYaml() {
        return DiggoPaths.settingsYaml();
    }

    public Path credentialsFile() {
        return DiggoPaths.credentialsFile();
    }

    public Path licenseCacheFile() {
        return DiggoPaths.licenseCacheFile();
    }

    public Path bundleSnapshotsDir() {
        return DiggoPaths.bundleSnapshotsDir();
    }

    /** The export quota ledger. */
    public Path quotaLedgerFile() {
        return DiggoPaths.quotaLedgerFile();
    }

    /** Pending file-mutation edits. */
    public Path pendingFileEditsFile() {
        return DiggoPaths.pendingFileEditsFile();
    }

    /** Where the onboarding demo DB is cached. */
    public Path demoDbCacheFile() {
        return DiggoPaths.demoDbCacheFile();
    }

    /** The duplicates ignore-list: groups the user dismissed as "not duplicates". */
    public Path duplicateDismissalsFile() {
        return DiggoPaths.duplicateDismissalsFile();
    }

    /** The manual artist-merge dismissal list. */
    public Path artistDismissalsFile() {
        return DiggoPaths.artistDismissalsFile();
    }

    /** The manual genre-normalisation dismissal list. */
    public Path genreDismissalsFile() {
        return DiggoPaths.genreDismissalsFile();
    }

    /** The enrichment save-action preference. */
    public Path enrichSaveActionFile() {
        return DiggoPaths.enrichSaveActionFile();
    }

    /** The enrichment source-filter preference. */
    public Path enrichSourceFilterFile() {
        return DiggoPaths.enrichSourceFilterFile();
    }

    /**
     * Directories configured for the relocate search. Blank entries are
     * skipped and a leading {@code ~} expands to the user's home. Empty when
     * nothing is configured.
     */
    public List<Path> relocateSearchDirs() {
        // Entries are resolved on every call, so edits to the setting are seen without rebuilding
        // this object.
        final var raw = settings.getRename().getRelocateSearchDirs();
        if (raw == null || raw.isEmpty()) {
            return List.of();
        }
        final List<Path> dirs = new ArrayList<>();
        for (final String entry : raw) {
            // Null and blank entries are skipped rather than rejected, so one bad entry does not
            // drop the rest.
            if (entry != null && !entry.isBlank()) {
                dirs.add(expandHome(entry));
            }
        }
        // The result is unmodifiable; callers cannot add dirs to it.
        return List.copyOf(dirs);
    }

    /** The setting value when non-blank, else the default. */
    private static Path firstNonBlankPath(String setting, Path defaultPath) {
        if (setting == null || setting.isBlank()) {
            return defaultPath;
        }
        return expandHome(setting);
    }

    /** Expands a leading {@code ~} to the user's home. */
    static Path expandHome(String raw) {
        // "~/music" becomes the home dir joined with "music"; the "~/" prefix is checked first so
        // the slash is not kept in the child part.
        if (raw.startsWith("~/")) {
            return Path.of(System.getProperty("user.home"), raw.substring(2));
        }
        // Any other leading ~ is glued onto the home string as-is: with home "/home/x", "~foo"
        // becomes "/home/xfoo", not another user's home.
        if (raw.startsWith("~")) {
            return Path.of(System.getProperty("user.home") + raw.substring(1));
        }
        // Plain paths, relative ones included, are used unchanged.
        return Path.of(raw);
    }
}
