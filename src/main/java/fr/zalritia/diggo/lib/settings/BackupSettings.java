package fr.zalritia.diggo.lib.settings;

import fr.zalritia.diggo.lib.path.DiggoPaths;

import java.nio.file.Path;

/**
 * Diggo settings: {@code backup} — where the database backups go and how long they are kept.
 */
public class BackupSettings {

    /** Days a backup is kept before the auto-clean removes it; 0 turns the auto-clean off. */
    public static final int DEFAULT_RETENTION_DAYS = 5;

    /** The optional backup directory, {@code null}/blank = {@link DiggoPaths#backupsDir()}. */
    private String path;

    /**
     * Starts at DEFAULT_RETENTION_DAYS (5) when nothing sets it; 0 keeps every backup.
     */
    private int retentionDays = DEFAULT_RETENTION_DAYS;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getRetentionDays() {
        return retentionDays;
    }

    public void setRetentionDays(int retentionDays) {
        this.retentionDays = retentionDays;
    }

    /**
     * The configured backup directory (a leading {@code ~} expanded), or the default backups
     * directory when none is set.
     */
    public Path pathOrDefault() {
        // Resolved on every call, so a default that moves with DiggoPaths is followed.
        if (path == null || path.isBlank()) {
            return DiggoPaths.backupsDir();
        }
        // The value is stripped before the ~ expansion, so " ~/backups " resolves like
        // "~/backups".
        return EffectivePaths.expandHome(path.strip());
    }
}
