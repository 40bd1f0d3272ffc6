package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.CamelotProximity;
import fr.zalritia.diggo.core.SimilarCriteria;
import fr.zalritia.diggo.core.TransitionMatch;
import fr.zalritia.diggo.core.TransitionMatchScorer;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.util.DurationFormat;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * The similar browser's view model: the criteria {@link #chips} the editor renders
 * (each a criterion with its options and effective value), the {@link #top top}
 * mini-list of the best transition-score matches, the template-ready {@link #rows},
 * and the legal-value check ({@link #isValidChoice}).
 */
public final class SimilarEditorView {

    private static final String DASH = "\u2013";

    private SimilarEditorView() {}

    /** A sheet option: the token the action receives and the menu label. */
    public record Option(String token, String label) {}

    /** One criterion chip: its menu {@code options}, the {@code selected} state
     *  token, the effective {@code value} range label, the {@code codes} the key
     *  mask sheet lights up, and the mask's {@code hint} line. */
    public record Chip(String name, String criterion, List<Option> options, String selected,
                       String value, List<String> codes, String hint) {}

    /** One mini-list row: the track plus its computed fit. */
    public record Scored(Track track, TransitionMatch match) {}

    /**
     * A row's trailing pill: the {@link TransitionMatchScorer} band, the BPM/Key/Genre
     * sub-scores, and the hover {@code tooltip}. Unavailable matches carry a "—" total.
     */
    public record Pill(String band, boolean weak, String text, String bpmText, String keyText,
                       String genreText, String totalText, String tooltip,
                       String accessibleName) {

        public static Pill of(TransitionMatch match) {
            String band = TransitionMatchScorer.band(match);
            // An unavailable match shows an em-dash instead of a number.
            String total = match.available() ? match.total() + "%" : "\u2014"; // em-dash
            String bpm = part(match.bpmScore()), key = part(match.keyScore()),
                    genre = part(match.genreScore());
            String totalLine = Messages.t("tracks.total") + " " + total;
            String tooltip = Messages.t("tracks.transition_match") + "\n"
                    + Messages.t("common.bpm") + " " + bpm + "\n"
                    + Messages.t("common.key") + " " + key + "\n"
                    + Messages.t("common.genre") + " " + genre + "\n"
                    + totalLine;
            // The accessible name states the total as text, not only as colour.
            return new Pill(band, match.available() && match.total() < 40, total,
                    bpm, key, genre, total, tooltip, totalLine);
        }

        /** A sub-score cell — the "skipped" label where the criterion didn't apply. */
        private static String part(Integer score) {
            return score == null ? Messages.t("tracks.skipped") : String.valueOf(score);
        }
    }

    /** One mini-list row, template-ready: pre-rendered cells plus the preview inputs.
     *  {@code durationText} is {@code ""} when the track has no length. */
    public record RowView(String id, String title, String artist, String genre, String yearText,
                          String bpmText, int stars, String durationText, String keyName,
                          boolean playable, String playFormat,
                          Pill score) {}

    /**
     * The chips for {@code source} under {@code criteria}: BPM (when the source has a
     * BPM), key (when enabled and the source has a key), genre (when the source has a
     * genre) and year (when enabled and the source has a year). Each chip carries its
     * options, the selected token and the effective value label.
     */
    public static List<Chip> chips(Track source, SimilarCriteria criteria) {
        List<Chip> chips = new ArrayList<>();
        if (source.bpm() > 0) {
            int tol = criteria.bpmTolerance();
            String value = "";
            if (criteria.bpmEnabled()) {
                // Example: source 124 BPM at tolerance 6 gives round(116.56) to round(131.44),
                // shown as 117–131; tolerance 0 shows the BPM truncated to an integer.
                value = tol == 0
                        ? String.valueOf((int) source.bpm())
                        : Math.round(source.bpm() * (1 - tol / 100.0)) + DASH
                            + Math.round(source.bpm() * (1 + tol / 100.0));
            }
            chips.add(new Chip(Messages.t("common.bpm"), "bpm", bpmOptions(),
                    criteria.bpmEnabled() ? String.valueOf(tol) : "wide", value, List.of(), ""));
        }
        // KEY: strict = the exact key, compatible = the mix-friendly Camelot neighbours.
        if (criteria.keyEnabled() && source.key() != null) {
            boolean exact = criteria.keyMode() == SimilarCriteria.KeyMode.EXACT;
            chips.add(new Chip(Messages.t("common.key"), "key",
                    List.of(
                            new Option("exact", Messages.t("track_editor.similar.key_strict")),
                            new Option("mix", Messages.t("track_editor.similar.key_compatible"))),
                    exact ? "exact" : "mix", "",
                    exact ? CamelotProximity.exact(source.key()) : CamelotProximity.mixFriendly(source.key()),
                    exact
                            ? Messages.t("track_editor.similar.key_strict_hint")
                            : Messages.t("track_editor.similar.key_compatible_hint")));
        }
        // GENRE options name the three tiers: exact, partial (contains), off.
        // A genre-less source renders no chip.
        if (source.genre() != null) {
            // Genre counts as off when disabled or in OFF mode; partial only applies when not off.
            boolean ignored = !criteria.genreEnabled() || criteria.genreMode() == SimilarCriteria.GenreMode.OFF;
            boolean partial = criteria.genreMode() == SimilarCriteria.GenreMode.CONTAINS;
            chips.add(new Chip(Messages.t("common.genre"), "genre",
                    List.of(
                            new Option("exact", Messages.t("similar.exact")),
                            new Option("partial", Messages.t("track_editor.similar.genre_partial")),
                            new Option("off", Messages.t("track_editor.similar.genre_off"))),
                    ignored ? "off" : partial ? "partial" : "exact",
                    ignored ? "" : source.genre().name(),
                    List.of(), ignored ? Messages.t("track_editor.similar.genre_off_hint") : ""));
        }
        // YEAR: off, a ±delta range around the source year, or the source's decade.
        if (criteria.yearEnabled() && source.year() > 0) {
            int y = source.year();
            if (criteria.yearMode() instanceof SimilarCriteria.YearMode.Off) {
                chips.add(new Chip(Messages.t("common.year"), "year", yearOptions(),
                        "off", "", List.of(), Messages.t("track_editor.similar.year_off_hint")));
            } else if (criteria.yearMode() instanceof SimilarCriteria.YearMode.Range r) {
                int d = r.delta();
                // Example: year 1998 with delta 3 shows 1995–2001; delta 0 shows the year alone.
                String value = d == 0 ? String.valueOf(y) : (y - d) + DASH + (y + d);
                chips.add(new Chip(Messages.t("common.year"), "year", yearOptions(),
                        String.valueOf(d), value, List.of(), ""));
            } else {
                // Integer division floors to the decade, e.g. 1998 gives 1990–1999.
                int start = (y / 10) * 10;
                chips.add(new Chip(Messages.t("common.year"), "year", yearOptions(),
                        "decade", start + DASH + (start + 9), List.of(), ""));
            }
        }
        return List.copyOf(chips);
    }

    /** Is {@code token} a live option of {@code criterion}'s sheet? The server
     *  re-checks every choice so a value no sheet offered is rejected. */
    public static boolean isValidChoice(String criterion, String token) {
        if (token == null) {
            return false;
        }
        return switch (criterion) {
            // These tokens must stay in step with bpmOptions and yearOptions, or a shown option
            // would be rejected or a removed one accepted.
            case "bpm" -> List.of("wide", "0", "6", "10", "16").contains(token);
            case "key" -> List.of("exact", "mix").contains(token);
            case "genre" -> List.of("exact", "partial", "off").contains(token);
            case "year" -> List.of("0", "1", "3", "decade", "off").contains(token);
            default -> false;
        };
    }

    private static List<Option> bpmOptions() {
        return List.of(
                new Option("wide", Messages.t("track_editor.similar.bpm_wide")),
                new Option("0", Messages.t("track_editor.similar.bpm_none")),
                new Option("6", Messages.t("track_editor.similar.bpm_pm", 6)),
                new Option("10", Messages.t("track_editor.similar.bpm_pm", 10)),
                new Option("16", Messages.t("track_editor.similar.bpm_pm", 16)));
    }

    private static List<Option> yearOptions() {
        return List.of(
                new Option("0", Messages.t("track_editor.similar.year_same")),
                new Option("1", Messages.t("track_editor.similar.year_one")),
                new Option("3", Messages.t("track_editor.similar.year_many", 3)),
                new Option("decade", Messages.t("similar.same_decade")),
                new Option("off", Messages.t("track_editor.similar.year_off")));
    }

    /** The best {@code limit} of {@code matches} by transition score, unavailable
     *  matches behind available ones, stable inside each group. */
    public static List<Scored> top(Track seed, List<Track> matches, int limit) {
        List<Scored> scored = new ArrayList<>(matches.size());
        for (Track candidate : matches) {
            scored.add(new Scored(candidate, TransitionMatchScorer.score(seed, candidate)));
        }
        // Available matches sort first (false before true), then by descending total; List.sort is
        // stable, so equal totals keep input order.
        scored.sort(Comparator.<Scored, Boolean>comparing(s -> !s.match().available())
                .thenComparingInt(s -> -s.match().total()));
        // A limit larger than the list returns everything; a negative limit makes subList throw.
        return List.copyOf(scored.subList(0, Math.min(limit, scored.size())));
    }

    /**
     * The mini-list for the template: pre-formatted text cells (empty where a value is
     * missing), clamped stars, the key name, a {@code playable} flag and the file
     * extension used as play format.
     */
    public static List<RowView> rows(List<Scored> scored, DisplayFormats formats,
                                     Predicate<Track> playable) {
        List<RowView> rows = new ArrayList<>();
        for (Scored entry : scored) {
            Track t = entry.track();
            // One decimal only when the BPM, rounded to tenths, has a fractional part.
            String bpmText = "";
            if (t.bpm() > 0) {
                // Example: 128.0 shows "128", 127.95 rounds to 1280 tenths and also shows no
                // decimal, 127.5 shows "127.5".
                boolean fractional = Math.rint(t.bpm() * 10) % 10 != 0;
                bpmText = formats.number(t.bpm(), fractional ? 1 : 0);
            }
            boolean canPlay = playable.test(t);
            rows.add(new RowView(
                    t.id(),
                    t.title() != null && !t.title().isBlank() ? t.title() : Messages.t("similar.untitled"),
                    t.artist() != null && t.artist().name() != null ? t.artist().name() : "",
                    t.genre() != null && t.genre().name() != null ? t.genre().name() : "",
                    t.year() > 0 ? String.valueOf(t.year()) : "",
                    bpmText,
                    Math.max(0, Math.min(5, t.ratingStars())),
                    t.length() == null ? "" : DurationFormat.format(t.length()),
                    t.key() == null ? null : t.key().name(),
                    canPlay, canPlay ? extension(t.filePath()) : "",
                    Pill.of(entry.match())));
        }
        return List.copyOf(rows);
    }

    /**
     * The lowercased file-name extension, or blank when none can be named.
     */
    private static String extension(Path path) {
        if (path == null || path.getFileName() == null) {
            return "";
        }
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // Takes text after the last dot, so "a.tar.gz" gives "gz" and a trailing dot gives an
        // empty string.
        return dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }
}
