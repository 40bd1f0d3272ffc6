package fr.zalritia.diggo.core.download;

/**
 * How a Discover Download job adds its track: next to the target (ALONGSIDE) or
 * replacing the target (REPLACE).
 */
public enum AlternativeJobMode {
    /**
     * ALONGSIDE keeps the target track; REPLACE replaces it.
     */
    ALONGSIDE,
    REPLACE
}
