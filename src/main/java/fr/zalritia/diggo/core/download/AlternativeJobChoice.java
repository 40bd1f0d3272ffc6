package fr.zalritia.diggo.core.download;

/**
 * The user's resolution for a duplicate/replace gate, submitted once the job awaits a
 * choice: confirm the same file ({@code SAME}), import anyway ({@code IMPORT_ANYWAY}) or
 * pick another source candidate ({@code SOURCE}).
 */
public record AlternativeJobChoice(Kind kind, String trackId, String sourceKey) {

    /**
     * SAME needs a trackId and SOURCE needs a sourceKey; IMPORT_ANYWAY needs neither.
     */
    public enum Kind { SAME, IMPORT_ANYWAY, SOURCE }

    public AlternativeJobChoice(Kind kind, String trackId) {
        this(kind, trackId, null);
    }

    /**
     * Only kind is checked here; the trackId and sourceKey rules are enforced by the factory
     * methods alone.
     */
    public AlternativeJobChoice {
        if (kind == null) {
            throw new IllegalArgumentException("kind is required");
        }
    }

    /** Confirm the same file: replace the given library track. */
    public static AlternativeJobChoice same(String trackId) {
        if (trackId == null || trackId.isBlank()) {
            throw new IllegalArgumentException("trackId is required");
        }
        return new AlternativeJobChoice(Kind.SAME, trackId);
    }

    /** Add the hit as a deliberate possible duplicate. */
    public static AlternativeJobChoice importAnyway() {
        return new AlternativeJobChoice(Kind.IMPORT_ANYWAY, null, null);
    }

    /** Download from another source candidate and import. */
    public static AlternativeJobChoice source(String sourceKey) {
        if (sourceKey == null || sourceKey.isBlank()) {
            throw new IllegalArgumentException("sourceKey is required");
        }
        return new AlternativeJobChoice(Kind.SOURCE, null, sourceKey);
    }
}
