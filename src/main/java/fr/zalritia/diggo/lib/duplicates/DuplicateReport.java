/*
 * Carries the parsed match and display placeholders plus the duplicate groups; hasDuplicates
 * reports whether any group exists.
 */
package fr.zalritia.diggo.lib.duplicates;

import java.util.List;

public record DuplicateReport(
        List<String> matchAttrs,
        List<String> displayAttrs,
        List<DuplicateGroup> groups) {

    public boolean hasDuplicates() { return !groups.isEmpty(); }
}
