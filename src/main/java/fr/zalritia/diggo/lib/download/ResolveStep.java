package fr.zalritia.diggo.lib.download;

/**
 * Coarse progress event emitted while a downloader resolves a URL to entries.
 *
 * @param key step identifier
 * @param detail optional literal token (may be null)
 * @param index position for counter formatting, 0 when there is no counter
 * @param total total for counter formatting, 0 when there is no counter
 */
public record ResolveStep(String key, String detail, int index, int total) {

    /** Counter-less step. */
    public static ResolveStep of(String key, String detail) {
        // A zero index and total mean the step has no counter.
        return new ResolveStep(key, detail, 0, 0);
    }
}
