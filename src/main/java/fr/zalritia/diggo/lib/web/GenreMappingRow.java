package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.genre.DiscogsStyleLabel;
import fr.zalritia.diggo.lib.genre.GenreMappingEntry;
import fr.zalritia.diggo.lib.genre.GenreMappingFold;
import fr.zalritia.diggo.lib.genre.GenreMappingOrigin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/** One row prepared for the genre mapping table. */
public record GenreMappingRow(
        String sourceLabel,
        String diggoGenre,
        GenreMappingOrigin origin,
        boolean unresolved,
        boolean resettable,
        List<String> sources) {

    public GenreMappingRow {
        // Copies the sources defensively, and null becomes empty. The list is not sorted here;
        // from sorts it.
        sources = sources == null ? List.of() : List.copyOf(sources);
    }

    public static GenreMappingRow from(GenreMappingEntry entry) {
        // Passing true makes every non-default "everywhere" row resettable, even one with a blank
        // value.
        return from(entry, true); // assumes a classpath default exists
    }

    public static GenreMappingRow from(GenreMappingEntry entry, boolean hasClasspathDefault) {
        // A null genre becomes the empty string, so the row counts as unresolved and blank checks
        // do not fail on null.
        String diggo = entry.diggoGenre() == null ? "" : entry.diggoGenre();
        // A non-default scoped row is always resettable; a non-default "everywhere" row only when
        // a classpath default exists or it has a filled value.
        boolean resettable = entry.everywhere()
                ? entry.origin() != GenreMappingOrigin.DEFAULT && (hasClasspathDefault || !diggo.isBlank())
                : entry.origin() != GenreMappingOrigin.DEFAULT;
        return new GenreMappingRow(
                entry.sourceLabel(),
                diggo,
                entry.origin(),
                diggo.isBlank(),
                resettable,
                entry.sources().stream().sorted().toList());
    }

    /** CSS class for the table row, e.g. {@code genre-mapping-row genre-mapping-unresolved}. */
    public String cssClass() {
        // Unresolved is checked first, so an unresolved default row is styled as unresolved.
        if (unresolved) {
            return "genre-mapping-row genre-mapping-unresolved";
        }
        if (origin == GenreMappingOrigin.DEFAULT) {
            return "genre-mapping-row genre-mapping-row--default";
        }
        return "genre-mapping-row genre-mapping-row--user";
    }

    /** Lowercase origin key, e.g. {@code default}. */
    public String originKey() {
        return origin.name().toLowerCase(Locale.ROOT);
    }

    /**
     * The row's scope as one comma-joined attribute. Sorted at construction: the same row always
     * serializes the same, whatever the order of its sources.
     */
    public String scopeCsv() {
        return String.join(",", sources);
    }

    public boolean scoped() {
        return !sources.isEmpty();
    }

    /** Default rows are read-only. */
    public boolean readOnlyScope() {
        return origin == GenreMappingOrigin.DEFAULT;
    }

    /** The row's scope as a readable, comma-separated source list (source ids → display names). */
    public String scopeNames(Map<String, String> nameById) {
        return sources.stream()
                .map(id -> nameById == null ? id : nameById.getOrDefault(id, id))
                .collect(Collectors.joining(", "));
    }

    /**
     * The value a copy button should put on the clipboard: for Discogs {@code "GENRE / STYLE"}
     * labels the STYLE half, otherwise the label itself.
     */
    public String copyValue() {
        String label = sourceLabel == null ? "" : sourceLabel.strip();
        if (DiscogsStyleLabel.isStyleLabel(label)) {
            // Splits on the last " / ". For "Electronic / Deep House" the copy value is "Deep
            // House". An empty style half falls back to the whole label.
            int separator = label.lastIndexOf(" / ");
            String style = separator >= 0 ? label.substring(separator + 3).strip() : "";
            if (!style.isEmpty()) {
                return style;
            }
        }
        return label;
    }

    /**
     * Whether there is a non-blank copy value that differs from the Diggo genre, compared through
     * {@link GenreMappingFold}.
     */
    public boolean copyable() {
        String copy = copyValue();
        return !copy.isBlank()
                && !GenreMappingFold.fold(copy)
                        .equals(GenreMappingFold.fold(diggoGenre));
    }

    /**
     * Stable identity of the row: label plus scope (the same text can exist in two scopes at
     * once).
     */
    public String rowKey() {
        // The "|" separator can make keys collide when a label itself contains "|".
        return (sourceLabel == null ? "" : sourceLabel) + "|" + scopeCsv();
    }

    /**
     * The reset target URL. Scoped rows carry their {@code scope} as a URL-encoded query
     * parameter.
     */
    public String resetAction() {
        String base = "/settings/genre-mappings/reset";
        if (!scoped()) {
            return base;
        }
        return base + "?scope=" + URLEncoder.encode(scopeCsv(), StandardCharsets.UTF_8);
    }
}
