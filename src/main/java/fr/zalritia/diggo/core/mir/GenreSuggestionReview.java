package fr.zalritia.diggo.core.mir;

import fr.zalritia.diggo.lib.genre.GenreMappingResolver;
import fr.zalritia.diggo.lib.genre.MirGenreChip;
import fr.zalritia.diggo.lib.genre.StyleGenres;
import fr.zalritia.diggo.lib.mir.StyleSuggestion;
import fr.zalritia.diggo.lib.model.Track;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * Pure logic helpers for the "Suggested genres" review modal: building the
 * per-track review {@link Row}s from cached analysis, the shared pre-select
 * level counts, the windowed {@link Page} math, and genre normalization.
 * Kept free of UI code so they can be unit-tested headless.
 */
public final class GenreSuggestionReview {

    /** Hard cap on a typed genre length. */
    public static final int MAX_GENRE_LENGTH = 100;

    private GenreSuggestionReview() {
    }

    /** One review-modal track: the track and its mapped chips. */
    public record Row(Track track, List<MirGenreChip> chips) {

        /** The highest-probability chip, or empty when there is none. */
        public Optional<MirGenreChip> best() {
            // Ties keep the earlier chip because only a strictly greater probability replaces it;
            // an empty chip list yields empty.
            MirGenreChip best = null;
            for (MirGenreChip chip : chips) {
                if (best == null || chip.probability() > best.probability()) {
                    best = chip;
                }
            }
            return Optional.ofNullable(best);
        }
    }

    /**
     * The pure "selected" counts shared by the pre-select selector and the
     * header counters, over the already-page-sliced rows. For each
     * {@link GenrePreselect} level, the number of rows whose best chip it
     * pre-selects. Operating on the page slice (not the full result) keeps all
     * the page counters consistent. {@link GenrePreselect#NONE} pre-selects
     * nothing and therefore always maps to 0.
     */
    public static Map<GenrePreselect, Integer> preselectCounts(List<Row> pageRows) {
        // Every level is seeded with 0 so callers can read any level, NONE included, without a
        // null check.
        Map<GenrePreselect, Integer> counts = new EnumMap<>(GenrePreselect.class);
        for (GenrePreselect level : GenrePreselect.values()) {
            counts.put(level, 0);
        }
        for (Row row : pageRows) {
            Optional<MirGenreChip> best = row.best();
            // Rows with no chips have no best confidence and count toward no level.
            if (best.isEmpty()) {
                continue;
            }
            // Levels are cumulative, so one row adds to every level that includes it; a MEDIUM
            // best adds to LIKELY, POSSIBLE and UNCERTAIN.
            for (GenrePreselect level : GenrePreselect.values()) {
                if (level.includes(best.get().confidence())) {
                    counts.merge(level, 1, Integer::sum);
                }
            }
        }
        return counts;
    }

    /**
     * A window of the review rows plus the known total.
     */
    public record Page(List<Row> rows, int offset, int size, int total) {

        /** One-based index of the first row shown (0 when there are no rows). */
        public int from() {
            // Example: offset 20 with 10 rows shows 21 to 30.
            return rows.isEmpty() ? 0 : offset + 1;
        }

        /** One-based index of the last row shown (0 when there are no rows). */
        public int to() {
            return rows.isEmpty() ? 0 : offset + rows.size();
        }

        public boolean hasPrev() {
            return offset > 0;
        }

        public int prevOffset() {
            // Stepping back from an offset smaller than size clamps to the first page instead of
            // going negative.
            return Math.max(0, offset - size);
        }

        public boolean hasNext() {
            // Uses the real row count, not size, so a short last page correctly reports no next
            // page.
            return offset + rows.size() < total;
        }

        public int nextOffset() {
            // Not clamped here; page() pulls an offset past the end back onto the last page.
            return offset + size;
        }
    }

    /**
     * Builds the review rows from the cached per-track styles. Includes only
     * tracks with a blank genre and a cached analysis; ordering follows
     * {@code tracks}. Each row's chips are mapped through {@code resolver} by
     * {@link StyleGenres}.
     */
    public static List<Row> rows(List<Track> tracks, Function<String, Optional<List<StyleSuggestion>>> cachedStyles,
            GenreMappingResolver resolver) {
        List<Row> out = new ArrayList<>();
        for (Track track : tracks) {
            if (!hasBlankGenre(track)) {
                continue;
            }
            // Only tracks that already have a cached analysis get a row; nothing is analysed here.
            Optional<List<StyleSuggestion>> styles = cachedStyles.apply(track.id());
            if (styles.isEmpty()) {
                continue;
            }
            out.add(new Row(track, StyleGenres.chips(styles.get(), resolver)));
        }
        // The returned list is unmodifiable.
        return List.copyOf(out);
    }

    private static boolean hasBlankGenre(Track track) {
        // A missing genre, a genre with no name and a whitespace-only name all count as blank.
        return track.genre() == null || track.genre().name() == null || track.genre().name().isBlank();
    }

    /**
     * Slices the review rows down to the window the modal actually displays, and
     * reports the total. {@code size} is coerced to at least 1, {@code offset} to
     * a non-negative value, and the offset is clamped into range (an offset past
     * the end is pulled back to the last page rather than showing an empty page).
     */
    public static Page page(List<Row> all, int offset, int size) {
        int safeSize = Math.max(1, size);
        int total = all.size();
        int start = Math.max(0, offset);
        // Example: total 25, size 10, offset 40 gives start 15, showing rows 16 to 25.
        if (total > 0 && start >= total) {
            start = Math.max(0, total - safeSize);
        }
        // With no rows every offset collapses to 0, so subList(0, 0) is valid.
        if (total == 0) {
            start = 0;
        }
        int end = Math.min(total, start + safeSize);
        // Copies the slice so the page does not hold a view backed by the caller's list.
        return new Page(List.copyOf(all.subList(start, end)), start, safeSize, total);
    }

    /**
     * Validates and normalizes a genre the user typed: Unicode-normalized (NFC),
     * trimmed, internal whitespace collapsed; then non-blank and within
     * {@link #MAX_GENRE_LENGTH}. The casing is preserved except that a name
     * case-insensitively equal to one of {@code knownGenreNames} is snapped to
     * that genre's exact spelling, so an existing genre is reused instead of
     * creating a near-duplicate. Returns empty for unusable input.
     *
     * @param knownGenreNames the existing catalogue genre names to reuse casing of;
     *                        may be {@code null}
     */
    public static Optional<String> normalizeGenre(String posted, Collection<String> knownGenreNames) {
        if (posted == null) {
            return Optional.empty();
        }
        // NFC comes first so composed and decomposed forms of the same accented text compare and
        // measure alike; tabs and newlines also collapse to single spaces.
        String name = Normalizer.normalize(posted, Normalizer.Form.NFC).strip().replaceAll("\\s+", " ");
        // The length limit is checked after collapsing, and length counts UTF-16 units, not
        // visible characters.
        if (name.isEmpty() || name.length() > MAX_GENRE_LENGTH) {
            return Optional.empty();
        }
        if (knownGenreNames != null) {
            for (String known : knownGenreNames) {
                // The first case-insensitive match wins, so "house" becomes the catalogue's
                // "House".
                if (known != null && known.equalsIgnoreCase(name)) {
                    return Optional.of(known);
                }
            }
        }
        return Optional.of(name);
    }
}
