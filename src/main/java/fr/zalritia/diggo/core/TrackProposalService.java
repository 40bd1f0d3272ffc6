/*
 * Gathers metadata proposals for one track from enrich sources, then scores and filters them. load
 * builds the id list from every held source and keeps only the proposals, while loadWithStats
 * walks a caller's id list in order. For each id it reports progress, finds the source by
 * case-insensitive settings id, and records a zero-count stat for ids with no source or for
 * isolated sources. The remaining sources are searched, their candidates ranked unless the source
 * keeps all of them, and mapped to proposals. Scoring runs once over the merged list, and the
 * result also carries per-source stats and the unscored list.
 */
package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.enrich.CatalogSaturation;
import fr.zalritia.diggo.lib.enrich.EnrichSaturationGuard;
import fr.zalritia.diggo.lib.enrich.selector.CandidateMatcher;
import fr.zalritia.diggo.lib.enrich.source.EnrichCandidate;
import fr.zalritia.diggo.lib.enrich.source.EnrichSource;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.proposal.ProposalScorer;
import fr.zalritia.diggo.lib.proposal.ProposalSourceQueryStat;
import fr.zalritia.diggo.lib.proposal.ScoringConfig;
import fr.zalritia.diggo.lib.proposal.TrackProposal;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queries all configured proposal sources for one track and returns scored, ranked suggestions.
 */
public class TrackProposalService {

    private static final Logger log = LoggerFactory.getLogger(TrackProposalService.class);

    private final List<EnrichSource> enrichSources;
    private final CandidateMatcher candidateMatcher;
    private final ScoringConfig scoringConfig;

    public TrackProposalService(List<EnrichSource> enrichSources) {
        this(enrichSources, new CandidateMatcher(), ScoringConfig.defaults());
    }

    TrackProposalService(List<EnrichSource> enrichSources, CandidateMatcher candidateMatcher) {
        this(enrichSources, candidateMatcher, ScoringConfig.defaults());
    }

    public TrackProposalService(List<EnrichSource> enrichSources,
                                CandidateMatcher candidateMatcher,
                                ScoringConfig scoringConfig) {
        // The copy keeps later changes to the caller's list from affecting lookups.
        this.enrichSources = List.copyOf(enrichSources);
        this.candidateMatcher = candidateMatcher;
        this.scoringConfig = scoringConfig;
    }

    public List<TrackProposal> load(Track track) {
        List<String> sourceIds = new ArrayList<>();
        for (EnrichSource source : enrichSources) {
            sourceIds.add(source.settingsId());
        }
        return loadWithStats(track, sourceIds).proposals();
    }

    public TrackProposalLoadResult loadWithStats(Track track, List<String> configuredSourceIds) {
        return loadWithStats(track, configuredSourceIds, progress -> {});
    }

    public TrackProposalLoadResult loadWithStats(
            Track track,
            List<String> configuredSourceIds,
            Consumer<ProposalSearchProgress> onSource) {
        // A null progress consumer is replaced by a no-op so the loop can always call it.
        Consumer<ProposalSearchProgress> progress = onSource != null ? onSource : p -> {};
        List<TrackProposal> proposals = new ArrayList<>();
        List<ProposalSourceQueryStat> stats = new ArrayList<>();
        // Progress is 1-based and is sent before each source is searched, including unknown and
        // isolated ids: three ids yield events 1/3, 2/3 and 3/3.
        int total = configuredSourceIds.size();
        int index = 0;

        for (String sourceId : configuredSourceIds) {
            index++;
            EnrichSource source = findSource(sourceId).orElse(null);
            String sourceName = source != null ? source.name() : sourceId;
            String iconClass = source != null ? source.iconClass() : "";
            progress.accept(new ProposalSearchProgress(index, total, sourceName, sourceId, iconClass));
            if (source == null) {
                // An id with no matching source uses the id as both id and name, a fixed cloud
                // icon class and a count of zero, and is never searched.
                stats.add(new ProposalSourceQueryStat(sourceId, sourceId, "fa-solid fa-cloud", 0));
                continue;
            }
            // Isolation is read from the shared EnrichSaturationGuard instance for each source at
            // search time.
            if (EnrichSaturationGuard.get().isIsolated(source.settingsId())) {
                log.warn("Skipping isolated enrich source {} for track {}", source.name(), track.id());
                stats.add(new ProposalSourceQueryStat(sourceId, source.name(), source.iconClass(), 0));
                continue;
            }
            try {
                List<EnrichCandidate> candidates = source.search(track);
                // The stat counts the raw candidates returned by the search, before ranking,
                // mapping or scoring.
                stats.add(new ProposalSourceQueryStat(
                        sourceId, source.name(), source.iconClass(), candidates.size()));
                if (!candidates.isEmpty()) {
                    List<EnrichCandidate> ordered = source.keepAllCandidates()
                            ? candidates
                            : candidateMatcher.rank(track, candidates);
                    ordered.forEach(c -> proposals.add(
                            EnrichCandidateProposalMapper.toProposal(c, source.settingsId())));
                }
            } catch (Exception e) {
                // The exception is first handed to CatalogSaturation.rethrow; only when that
                // returns normally is the failure logged, counted as zero and the loop continued.
                CatalogSaturation.rethrow(e);
                log.warn("Proposal source {} failed for track {}: {}",
                        source.name(), track.id(), e.getMessage());
                stats.add(new ProposalSourceQueryStat(sourceId, source.name(), source.iconClass(), 0));
            } catch (LinkageError e) {
                log.warn("Proposal source {} unavailable for track {}: {}",
                        source.name(), track.id(), e.toString());
                stats.add(new ProposalSourceQueryStat(sourceId, source.name(), source.iconClass(), 0));
            }
        }

        // Scoring sees the proposals of all sources together; the unscored list is also kept in
        // the result.
        List<TrackProposal> scored = ProposalScorer.scoreAndFilter(track, proposals, scoringConfig);
        return new TrackProposalLoadResult(scored, stats, proposals);
    }

    private Optional<EnrichSource> findSource(String sourceId) {
        // When several sources share a settings id ignoring case, the first in the held list wins.
        return enrichSources.stream()
                .filter(s -> s.settingsId().equalsIgnoreCase(sourceId))
                .findFirst();
    }
}
