package fr.zalritia.diggo.lib.proposal;

/**
 * How one configured source answered a proposal search.
 *
 * @param sourceId    the configured source id
 * @param label       display name
 * @param iconClass   icon CSS classes or icon path
 * @param resultCount candidates returned (0 when skipped or failed)
 */
public record ProposalSourceQueryStat(String sourceId, String label, String iconClass, int resultCount) {
}
