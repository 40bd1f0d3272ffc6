package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.genre.GenreMappingFold;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The autocompletion list of the target-genre input of the mapping table: every distinct,
 * non-blank Diggo genre the rows currently say, deduplicated through {@link GenreMappingFold},
 * sorted case-insensitively. It is a suggestion list, not a select.
 */
public final class GenreMappingDiggoSuggestions {

    private GenreMappingDiggoSuggestions() {}

    /** The rows' Diggo genres, deduplicated and sorted; empty (never null) for no usable rows. */
    public static List<String> from(Collection<GenreMappingRow> rows) {
        if (rows == null || rows.isEmpty()) {
            return List.of();
        }
        // First spelling wins.
        Map<String, String> byFold = new LinkedHashMap<>();
        for (GenreMappingRow row : rows) {
            if (row == null) {
                continue;
            }
            String diggo = row.diggoGenre();
            if (diggo == null || diggo.isBlank()) {
                continue;
            }
            // The trimmed value is both folded and kept, so stray spaces never reach the list.
            String trimmed = diggo.trim();
            byFold.putIfAbsent(GenreMappingFold.fold(trimmed), trimmed);
        }
        var out = new ArrayList<>(byFold.values());
        // After the sort, the insertion order no longer matters for the output, only for which
        // spelling is kept.
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return List.copyOf(out);
    }
}
