package fr.zalritia.diggo.lib.merge;

/**
 * Policy for deciding what to do with the cue points/loops of the duplicate
 * pair.
 */
public enum CueStrategy {
    /** Keep the kept track's existing cues, discard the duplicate's. */
    KEEP_KEPT,
    /** Transfer the duplicate's cues to the kept track. */
    KEEP_REMOVED,
    /** Keep both sets of cues on the kept track. */
    MERGE_ALL,
    /**
     * Leaves the cues of both tracks untouched. No rule shown here picks it by default.
     */
    SKIP,
    /** Prompt the user per pair. */
    ASK
}
