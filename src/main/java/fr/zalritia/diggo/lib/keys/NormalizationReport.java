/*
 * Carries normalized and skipped counts plus a success flag.
 */
package fr.zalritia.diggo.lib.keys;

public record NormalizationReport(int normalized, int skipped, boolean success) {
}
