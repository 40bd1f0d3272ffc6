package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.proposal.ProposalSourceQueryStat;
import fr.zalritia.diggo.lib.proposal.TrackProposal;

import java.util.List;

/**
 * Result of querying proposal sources for one track: the merged, scored proposals plus per-source search statistics.
 *
 * @param proposals merged, scored and filtered proposals
 * @param sourceStats one entry per configured enrich source (including sources that returned no hits or were isolated)
 * @param unfiltered all proposals before scoring and filtering
 */
public record TrackProposalLoadResult(
        List<TrackProposal> proposals,
        List<ProposalSourceQueryStat> sourceStats,
        List<TrackProposal> unfiltered) {

    public TrackProposalLoadResult {
        // The lists are copied so the result cannot change after it is built; a null list throws.
        proposals = List.copyOf(proposals);
        sourceStats = List.copyOf(sourceStats);
        unfiltered = List.copyOf(unfiltered);
    }

    public TrackProposalLoadResult(List<TrackProposal> proposals, List<ProposalSourceQueryStat> sourceStats) {
        // Without an unfiltered list, the kept proposals stand in as the unfiltered ones.
        this(proposals, sourceStats, proposals);
    }
}
