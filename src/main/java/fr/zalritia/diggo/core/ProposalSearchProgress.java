package fr.zalritia.diggo.core;

/**
 * Progress update during a proposal search.
 *
 * @param index       position of the current provider search
 * @param total       total providers to search
 * @param sourceName  human-readable provider name
 * @param sourceId    provider id
 * @param iconClass   CSS icon class, may be blank
 */
public record ProposalSearchProgress(int index, int total, String sourceName, String sourceId, String iconClass) {

    /**
     * Shorthand for progress without an icon; the icon class becomes an empty string.
     */
    public ProposalSearchProgress(int index, int total, String sourceName, String sourceId) {
        this(index, total, sourceName, sourceId, "");
    }
}
