package fr.zalritia.diggo.lib.alternatives;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * On-disk shape of a {@code <trackId>.alternatives.json} sidecar: a per-source map rather than one
 * merged list, so each source keeps its own state and freshness.
 *
 * <p>There is no trackId field: the file name (without the {@code .alternatives.json} suffix) is the
 * sole source of truth for which track a sidecar serves.
 */
public record AlternativesSidecar(int schema, Instant fetchedAt, Map<String, AlternativesSidecar.SourceEntry> sources) {

    /**
     * One source's entry, keyed by the source id in {@link AlternativesSidecar#sources}.
     *
     * @param state the state the source reported when it was queried
     * @param errorMessage the source's error summary
     * @param fetchedAt when this entry was written
     * @param hits the source's hits
     */
    public record SourceEntry(
            AlternativesResult.State state,
            String errorMessage,
            Instant fetchedAt,
            List<AlternativeHit> hits) {
    }

    /**
     * This is the sidecar format version written into the schema field.
     */
    public static final int SCHEMA = 1;
}
