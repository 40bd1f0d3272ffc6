package fr.zalritia.diggo.lib.web;

/**
 * The delta between the value already in the library (left) and the value
 * a source proposes (right), carried by {@link ProposalFieldView} for display.
 */
public enum ProposalFieldKind {
    /** The library has no value: the proposal adds one. */
    ADD,
    /** Both sides hold a different value: copying replaces the value. */
    REPLACE,
    /** The proposal matches the library: nothing to change. */
    SAME
}
