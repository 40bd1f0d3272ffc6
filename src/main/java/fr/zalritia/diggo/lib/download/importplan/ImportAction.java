package fr.zalritia.diggo.lib.download.importplan;

/** The decision planned for one entry of an {@link ImportPlan}. */
public enum ImportAction {
    /** Nothing in the library or on disk: download it to its planned path. */
    NEW,
    /** An existing library track is the same recording: nothing is downloaded. */
    REUSE,
    /** Near-identical library tracks exist: the operator picks one, or imports it as new. */
    NEEDS_CONFIRMATION,
    /** The audio is already at its planned path (or the legacy one): no download, only the write. */
    ALREADY_ON_DISK,
    /** The origin track has candidate sources that wait for the operator's choice. */
    NEEDS_SOURCE_CONFIRMATION,
    /** No source was found for the origin track. */
    UNRESOLVED
}
