package fr.zalritia.diggo.lib.web;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a page-number window: the first and last pages, plus a contiguous
 * window around the current page, widened by one page at the edges (current is
 * first → show three; current is last → show three). A one-page hole is filled
 * with that page; a larger hole becomes an ellipsis.
 */
public final class PaginationWindow {

    /** Sentinel entry meaning "render an ellipsis here". */
    public static final int GAP = -1;

    private PaginationWindow() {}

    /**
     * @param page       current page index (0-based)
     * @param totalPages total pages
     * @return ordered page indexes, with {@link #GAP} marking an ellipsis
     */
    public static List<Integer> pages(final int page, final int totalPages) {
        List<Integer> out = new ArrayList<>();
        int last = totalPages - 1;
        // Symmetric window, then widen by one at the edges: landing on the first
        // page drags the right edge in (look ahead), landing on the last drags
        // the left edge in (show a trail). Mid-pagination stays ±1.
        int lo = page == last ? last - 2 : page - 1;
        int hi = page == 0 ? 2 : page + 1;
        int prev = -1;
        // With zero pages the result is empty. With one page, index 0 is both first and last and
        // is added once.
        for (int i = 0; i < totalPages; i++) {
            boolean inWindow = i == 0 || i == last || (i >= lo && i <= hi);
            if (!inWindow) {
                continue;
            }
            // Example with page 3 of 10: after 0 comes 2, so 1 is filled in, giving 0 1 2 3 4 … 9.
            if (prev >= 0 && i - prev == 2) {
                out.add(prev + 1); // fill a 1-page hole instead of an ellipsis
            } else if (prev >= 0 && i - prev > 2) {
                out.add(GAP);
            }
            out.add(i);
            prev = i;
        }
        return out;
    }
}
