/*
 * Groups a cleanup page's table entries under a title, with an optional tool for the whole
 * section. The entry list is copied into an immutable list on construction, and items flattens
 * single rows and two-row pairs into one list, keeping their order.
 */
package fr.zalritia.diggo.lib.web;

import java.util.List;
import java.util.stream.Stream;

/**
 * One titled section on a cleanup stats page.
 */
public record CleaningSection(
        String title,
        List<CleanupTableEntry> entries,
        ToolAction sectionTool
) {
    public CleaningSection(String title, List<CleanupTableEntry> entries) {
        this(title, entries, null);
    }

    public CleaningSection {
        // List.copyOf throws NullPointerException for a null list or any null entry.
        entries = List.copyOf(entries);
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public List<CleaningItem> items() {
        return entries.stream()
                .flatMap(entry -> switch (entry) {
                    case CleanupTableEntry.Single single -> Stream.of(single.item());
                    case CleanupTableEntry.SharedToolsPair pair -> Stream.of(pair.top(), pair.bottom());
                })
                .toList();
    }
}
