package fr.zalritia.diggo.lib.download;

import java.util.OptionalInt;

/** Byte progress for a download, optionally made percent-aware by a known size. */
public record ByteProgress(long done, long total) {

    public ByteProgress {
        if (done < 0) {
            throw new IllegalArgumentException("done must not be negative: " + done);
        }
        // Any negative total other than -1 is normalised to -1, meaning unknown, rather than
        // rejected.
        if (total < -1) {
            total = -1;
        }
    }

    /** Known percentage 0..100, or empty when no trusted size exists ({@code total <= 0}). */
    public OptionalInt percent() {
        if (total <= 0) {
            return OptionalInt.empty();
        }
        // Clamped because done may exceed a reported size; for example, 150 of 100 bytes reads as
        // 100, not 150.
        long pct = Math.min(100, done * 100 / total);
        return OptionalInt.of((int) pct);
    }
}
