/*
 * Outcome of an enrichment run: enriched tracks, failures and skipped track ids.
 */
package fr.zalritia.diggo.lib.enrich;

import java.util.List;

public record EnrichReport(
        List<EnrichedTrack> enriched,
        List<EnrichFailure> failed,
        List<String> skippedTrackIds) {}
