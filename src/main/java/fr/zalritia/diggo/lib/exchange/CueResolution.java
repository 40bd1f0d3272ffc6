package fr.zalritia.diggo.lib.exchange;

/** How to resolve an imported track's cue conflict. */
public enum CueResolution {
    /** Keep my cue points. */
    KEEP_MINE,
    /** Take the bundle's cue points. */
    TAKE_BUNDLE,
    /** Merge both sets of cue points. */
    MERGE
}
