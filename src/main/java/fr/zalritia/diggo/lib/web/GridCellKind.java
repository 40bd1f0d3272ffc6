package fr.zalritia.diggo.lib.web;

/** Classification of a grid cell versus its counterpart. */
public enum GridCellKind {
    /** Proposed value where the counterpart is empty. */
    ADD,
    /** Proposed value replacing a different counterpart value. */
    REPLACE,
    /** Value identical to the counterpart value. */
    SAME,
    /** Nothing to show. */
    EMPTY
}
