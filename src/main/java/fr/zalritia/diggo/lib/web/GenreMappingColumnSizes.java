package fr.zalritia.diggo.lib.web;

import java.util.List;

/**
 * Fits the mapping table's columns to their content, measured in characters of the displayed
 * labels.
 */
public final class GenreMappingColumnSizes {

    private GenreMappingColumnSizes() {}

    /** The character width the SOURCE column must have: its longest label, never below {@code min}. */
    public static int sourceChars(List<GenreMappingRow> rows, int min) {
        // Starts at min, so empty or null rows give min. For example, labels of lengths 3 and 12
        // with min 8 give 12.
        int max = min;
        if (rows != null) {
            for (GenreMappingRow row : rows) {
                // Null rows and null labels are skipped rather than counted as zero.
                if (row != null && row.sourceLabel() != null) {
                    max = Math.max(max, row.sourceLabel().length());
                }
            }
        }
        return max;
    }

    /** The character width the DIGGO column must have: its longest genre, never below {@code min}. */
    public static int diggoChars(List<GenreMappingRow> rows, int min) {
        int max = min;
        if (rows != null) {
            for (GenreMappingRow row : rows) {
                if (row != null && row.diggoGenre() != null) {
                    max = Math.max(max, row.diggoGenre().length());
                }
            }
        }
        return max;
    }
}
