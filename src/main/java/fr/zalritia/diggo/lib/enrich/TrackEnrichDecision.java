package fr.zalritia.diggo.lib.enrich;

import fr.zalritia.diggo.lib.enrich.source.EnrichCandidate;
import fr.zalritia.diggo.lib.metadata.MetadataDecision;
import fr.zalritia.diggo.lib.model.Track;

import java.util.List;

/** Per-track enrichment decision: matched candidate, artwork bytes and metadata decisions. */
public record TrackEnrichDecision(
        Track track,
        EnrichCandidate chosenCandidate,
        byte[] artworkBytes,
        List<MetadataDecision> metadataDecisions) {}
