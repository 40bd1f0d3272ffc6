package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.metadata.GenreRecord;

/** View helpers for the genre table rows (conditional row highlighting classes). */
public final class GenreRowView {

    private GenreRowView() {}

    /**
     * CSS classes for a genre row. Never null: {@code genre-row} alone on a null genre.
     */
    public static String cssClass(GenreRecord genre) {
        if (genre == null) {
            return "genre-row";
        }
        // Both flags may apply, giving "genre-row row-orphan row-similar".
        StringBuilder css = new StringBuilder("genre-row");
        if (genre.isOrphan()) {
            css.append(" row-orphan");
        }
        if (genre.isSimilar()) {
            css.append(" row-similar");
        }
        return css.toString();
    }
}
