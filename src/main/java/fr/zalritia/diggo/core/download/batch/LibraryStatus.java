package fr.zalritia.diggo.core.download.batch;

/**
 * Judgement on the presence of a track in the library, displayed in the
 * preview. Only an {@link #ABSENT} track is selected for download by default.
 */
public enum LibraryStatus {
    /** No duplicate identified. */
    ABSENT,
    /** Probable duplicate, to verify. */
    PROBABLE,
    /** Already present in the library. */
    PRESENT
}
