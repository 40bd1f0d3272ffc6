package fr.zalritia.diggo.core.download;

/**
 * Lifecycle of a Discover alternative download.
 * {@code DONE}/{@code FAILED}/{@code CANCELLED} are terminal.
 */
public enum AlternativeJobPhase {
    QUEUED,
    RESOLVING,
    AWAITING_CHOICE,
    DOWNLOADING,
    IMPORTING,
    ANALYZING,
    DONE,
    FAILED,
    CANCELLED;

    /** Whether this phase ends the job. */
    public boolean isTerminal() {
        // Terminal phases are final: the store ignores any update to a job in one of them.
        return this == DONE || this == FAILED || this == CANCELLED;
    }
}
