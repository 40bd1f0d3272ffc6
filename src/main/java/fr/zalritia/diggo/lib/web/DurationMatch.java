/*
 * Enumerates three duration-match outcomes: SAME_VERSION, OTHER and UNKNOWN.
 */
package fr.zalritia.diggo.lib.web;

public enum DurationMatch {
    SAME_VERSION,
    OTHER,
    UNKNOWN
}
