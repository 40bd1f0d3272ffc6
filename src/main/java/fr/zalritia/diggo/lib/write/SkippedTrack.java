package fr.zalritia.diggo.lib.write;

/**
 * A track left out of a {@link MovePlan}: its id and title, the
 * {@link SkipReason} and a short human-readable {@code detail}
 * (the offending path or field, possibly empty).
 */
public record SkippedTrack(String trackId,
                           String title,
                           SkipReason reason,
                           String detail) {}
