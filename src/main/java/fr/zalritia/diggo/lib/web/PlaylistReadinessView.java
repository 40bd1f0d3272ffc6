package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.readiness.GoFurtherSummary;
import fr.zalritia.diggo.core.readiness.PlaylistReadiness;
import fr.zalritia.diggo.core.readiness.ReadinessCheck;
import fr.zalritia.diggo.lib.model.Track;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * View model for one playlist's {@link PlaylistReadiness} display: the big percentage
 * + legend, the per-track readiness grid and the direct playlist criteria.
 *
 * <p>This record bundles every element of the criteria panel — grid cells, check rows,
 * CTAs, and the Go further lines.
 *
 * @param playlistId    the playlist whose readiness this is
 * @param name          the playlist name, for the legend
 * @param percent       the 0–100 percentage built into a legend label
 * @param percentLabel  the "% Ready" line
 * @param countsLabel   the "X / Y" line
 * @param cardClass     {@code is-ready} / {@code is-todo} / {@code has-missing} / {@code is-empty} —
 *                      the panel frame tone so the percentage column echoes the same state as the grid
 * @param empty         true for nothing-selected / empty-playlist rendering
 * @param cells         the per-track grid cells
 * @param checks        the per-criterion check rows
 * @param fixHref       the "Fix all" bulk-enrich link, or {@code null} when nothing is todo
 * @param fixLabel      the "Fix all" CTA label, or {@code null} when nothing is todo
 * @param longLabel     the Go further "tracks → longer version" line — already localised
 * @param longTracks    the preview set to expand, in the read model's order
 * @param buyLabel      the Go further "tracks → buy better quality" line — already localised
 * @param buyTracks     the tracks the user could purchase a better quality version of
 */
public record PlaylistReadinessView(
    String playlistId,
    String name,
    int percent,
    String percentLabel,
    String countsLabel,
    String cardClass,
    boolean empty,
    List<CellView> cells,
    List<CheckView> checks,
    String fixHref,
    String fixLabel,
    String longLabel,
    List<LinkView> longTracks,
    String buyLabel,
    List<LinkView> buyTracks
) {

    /** Most rows shown in the Go further expansion panel. */
    static final int MAX_LINKS = 5;

    /** Where a missing-file cell points — the cleanup surface where the user supplies or
     *  removes the absent file. */
    static final String MISSING_FILES_HREF = "/cleanup/missing-files";

    /** One cell of the per-track readiness grid — carries the state {@code cssClass},
     *  the preformatted {@code tooltip} and the {@code href} the cell links to. */
    public record CellView(String cssClass, String tooltip, String href) {}

    /** One criterion row — {@code icon} + {@code cssClass} carry the state, so an
     *  excluded criterion reads differently from an included one; {@code count} is the
     *  passing/total figure. */
    public record CheckView(String icon, String cssClass, String label, String detail, String count) {}

    /** A Go further preview row — a displayed artist–title {@code label} and the
     *  track's detail {@code href}. */
    public record LinkView(String label, String href) {}

    /**
     * Builds the view from a computed {@link PlaylistReadiness} and the result of the optional
     * Go further search. A {@code null} {@code goFurther} (the search didn't run) renders the
     * unsearched empty state — never a false "no longer version / no better quality found".
     *
     * @param playlistId   the playlist the readiness belongs to
     * @param name         the playlist name (may be {@code null})
     * @param readiness    the aggregate read model
     * @param goFurther    the Go further search summary, or {@code null} when not searched
     */
    public static PlaylistReadinessView of(String playlistId, String name, PlaylistReadiness readiness,
                                            GoFurtherSummary goFurther) {
        // Per-track grid; collect the incomplete tracks for the "Fix all" bulk-enrich link.
        // Each todo cell carries the criteria it fails so its hover tooltip lists them.
        List<CellView> cells = new ArrayList<>();
        // Insertion-ordered set: a track appearing twice in the grid is listed once in the "Fix
        // all" ids, and the ids keep grid order so the link is stable between renders.
        Set<String> fixIds = new LinkedHashSet<>();
        for (PlaylistReadiness.Cell cell : readiness.cells()) {
            Track t = cell.track();
            String title = displayTitle(t);
            switch (cell.state()) {
                case READY -> cells.add(new CellView("is-ready", Messages.t("playlist.ready.cell_ready", title), trackHref(t)));
                case MISSING_FILE -> cells.add(new CellView("is-missing",
                    Messages.t("playlist.ready.cell_missing", title), MISSING_FILES_HREF));
                case INCOMPLETE -> {
                    // The tooltip lists the fields the track fails.
                    cells.add(new CellView("is-todo",
                        Messages.t("playlist.ready.cell_todo", title, fieldList(cell.failing())), trackHref(t)));
                    if (t != null && t.id() != null) {
                        fixIds.add(t.id());
                    }
                }
                // States other than READY, MISSING_FILE and INCOMPLETE add no cell, so the grid
                // can hold fewer cells than the readiness has.
                default -> {
                    // Any other state gets no grid cell.
                }
            }
        }

        // Direct criteria: label, short failure detail; a criterion not included is rendered excluded.
        List<CheckView> checks = new ArrayList<>();
        for (PlaylistReadiness.Criterion c : readiness.criteria()) {
            String label = Messages.t(ImportantCriteriaView.labelKey(c.family()));
            // The figure is shown for every row, excluded ones too, e.g. "12 / 15".
            String count = c.passing() + " / " + c.total();
            if (!c.included()) {
                checks.add(new CheckView("fa-ban", "is-excluded", label, Messages.t("playlist.ready.excluded"), count));
            } else if (c.complete()) {
                checks.add(new CheckView("fa-circle-check", "is-ok", label, "", count));
            } else {
                checks.add(new CheckView("fa-circle-exclamation", "is-todo", label, detail(c), count));
            }
        }

        // Shares toneClass with other callers so the percentage panel and the grid show the same
        // state.
        String cardClass = toneClass(readiness);

        // "Fix all" bulk enrichment, targeted at just the incomplete tracks via the
        // enrich-start `ids` restriction.
        String fixHref = null;
        String fixLabel = null;
        if (!fixIds.isEmpty()) {
            // The comma-joined ids are encoded as one value, so the commas reach the server as
            // %2C; e.g. ids a and b give "ids=a%2Cb".
            fixHref = "/enrich/start?ids=" + encode(String.join(",", fixIds));
            fixLabel = Messages.t("playlist.ready.fix_all", fixIds.size());
        }

        // Go further: an unsearched search (null summary) is an empty state, not a false "nothing found".
        GoFurtherSummary go = goFurther != null ? goFurther : new GoFurtherSummary(List.of(), List.of(), 0, 0);
        String longLabel;
        // A count of zero or less means the search never covered a track, so "none found out of 0"
        // is never shown.
        if (go.searched() <= 0) {
            longLabel = Messages.t("playlist.ready.long_unsearched");
        } else if (go.longerVersions().isEmpty()) {
            longLabel = Messages.t("playlist.ready.long_none", go.searched(), go.total());
        } else {
            longLabel = Messages.t("playlist.ready.long_some", go.longerVersions().size(), go.searched(), go.total());
        }
        // Low quality is judged whether or not a track was searched, so only a null summary shows
        // the unsearched state on the buy line, not "none".
        String buyLabel = !go.lowQuality().isEmpty()
            ? Messages.t("playlist.ready.buy_some", go.lowQuality().size())
            : goFurther == null
                ? Messages.t("playlist.ready.long_unsearched")
                : Messages.t("playlist.ready.buy_none");

        return new PlaylistReadinessView(playlistId, name, readiness.percent(),
            Messages.t("playlist.ready.percent", readiness.percent()),
            Messages.t("playlist.ready.counts", readiness.ready(), readiness.total()),
            cardClass, readiness.empty(), cells, checks,
            fixHref, fixLabel,
            longLabel, links(go.longerVersions()),
            buyLabel, links(go.lowQuality()));
    }

    /** The panel frame tone derived from a readiness — {@code is-empty} / {@code is-ready} /
     *  {@code has-missing} when a file is missing / {@code is-todo}. */
    public static String toneClass(PlaylistReadiness readiness) {
        if (readiness == null || readiness.empty()) return "is-empty";
        if (readiness.complete()) return "is-ready";
        // A missing file outranks plain incompleteness in the frame tone.
        return readiness.hasMissingFile() ? "has-missing" : "is-todo";
    }

    /** The preview set, capped at {@link #MAX_LINKS}, in the read model's order. */
    private static List<LinkView> links(List<Track> tracks) {
        // Cuts to MAX_LINKS rows while the labels still report the full list size, e.g. 8 longer
        // versions give 5 rows and "8".
        return tracks.stream()
            .limit(MAX_LINKS)
            .map(t -> new LinkView(linkLabel(t), trackHref(t)))
            .toList();
    }

    /** The short failure detail of a failing criterion: its missing-checks tallies,
     *  prefixed with a dot and comma-separated. */
    private static String detail(PlaylistReadiness.Criterion c) {
        List<String> parts = new ArrayList<>();
        // Walking the enum values gives the tallies a fixed declaration order, whatever order the
        // criterion stores them in.
        for (ReadinessCheck check : ReadinessCheck.values()) {
            int n = c.missing(check);
            if (n > 0) {
                parts.add(Messages.t("playlist.ready.check." + check.name(), n));
            }
        }
        // The leading "· " only appears when a tally is non-zero, so a failing criterion with no
        // tallies shows an empty detail.
        return parts.isEmpty() ? "" : "· " + String.join(", ", parts);
    }

    /**
     * Renders a comma-separated list of failing criteria for a grid-cell tooltip.
     * Order follows the {@link ReadinessCheck} declaration.
     *
     * @param failing the criteria the track fails
     * @return the joined, localised field names
     */
    private static String fieldList(java.util.Set<ReadinessCheck> failing) {
        List<String> parts = new ArrayList<>();
        for (ReadinessCheck check : ReadinessCheck.values()) {
            if (failing.contains(check)) {
                parts.add(Messages.t("playlist.ready.field." + check.name()));
            }
        }
        return String.join(", ", parts);
    }

    /** The track title, or a localised "untitled" fallback. */
    private static String displayTitle(Track t) {
        // A blank title counts as missing, so a whitespace-only title never leaves a cell or link
        // without text.
        if (t == null || t.title() == null || t.title().isBlank()) {
            return Messages.t("playlist.ready.untitled");
        }
        return t.title();
    }

    /** The "artist – title" link label — the title alone when no artist is set. */
    private static String linkLabel(Track t) {
        String title = displayTitle(t);
        // A track with an artist but no artist name falls back to the title alone, with no
        // dangling dash.
        if (t == null || t.artist() == null || t.artist().name() == null) {
            return title;
        }
        return t.artist().name() + " – " + title;
    }

    /** The internal detail page of a track, or {@code /tracks} when unknown. */
    private static String trackHref(Track t) {
        if (t == null || t.id() == null) {
            return "/tracks";
        }
        return "/tracks/" + encode(t.id());
    }

    /** URL-encodes a path/query segment, with spaces as {@code %20}. */
    private static String encode(String s) {
        // URLEncoder does form encoding, turning spaces into "+"; swapping in %20 makes it valid
        // in a path, e.g. "a b" becomes "a%20b". A literal plus is already %2B by then, so it is
        // not affected.
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
