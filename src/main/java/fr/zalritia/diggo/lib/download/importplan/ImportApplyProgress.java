package fr.zalritia.diggo.lib.download.importplan;

/**
 * One progress milestone of an apply.
 *
 * @param index  1-based position of the current track (0 before the first)
 * @param total  number of tracks in the run
 * @param title  the current track's title, null before the first or when done
 * @param status per-track status: {@code starting}, {@code downloading}, {@code already on disk},
 *               {@code download failed}, {@code analysing}, {@code importing}, {@code done} …
 * @param error  the failure message, only with {@code download failed}
 */
public record ImportApplyProgress(int index, int total, String title, String status, String error) {

    /**
     * Shorthand for every milestone except a failed download, which is the only status that
     * carries an error message.
     */
    public ImportApplyProgress(int index, int total, String title, String status) {
        this(index, total, title, status, null);
    }

    /** The milestone before the first track of a run of {@code total} tracks. */
    public static ImportApplyProgress starting(int total) {
        // Index 0 and a null title mean the run has not reached any track yet.
        return new ImportApplyProgress(0, total, null, "starting");
    }
}
