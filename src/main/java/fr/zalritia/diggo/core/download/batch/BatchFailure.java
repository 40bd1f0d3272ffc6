package fr.zalritia.diggo.core.download.batch;

/**
 * One failed track, retained for the recap report.
 *
 * @param trackId track stable identifier
 * @param title   track title, as shown in the preview
 * @param reason  the failure class
 * @param detail  short technical detail; empty when none ({@code null} is
 *                turned into empty)
 */
public record BatchFailure(String trackId, String title, FailureReason reason, String detail) {

    public BatchFailure {
        // Normalised here so consumers of the recap never test detail for null.
        detail = detail == null ? "" : detail;
    }

    /** A failure carrying no technical detail. */
    public BatchFailure(String trackId, String title, FailureReason reason) {
        this(trackId, title, reason, "");
    }
}
