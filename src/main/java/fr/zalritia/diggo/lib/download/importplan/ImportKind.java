package fr.zalritia.diggo.lib.download.importplan;

/** Whether an import names a playlist (its URL resolved to a named collection) or loose tracks. */
public enum ImportKind {
    /**
     * A TRACK import has no target playlist, so the playlist fields of ImportPlan and
     * ImportApplyReport stay null.
     */
    TRACK,
    PLAYLIST
}
