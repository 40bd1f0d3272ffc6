package fr.zalritia.diggo.lib.merge;

/**
 * One failed merge attempt.
 *
 * @param phase   the step at which the merge failed
 * @param message the human-readable detail
 */
public record MergeFailure(String keepId, String removeId, Phase phase, String message) {
    /**
     * Phases are listed in execution order; FILE_MOVE_COMPENSATION_FAILED means the audio file may
     * be left at its moved location.
     */
    public enum Phase {
        /** Pre-flight check failed. */
        PRE_FLIGHT,
        /** Library database update failed. */
        DB_UPDATE,
        /** Physical file move failed. */
        FILE_MOVE,
        /** Moving the audio file back after a failure also failed. */
        FILE_MOVE_COMPENSATION_FAILED
    }
}
