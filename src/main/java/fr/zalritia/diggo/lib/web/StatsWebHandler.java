/*
 * Serves the library statistics pages. Each handler obtains a LibraryStats, either from the facet
 * service's snapshot or computed from the library's tracks, turns its count lists into StatRow
 * lists and renders a JTE template. The index shows top-ten slices with totals and scaling maxima,
 * the category page shows the full list for one of six categories, and the artwork-scan endpoint
 * makes the artwork probe finish before building the stats fragment. Collaborators come from
 * suppliers read on every request, so the facet service or warmup may be null and each path falls
 * back when they are.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.FacetService;
import fr.zalritia.diggo.core.cleaning.LibraryWarmup;
import fr.zalritia.diggo.lib.artwork.ArtworkIndex;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.metadata.GenreInfo;
import fr.zalritia.diggo.lib.metadata.GenreStats;
import fr.zalritia.diggo.lib.metadata.GenreStatsComputer;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.search.PanelFacetBuckets;
import fr.zalritia.diggo.lib.stats.CamelotWheel;
import fr.zalritia.diggo.lib.stats.ImportYearBucket;
import fr.zalritia.diggo.lib.stats.LibraryStats;
import fr.zalritia.diggo.lib.stats.StatsQueryBuilder;
import fr.zalritia.diggo.lib.stats.YearDecadeBucket;

import gg.jte.TemplateEngine;

import io.javalin.http.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP handlers for the library statistics section: index, per-category drill-down,
 * and the "scan missing data" artwork probe.
 */
public final class StatsWebHandler {

    private static final Logger log = LoggerFactory.getLogger(StatsWebHandler.class);

    /**
     * Suppliers are called per request rather than cached, so a replaced library, facet service or
     * warmup job is picked up without rebuilding this handler.
     */
    private final Supplier<TrackLibrary> library;
    private final Supplier<FacetService> facetService;
    private final Supplier<LibraryWarmup> warmup;
    private final TemplateEngine templates;

    public StatsWebHandler(
            Supplier<TrackLibrary> library,
            Supplier<FacetService> facetService,
            Supplier<LibraryWarmup> warmup,
            TemplateEngine templates) {
        this.library = library;
        this.facetService = facetService;
        this.warmup = warmup;
        this.templates = templates;
    }

    /**
     * Any failure is logged with its message only and answered with a 500 HTML fragment, so the
     * page receives markup instead of an error response.
     */
    public void handleStatsScanArtwork(Context ctx) {
        try {
            LibraryStats stats = computeStatsWithArtworkScan();
            JteRenderer.render(templates, ctx, "stats/_missing_data.jte", Map.of("stats", stats));
        } catch (Exception e) {
            log.warn("Artwork scan failed: {}", e.getMessage());
            ctx.status(500).contentType("text/html")
                    .result("<p class=\"stat-missing-pending\">" + Messages.t("error.scan_failed") + "</p>");
        }
    }

    public void handleStatsIndex(Context ctx) {
        LibraryStats stats = computeStats();
        List<YearDecadeBucket> yearDecades = stats.byDecade();
        List<ImportYearBucket> importYearBuckets = stats.byImportYear();
        Map<String, Object> m = new HashMap<>();
        m.put("stats", stats);
        // With a limit of 10 the missing-genre row is added only while fewer than ten genre rows
        // exist, so a library with ten or more genres shows no such row on the index.
        m.put("topGenres", buildStatRows(stats.byGenre(), StatsQueryBuilder::forGenre,
                stats.tracksNoGenre(), Messages.t("stats.no_genre"), 10));
        // Totals count every distinct entry, not just the ten rows shown.
        m.put("totalGenres", stats.byGenre().size());
        m.put("topArtists", buildStatRows(stats.byArtist(), StatsQueryBuilder::forArtist,
                stats.tracksNoArtist(), Messages.t("stats.no_artist"), 10));
        m.put("totalArtists", stats.byArtist().size());
        // A zero count and null label make buildStatRows skip the missing row, so albums never get
        // one.
        m.put("topAlbums", buildStatRows(stats.byAlbum(), StatsQueryBuilder::forAlbum, 0, null, 10));
        m.put("totalAlbums", stats.byAlbum().size());
        m.put("ratingRows", buildRatingRows(stats));
        m.put("bpmRows", buildBpmRows(stats));
        m.put("keyRows", buildKeyRows(stats));
        m.put("yearDecades", yearDecades);
        // The maximum is at least 1, so an empty or all-zero decade list still yields 1.
        m.put("yearMaxCount", yearStatsMaxCount(yearDecades));
        m.put("importYearBuckets", importYearBuckets);
        m.put("importYearMaxCount", importStatsMaxCount(importYearBuckets));
        JteRenderer.render(templates, ctx, "stats/index.jte", m);
    }

    public void handleStatsCategory(Context ctx) {
        String category = ctx.pathParam("category");
        // Unknown categories get a bare 404 before any stats are computed.
        if (!Set.of("genres", "artists", "albums", "ratings", "bpm", "keys").contains(category)) {
            ctx.status(404);
            return;
        }
        LibraryStats stats = computeStats();
        List<StatRow> rows = switch (category) {
            case "genres" -> buildStatRows(stats.byGenre(), StatsQueryBuilder::forGenre,
                    stats.tracksNoGenre(), Messages.t("stats.no_genre"), Integer.MAX_VALUE);
            case "artists" -> buildStatRows(stats.byArtist(), StatsQueryBuilder::forArtist,
                    stats.tracksNoArtist(), Messages.t("stats.no_artist"), Integer.MAX_VALUE);
            case "albums" -> buildStatRows(stats.byAlbum(), StatsQueryBuilder::forAlbum, 0, null, Integer.MAX_VALUE);
            case "ratings" -> buildRatingRows(stats);
            case "bpm" -> buildBpmRows(stats);
            case "keys" -> buildKeyRows(stats);
            // Unreachable after the set check above, but the switch must be exhaustive over
            // strings.
            default -> List.of();
        };
        String title = switch (category) {
            case "genres" -> Messages.t("stats.by_genre");
            case "artists" -> Messages.t("stats.by_artist");
            case "albums" -> Messages.t("stats.by_album");
            case "ratings" -> Messages.t("stats.by_rating");
            case "bpm" -> Messages.t("stats.by_bpm");
            case "keys" -> Messages.t("stats.by_key");
            default -> category;
        };
        JteRenderer.render(templates, ctx, "stats/category.jte",
                Map.of("rows", rows, "title", title, "category", category, "stats", stats));
    }

    /** Runs (or awaits) the artwork probe for all tracks, then returns a fresh
     *  {@link LibraryStats} with the missing-artwork count taken from the completed probe. */
    private LibraryStats computeStatsWithArtworkScan() {
        TrackLibrary lib = library.get();
        int playlists = lib.playlistTree().allPlaylists().size();
        int tags = lib.myTags().size();
        List<Track> tracks = lib.tracks();
        // This initial value is overwritten in both branches below.
        OptionalInt missingArtwork = artworkMissing();
        LibraryWarmup running = warmup.get();
        if (running != null) {
            // A probe still in progress is awaited; one already finished is re-run over the
            // current tracks so the count reflects them, and either way the count is then read
            // back from the job.
            if (!running.artworkReady()) {
                running.awaitArtwork();
            } else {
                running.scanArtwork(tracks);
            }
            missingArtwork = running.artworkMissing();
        } else {
            // Without a warmup job the count is computed inline, e.g. 1200 tracks of which 1150
            // have artwork gives 50 missing.
            missingArtwork = OptionalInt.of(tracks.size() - ArtworkIndex.build(tracks).countWithArtwork());
        }
        FacetService service = facetService.get();
        if (service == null) {
            // The computed missing-artwork count is not passed on here; only the true flag is.
            return LibraryStats.compute(tracks, playlists, tags, true);
        }
        return service.libraryStats(playlists, tags, missingArtwork);
    }

    /** Returns {@link LibraryStats} for the current library, reusing the facet
     *  service's snapshot when one is available and computing from the tracks otherwise. */
    private LibraryStats computeStats() {
        TrackLibrary lib = library.get();
        int playlists = lib.playlistTree().allPlaylists().size();
        int tags = lib.myTags().size();
        FacetService service = facetService.get();
        if (service == null) {
            return LibraryStats.compute(lib.tracks(), playlists, tags);
        }
        // The artwork count is empty when no warmup job exists.
        return service.libraryStats(playlists, tags, artworkMissing());
    }

    /** Returns the artwork probe result from the active warmup job, or empty if none is running. */
    private OptionalInt artworkMissing() {
        LibraryWarmup w = warmup.get();
        return w != null ? w.artworkMissing() : OptionalInt.empty();
    }

    private List<StatRow> buildStatRows(List<Map.Entry<String, Integer>> entries,
                                        Function<String, String> queryFn,
                                        int missingCount, String missingLabel, int limit) {
        var rows = new ArrayList<StatRow>();
        int added = 0;
        for (Map.Entry<String, Integer> e : entries) {
            // The post-increment tests before counting, so exactly limit entries are added: with
            // limit 10 the eleventh entry breaks.
            if (added++ >= limit) break;
            rows.add(new StatRow(e.getKey(), e.getValue(), queryFn.apply(e.getKey()), false));
        }
        // The missing row needs a positive count, a label, and room under the limit.
        if (missingCount > 0 && missingLabel != null && rows.size() < limit) {
            // Applying the query function to null produces the query for tracks lacking the value.
            StatRow missing = new StatRow(missingLabel, missingCount, queryFn.apply(null), true);
            // insert at correct ranked position (list already sorted desc by count)
            int insertAt = rows.size();
            // Scans for the first row that should follow the missing row in descending count
            // order.
            for (int i = 0; i < rows.size(); i++) {
                int c = rows.get(i).count();
                // Ties go by natural String order of the labels, e.g. rows [rock 40, jazz 12] and
                // missing "No genre" 12: 'N' sorts before 'j', so it is inserted at index 1.
                if (c < missingCount || (c == missingCount && missingLabel.compareTo(rows.get(i).label()) < 0)) {
                    insertAt = i;
                    break;
                }
            }
            // If no row qualifies, insertAt stays at the end and the row is appended.
            rows.add(insertAt, missing);
        }
        // Callers and templates receive an unmodifiable list.
        return List.copyOf(rows);
    }

    private List<StatRow> buildRatingRows(LibraryStats stats) {
        var rows = new ArrayList<StatRow>();
        // Always six rows from five stars down to unrated, zero counts included; rating 3 is
        // labelled ★★★☆☆.
        for (int i = 5; i >= 0; i--) {
            int count = stats.byRating().getOrDefault(i, 0);
            String label = i == 0
                    ? Messages.t("stats.unrated")
                    : "★".repeat(i) + "☆".repeat(5 - i);
            rows.add(new StatRow(label, count, StatsQueryBuilder.forRating(i), false));
        }
        return List.copyOf(rows);
    }

    private List<StatRow> buildBpmRows(LibraryStats stats) {
        var rows = new ArrayList<StatRow>();
        // Row order follows the BPM bucket definitions, and a bucket with no tracks shows 0.
        for (var bucket : PanelFacetBuckets.BPM) {
            int count = stats.byBpmRange().getOrDefault(bucket.id(), 0);
            rows.add(new StatRow(bucket.label(), count, bucket.rangeToken(), false));
        }
        return List.copyOf(rows);
    }

    private List<StatRow> buildKeyRows(LibraryStats stats) {
        var rows = new ArrayList<StatRow>();
        // Keeps byKey's order; the no-key row is appended last rather than ranked as in
        // buildStatRows.
        for (var e : stats.byKey()) {
            rows.add(new StatRow(CamelotWheel.label(e.getKey()), e.getValue(), StatsQueryBuilder.forKey(e.getKey()), false));
        }
        if (stats.tracksNoKey() > 0) {
            rows.add(new StatRow(Messages.t("stats.no_key"), stats.tracksNoKey(),
                    StatsQueryBuilder.forKey(null), true));
        }
        return List.copyOf(rows);
    }

    private static int yearStatsMaxCount(List<YearDecadeBucket> decades) {
        // Starting at 1 means an empty list returns 1.
        int max = 1;
        for (YearDecadeBucket d : decades) {
            max = Math.max(max, d.count());
        }
        return max;
    }

    private static int importStatsMaxCount(List<ImportYearBucket> buckets) {
        int max = 1;
        for (ImportYearBucket b : buckets) {
            max = Math.max(max, b.count());
        }
        return max;
    }

    /** Computes genre statistics for the current library snapshot. */
    GenreStats computeGenreStats() {
        // Any exception from the library or computer yields empty GenreStats with zero totals
        // instead of propagating.
        try {
            TrackLibrary lib = library.get();
            List<GenreInfo> genres = lib.genresWithTrackCounts(lib.tracks());
            return new GenreStatsComputer().compute(genres);
        } catch (Exception e) {
            // Return empty stats if genres can't be computed
            return new GenreStats(Collections.emptyList(), 0, Collections.emptyList(), 0);
        }
    }
}
