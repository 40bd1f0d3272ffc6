package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.alternatives.VersionLabel;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.util.DurationFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The alternatives of one track as a matrix: one row per version (version label plus length,
 * lengths within {@link #SAME_LENGTH_SECONDS} of each other count as the same version), one
 * column per place the version was found (the library first, then each web source in the order
 * of the web view). A cell holds the hits of that version at that place.
 *
 * @param trackId     the origin track
 * @param filter      the applied filter, one of {@link #FILTERS}
 * @param sort        the applied sort, one of {@link #SORTS}
 * @param dir         {@code asc} or {@code desc}
 * @param originTitle the origin track's title, shown above the matrix
 * @param columns     the columns, library first when it is available
 * @param rows        the visible rows after filter and sort
 * @param editor      the editor controls, or null outside the track editor
 */
public record VersionMatrix(String trackId, String filter, String sort, String dir, String originTitle,
                            List<Column> columns, List<Row> rows, Editor editor) {

    /**
     * Known filters: every version, versions longer than the current track, versions already in
     * the library, versions only found on the web.
     */
    public static final Set<String> FILTERS = Set.of("all", "longer", "library", "web");

    /** Known sorts: by length, by year, by version label. */
    public static final Set<String> SORTS = Set.of("duration", "year", "label");

    /** Column id of the library column. */
    public static final String LIBRARY = "library";

    /** Two lengths at most this many seconds apart belong to the same version. */
    static final int SAME_LENGTH_SECONDS = 3;

    /**
     * One column.
     *
     * @param downloadable whether hits of this source can be downloaded from the matrix
     * @param running      whether the source is still searching
     */
    public record Column(String sourceId, String displayName, String iconClass, boolean downloadable,
                         boolean running, String state, String errorMessage) {
        public boolean library() {
            return LIBRARY.equals(sourceId);
        }
    }

    /**
     * One hit in a cell: a library track ({@code trackId} set, {@code key} null) or a web hit
     * ({@code key} set). {@code owned} marks a web hit the user already bought.
     */
    public record Hit(String trackId, String key, String title, String artist, String duration,
                      String href, String previewUrl, String previewSource, String coverUrl,
                      boolean possible, boolean playable, String playFormat, boolean owned,
                      boolean downloadable, List<WebAlternativesView.OfferView> offers) {
        public boolean library() {
            return trackId != null;
        }
    }

    /** The hits of one row at one column; empty when the version was not found there. */
    public record Cell(String sourceId, List<Hit> hits) {
        public boolean isEmpty() {
            return hits.isEmpty();
        }
    }

    /**
     * One version.
     *
     * @param labelKey    the version label's i18n key, null for an unlabelled version
     * @param durationSec the version's length in seconds, null when unknown
     * @param cells       one cell per column, in column order
     */
    public record Row(String labelKey, String title, String artist, String duration, Integer durationSec,
                      int year, boolean longer, boolean possible, List<Cell> cells) {

        /** Library track ids of the row (the {@code other} values of a row dismissal). */
        public List<String> libraryTrackIds() {
            List<String> ids = new ArrayList<>();
            for (Cell c : cells) {
                for (Hit h : c.hits()) {
                    if (h.library()) {
                        ids.add(h.trackId());
                    }
                }
            }
            return ids;
        }

        /** Web keys of the row (the {@code key} values of a row dismissal). */
        public List<String> webKeys() {
            List<String> keys = new ArrayList<>();
            for (Cell c : cells) {
                for (Hit h : c.hits()) {
                    if (!h.library()) {
                        keys.add(h.key());
                    }
                }
            }
            return keys;
        }

        public boolean inLibrary() {
            return !libraryTrackIds().isEmpty();
        }
    }

    /**
     * The origin track's state as the editor shows it beside the matrix.
     *
     * @param quality file format and bit rate, e.g. {@code MP3 320 kbps}; empty without a file
     */
    public record Current(String trackId, String title, String duration, Integer durationSec, String quality) {

        public static Current of(Track track) {
            String format = TrackFileFormat.label(track);
            String quality = "—".equals(format) ? ""
                    : track.bitRate() > 0 ? format + " " + track.bitRate() + " kbps" : format;
            Integer seconds = track.length() == null || track.length().getSeconds() <= 0
                    ? null : (int) track.length().getSeconds();
            return new Current(track.id(), track.title() == null ? "" : track.title(),
                    DurationFormat.format(track.length()), seconds, quality);
        }
    }

    /** Editor controls: the current version and the library tracks of its duplicate group. */
    public record Editor(Current current, List<String> duplicateGroup) {
    }

    /** Matrix without download or ownership information and without editor controls. */
    public static VersionMatrix build(String trackId, AlternativesView local, WebAlternativesView web,
                                      boolean libraryAvailable, String filter, String sort, String dir,
                                      String originTitle) {
        return build(trackId, local, web, libraryAvailable, filter, sort, dir, originTitle,
                source -> false, null, url -> false);
    }

    /**
     * Builds the matrix. Unknown filter, sort or direction values fall back to {@code all},
     * {@code duration} and {@code desc}.
     *
     * @param downloadable whether a source id allows downloads
     * @param editor       editor controls, or null
     * @param ownedUrl     whether a hit's page URL is already owned
     */
    public static VersionMatrix build(String trackId, AlternativesView local, WebAlternativesView web,
                                      boolean libraryAvailable, String filter, String sort, String dir,
                                      String originTitle, Predicate<String> downloadable, Editor editor,
                                      Predicate<String> ownedUrl) {
        String f = normalize(filter, FILTERS, "all");
        String s = normalize(sort, SORTS, "duration");
        String d = "asc".equalsIgnoreCase(dir) ? "asc" : "desc";

        List<Column> columns = new ArrayList<>();
        if (libraryAvailable) {
            columns.add(new Column(LIBRARY, Messages.t("home.dj.library.title"), "fa-solid fa-music",
                    false, false, "", null));
        }
        if (web != null) {
            for (WebAlternativesView.SourceBlock b : web.sources()) {
                columns.add(new Column(b.sourceId(), b.displayName(), b.iconClass(),
                        downloadable.test(b.sourceId()), b.running(), b.state(), b.errorMessage()));
            }
        }

        List<Group> groups = new ArrayList<>();
        if (libraryAvailable && local != null) {
            List<AlternativesView.Row> all = new ArrayList<>(local.sure());
            all.addAll(local.possible());
            for (AlternativesView.Row r : all) {
                Hit hit = new Hit(r.trackId(), null, r.title(), r.artist(), r.duration(), r.href(),
                        null, null, null, r.possible(), r.playable(), r.playFormat(), true, false, List.of());
                place(groups, r.versionLabel(), r.durationSec(), LIBRARY, hit, r.title(), r.artist(),
                        r.duration(), r.year(), r.longer(), r.possible());
            }
        }
        if (web != null) {
            for (WebAlternativesView.SourceBlock b : web.sources()) {
                boolean canDownload = downloadable.test(b.sourceId());
                List<WebAlternativesView.Row> all = new ArrayList<>(b.sure());
                all.addAll(b.possible());
                for (WebAlternativesView.Row r : all) {
                    boolean owned = r.pageUrl() != null && ownedUrl.test(r.pageUrl());
                    Hit hit = new Hit(null, r.key(), r.title(), r.artist(), r.duration(), r.pageUrl(),
                            r.previewUrl(), r.previewSource(), r.coverUrl(), r.possible(), false, "",
                            owned, canDownload && r.pageUrl() != null,
                            r.offers() == null ? List.of() : r.offers());
                    place(groups, r.versionLabel(), r.durationSec(), b.sourceId(), hit, r.title(),
                            r.artist(), r.duration(), r.year(), r.longer(), r.possible());
                }
            }
        }

        List<Row> rows = new ArrayList<>();
        for (Group g : groups) {
            List<Cell> cells = new ArrayList<>();
            for (Column c : columns) {
                cells.add(new Cell(c.sourceId(), List.copyOf(g.hits.getOrDefault(c.sourceId(), List.of()))));
            }
            Row row = new Row(g.label == null ? null : g.label.i18nKey(), g.title, g.artist, g.duration,
                    g.durationSec, g.year, g.longer, g.possible, List.copyOf(cells));
            if (matches(row, f)) {
                rows.add(row);
            }
        }
        Comparator<Row> order = switch (s) {
            case "year" -> Comparator.comparingInt(Row::year);
            case "label" -> Comparator.comparing(r -> r.labelKey() == null ? "" : r.labelKey());
            default -> Comparator.comparingInt(r -> r.durationSec() == null ? -1 : r.durationSec());
        };
        rows.sort("desc".equals(d) ? order.reversed() : order);
        return new VersionMatrix(trackId, f, s, d, originTitle == null ? "" : originTitle,
                List.copyOf(columns), List.copyOf(rows), editor);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /** The query string of this matrix's filter and sort, for links that keep them. */
    public String query() {
        return "filter=" + filter + "&sort=" + sort + "&dir=" + dir;
    }

    private static boolean matches(Row row, String filter) {
        return switch (filter) {
            case "longer" -> row.longer();
            case "library" -> row.inLibrary();
            case "web" -> !row.inLibrary();
            default -> true;
        };
    }

    private static String normalize(String value, Set<String> known, String fallback) {
        if (value == null) {
            return fallback;
        }
        String v = value.strip().toLowerCase(Locale.ROOT);
        return known.contains(v) ? v : fallback;
    }

    /** Puts a hit into the group of its version, opening a new group when none matches. */
    private static void place(List<Group> groups, VersionLabel label, Integer durationSec, String sourceId,
                              Hit hit, String title, String artist, String duration, int year,
                              boolean longer, boolean possible) {
        Group target = null;
        for (Group g : groups) {
            if (g.label == label && sameLength(g.durationSec, durationSec)) {
                target = g;
                break;
            }
        }
        if (target == null) {
            target = new Group(label, durationSec, title, artist, duration, year);
            target.possible = possible;
            groups.add(target);
        }
        // A row is possible only while every hit in it is.
        target.possible &= possible;
        target.longer |= longer;
        if (target.year <= 0 && year > 0) {
            target.year = year;
        }
        target.hits.computeIfAbsent(sourceId, k -> new ArrayList<>()).add(hit);
    }

    private static boolean sameLength(Integer a, Integer b) {
        if (a == null || b == null) {
            return a == null && b == null;
        }
        return Math.abs(a - b) <= SAME_LENGTH_SECONDS;
    }

    /** A version while the matrix is being built. */
    private static final class Group {
        final VersionLabel label;
        final Integer durationSec;
        final String title;
        final String artist;
        final String duration;
        int year;
        boolean longer;
        boolean possible;
        final Map<String, List<Hit>> hits = new LinkedHashMap<>();

        Group(VersionLabel label, Integer durationSec, String title, String artist, String duration, int year) {
            this.label = label;
            this.durationSec = durationSec;
            this.title = title;
            this.artist = artist;
            this.duration = duration;
            this.year = year;
        }
    }
}
