package fr.zalritia.diggo.core.download.batch;

import java.util.Objects;

/**
 * The user's per-track decision in the batch preview: fetch the track or skip
 * it.
 */
public enum BatchChoice {
    /** Do not download this track. */
    SKIP,
    /** Download this track. */
    DOWNLOAD;

    /**
     * Default decision proposed in the preview from the library judgement — the
     * user can still flip it before confirming. Only a track absent from the
     * library is selected; a probable or certain match is pre-skipped.
     */
    public static BatchChoice defaultFor(LibraryStatus status) {
        Objects.requireNonNull(status, "status");
        // PROBABLE and PRESENT both map to SKIP, so only a track judged absent is proposed for
        // download.
        return status == LibraryStatus.ABSENT ? DOWNLOAD : SKIP;
    }
}
