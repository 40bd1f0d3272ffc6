package fr.zalritia.diggo.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Computes sort-related UI strings from a sort chain.
 */
public final class SortUrlHelper {

    private SortUrlHelper() {}

    /**
     * Returns the next query string (relative, starting with {@code ?}) when a column header
     * is clicked, given the current sort chain and the clicked field.
     *
     * <p>Cycle on the field's current position (unchanged by the click):</p>
     * <ol>
     *   <li>absent → insert ASC at the end</li>
     *   <li>ASC → toggle in place to DESC (keep position)</li>
     *   <li>DESC → remove from chain</li>
     * </ol>
     *
     * <p>Always resets {@code page=0}.</p>
     *
     * @param currentKeys the current sort chain
     * @param field       the column that was clicked
     * @return a relative query string such as {@code "?sort=bpm,rating&dir=asc,desc&page=0"}
     */
    public static String nextSortQueryString(List<SortKey> currentKeys, SortField field) {
        // Only the first occurrence is considered when the chain holds duplicate fields.
        int idx = indexOfField(currentKeys, field);
        List<SortKey> next;
        if (idx < 0) {
            // ASC: append at end
            List<SortKey> mutable = new ArrayList<>(currentKeys);
            mutable.add(new SortKey(field, SortDir.ASC));
            next = List.copyOf(mutable);
        } else if (currentKeys.get(idx).dir() == SortDir.ASC) {
            // DESC: toggle in place, keep position
            List<SortKey> mutable = new ArrayList<>(currentKeys);
            mutable.set(idx, new SortKey(field, SortDir.DESC));
            next = List.copyOf(mutable);
        } else {
            // None: remove
            next = currentKeys.stream().filter(k -> k.field() != field).toList();
        }
        Map<String, String> p = SortParser.toParams(next);
        // Values are joined without URL-encoding. This works only because enum param strings
        // contain only lowercase letters, digits and underscores.
        return "?sort=" + p.get("sort") + "&dir=" + p.get("dir") + "&page=0";
    }

    /**
     * Returns the sort indicator string for a column header row:
     * {@code " ▲"} or {@code " ▼"} for the primary sort column, with an optional superscript
     * rank number for secondary+ columns ({@code " ▲²"}).  Returns {@code ""} when the field
     * is not in the chain.
     *
     * @param keys  the active sort chain
     * @param field the column to query
     * @return indicator string (may be empty)
     */
    public static String sortIndicator(List<SortKey> keys, SortField field) {
        for (int i = 0; i < keys.size(); i++) {
            if (keys.get(i).field() == field) {
                String arrow = keys.get(i).dir() == SortDir.ASC ? "▲" : "▼";
                // Ranks are 1-based for display, so the second key shows ² and the first shows no
                // rank.
                String rank = i == 0 ? "" : toSuperscript(i + 1);
                return " " + arrow + rank;
            }
        }
        return "";
    }

    /**
     * Returns {@code "sort-active"} when the given field appears in the sort chain,
     * otherwise an empty string.  Used to highlight active column headers.
     *
     * @param keys  the active sort chain
     * @param field the column to query
     * @return {@code "sort-active"} or {@code ""}
     */
    public static String sortClass(List<SortKey> keys, SortField field) {
        return keys.stream().anyMatch(k -> k.field() == field) ? "sort-active" : "";
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private static int indexOfField(List<SortKey> keys, SortField field) {
        for (int i = 0; i < keys.size(); i++) {
            if (keys.get(i).field() == field) return i;
        }
        return -1;
    }

    private static String toSuperscript(int n) {
        return switch (n) {
            case 2 -> "²";
            case 3 -> "³";
            case 4 -> "⁴";
            // Ranks 5 and up fall back to plain digits, e.g. " ▲5".
            default -> String.valueOf(n);
        };
    }
}
