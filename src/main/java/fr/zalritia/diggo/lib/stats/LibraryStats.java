/*
 * Computes a snapshot of library statistics from a list of tracks. compute totals the duration,
 * fills the rating and BPM histograms, counts tracks missing each kind of metadata, and delegates
 * the grouped lists to private helpers. Artist, genre and album lists are sorted by count, and the
 * key list follows CamelotWheel.WHEEL_ORDER. Decade and import-year buckets run newest first, with
 * every year or month filled in. Artwork is counted only when scanArtwork is set, which builds an
 * ArtworkIndex over all tracks. withExternalCounts swaps the playlist, tag and artwork figures
 * without rescanning tracks.
 */
package fr.zalritia.diggo.lib.stats;

import fr.zalritia.diggo.lib.artwork.ArtworkIndex;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.search.PanelFacetBuckets;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

public record LibraryStats(
        int totalTracks,
        Duration totalDuration,
        List<Map.Entry<String, Integer>> byArtist,
        List<Map.Entry<String, Integer>> byGenre,
        List<Map.Entry<String, Integer>> byAlbum,
        Map<Integer, Integer> byRating,
        Map<String, Integer> byBpmRange,
        int nbPlaylists,
        int nbTags,
        /** Tracks with no genre. */
        int tracksNoGenre,
        /** Tracks with no artist. */
        int tracksNoArtist,
        /** Tracks with no BPM (≤ 0) and duration ≥ 10 s, or unknown duration. */
        int tracksNoBpm,
        /** Tracks with no rating (≤ 0 stars). */
        int tracksNoRating,
        /** Tracks with a null/blank title. */
        int tracksNoTitle,
        /** Track counts by musical key, ordered along the Camelot wheel (1A → 12B). */
        List<Map.Entry<String, Integer>> byKey,
        /** Tracks with no key at all. */
        int tracksNoKey,
        /** Tracks whose key doesn't map to the Camelot wheel (traditional key names etc.). */
        int tracksNonCamelotKey,
        /** Tracks with no recorded year (≤ 0). */
        int tracksNoYear,
        /** Tracks without cover art, or unknown when artwork scan is disabled. */
        OptionalInt tracksNoArtwork,
        /** Tracks grouped by decade (10-year buckets, most recent first). */
        List<YearDecadeBucket> byDecade,
        /** Tracks grouped by import year (most recent first), 12 months each. */
        List<ImportYearBucket> byImportYear,
        /** Tracks with no import date. */
        int tracksNoImportDate) {

    /**
     * Skips the artwork scan, so tracksNoArtwork comes back empty.
     */
    public static LibraryStats compute(List<Track> tracks, int nbPlaylists, int nbTags) {
        return compute(tracks, nbPlaylists, nbTags, false);
    }

    public static LibraryStats compute(
            List<Track> tracks, int nbPlaylists, int nbTags, boolean scanArtwork) {
        // Tracks with a null length add nothing to the total, and an empty list gives
        // Duration.ZERO.
        var totalDur =
                tracks.stream()
                        .map(Track::length)
                        .filter(d -> d != null)
                        .reduce(Duration.ZERO, Duration::plus);

        // Seeding ratings 0–5 and every BPM bucket id with 0 keeps empty categories present. The
        // TreeMap lists ratings in ascending order, and the LinkedHashMap keeps the order of
        // PanelFacetBuckets.BPM.
        Map<Integer, Integer> byRating = new TreeMap<>();
        for (int i = 0; i <= 5; i++) {
            byRating.put(i, 0);
        }
        var byBpmRange = new LinkedHashMap<String, Integer>();
        for (var bucket : PanelFacetBuckets.BPM) {
            byBpmRange.put(bucket.id(), 0);
        }

        for (var t : tracks) {
            // Ratings are clamped to 0–5, so -1 counts as 0 and 7 as 5. A BPM for which no bucket
            // is returned is not counted in any range.
            byRating.merge(Math.max(0, Math.min(5, t.ratingStars())), 1, Integer::sum);
            PanelFacetBuckets.bpmBucketForValue(t.bpm())
                    .ifPresent(bucket -> byBpmRange.merge(bucket.id(), 1, Integer::sum));
        }

        int tracksNoGenre = (int) tracks.stream().filter(t -> t.genre() == null).count();
        int tracksNoArtist = (int) tracks.stream().filter(t -> t.artist() == null).count();
        // Missing BPM means bpm ≤ 0, but tracks with a known length under 10 seconds are left out.
        // A 5 s track with bpm 0 is not counted; one with a null length is.
        int tracksNoBpm =
                (int)
                        tracks.stream()
                                .filter(t -> t.bpm() <= 0.0)
                                .filter(
                                        t ->
                                                t.length() == null
                                                        || t.length().getSeconds() >= 10L)
                                .count();
        int tracksNoRating = (int) tracks.stream().filter(t -> t.ratingStars() <= 0).count();
        int tracksNoTitle =
                (int) tracks.stream().filter(t -> t.title() == null || t.title().isBlank()).count();

        int tracksNoKey = (int) tracks.stream().filter(t -> t.key() == null).count();
        // A track that has a key object counts as non-Camelot when its name doesn't parse,
        // including a null or blank name. Tracks with no key at all are counted only in
        // tracksNoKey.
        int tracksNonCamelotKey =
                (int)
                        tracks.stream()
                                .filter(t -> t.key() != null && !CamelotWheel.isCamelot(t.key().name()))
                                .count();
        int tracksNoYear = (int) tracks.stream().filter(t -> t.year() <= 0).count();

        // Tracks without artwork = total tracks minus those the index reports as having artwork.
        // When scanning is off the value is empty rather than 0.
        OptionalInt tracksNoArtwork =
                scanArtwork
                        ? OptionalInt.of(
                                tracks.size() - ArtworkIndex.build(tracks).countWithArtwork())
                        : OptionalInt.empty();

        int tracksNoImportDate =
                (int) tracks.stream().filter(t -> t.dateAdded() == null).count();

        return new LibraryStats(
                tracks.size(),
                totalDur,
                groupAndSort(tracks, t -> t.artist() != null ? t.artist().name() : null),
                groupAndSort(tracks, t -> t.genre() != null ? t.genre().name() : null),
                groupAndSort(tracks, t -> t.album() != null ? t.album().name() : null),
                byRating,
                byBpmRange,
                nbPlaylists,
                nbTags,
                tracksNoGenre,
                tracksNoArtist,
                tracksNoBpm,
                tracksNoRating,
                tracksNoTitle,
                groupAndSortByKey(tracks),
                tracksNoKey,
                tracksNonCamelotKey,
                tracksNoYear,
                tracksNoArtwork,
                groupByDecade(tracks),
                groupByImportYear(tracks),
                tracksNoImportDate);
    }

    /** Same stats with the given playlist, tag and artwork counts. */
    public LibraryStats withExternalCounts(
            int nbPlaylists, int nbTags, OptionalInt tracksNoArtwork) {
        // Copies every field unchanged except playlists, tags and the artwork count, which come
        // from the arguments.
        return new LibraryStats(
                totalTracks,
                totalDuration,
                byArtist,
                byGenre,
                byAlbum,
                byRating,
                byBpmRange,
                nbPlaylists,
                nbTags,
                tracksNoGenre,
                tracksNoArtist,
                tracksNoBpm,
                tracksNoRating,
                tracksNoTitle,
                byKey,
                tracksNoKey,
                tracksNonCamelotKey,
                tracksNoYear,
                tracksNoArtwork,
                byDecade,
                byImportYear,
                tracksNoImportDate);
    }

    private static List<YearDecadeBucket> groupByDecade(List<Track> tracks) {
        var byYear = new TreeMap<Integer, Integer>();
        for (var t : tracks) {
            int y = t.year();
            if (y > 0) {
                byYear.merge(y, 1, Integer::sum);
            }
        }

        // Decades are keyed by their start year, e.g. 1987 / 10 * 10 = 1980, and iterated newest
        // first. Years ≤ 0 were already dropped above.
        var byDecade = new TreeMap<Integer, Map<Integer, Integer>>(Comparator.reverseOrder());
        for (var e : byYear.entrySet()) {
            int decadeStart = e.getKey() / 10 * 10;
            byDecade.computeIfAbsent(decadeStart, d -> new TreeMap<>())
                    .merge(e.getKey(), e.getValue(), Integer::sum);
        }

        var result = new ArrayList<YearDecadeBucket>();
        for (var de : byDecade.entrySet()) {
            int start = de.getKey();
            var years = new ArrayList<YearCount>();
            int total = 0;
            // Each decade lists all ten years, using 0 for years without tracks, e.g. the 1980
            // bucket always holds 1980 through 1989. Its total is the sum of those years.
            for (int y = start; y < start + 10; y++) {
                int c = de.getValue().getOrDefault(y, 0);
                years.add(new YearCount(y, c));
                total += c;
            }
            result.add(
                    new YearDecadeBucket(
                            YearDecadeBucket.labelFor(start), start, total, List.copyOf(years)));
        }
        return List.copyOf(result);
    }

    private static List<ImportYearBucket> groupByImportYear(List<Track> tracks) {
        // The reverse-ordered TreeMap makes the most recent import year come first. Tracks without
        // a dateAdded are skipped here and counted in tracksNoImportDate.
        var byYearMonth = new TreeMap<Integer, Map<Integer, Integer>>(Comparator.reverseOrder());
        for (var t : tracks) {
            if (t.dateAdded() != null) {
                int year = t.dateAdded().getYear();
                int month = t.dateAdded().getMonthValue();
                byYearMonth
                        .computeIfAbsent(year, y -> new TreeMap<>())
                        .merge(month, 1, Integer::sum);
            }
        }

        var result = new ArrayList<ImportYearBucket>();
        for (var ye : byYearMonth.entrySet()) {
            int year = ye.getKey();
            var monthCounts = ye.getValue();
            var months = new ArrayList<ImportMonthCount>();
            int total = 0;
            // All twelve months are emitted for each year, with 0 for months without imports. The
            // year's total is the sum of those months.
            for (int m = 1; m <= 12; m++) {
                int c = monthCounts.getOrDefault(m, 0);
                months.add(new ImportMonthCount(year, m, c));
                total += c;
            }
            result.add(
                    new ImportYearBucket(
                            ImportYearBucket.labelFor(year), year, total, List.copyOf(months)));
        }
        return List.copyOf(result);
    }

    private static List<Map.Entry<String, Integer>> groupAndSort(
            List<Track> tracks, Function<Track, String> keyFn) {
        var result = new ArrayList<Map.Entry<String, Integer>>();
        // Null keys are dropped, and entries are ordered by count descending with ties broken by
        // name ascending, e.g. {A=3, C=5, B=3} gives C, A, B. keyFn runs twice per track: once in
        // the filter and once when grouping.
        tracks.stream()
                .filter(t -> keyFn.apply(t) != null)
                .collect(Collectors.groupingBy(keyFn, Collectors.counting()))
                .entrySet()
                .stream()
                .sorted(
                        Map.Entry.<String, Long>comparingByValue()
                                .reversed()
                                .thenComparing(Map.Entry.comparingByKey()))
                .map(e -> Map.entry(e.getKey(), e.getValue().intValue()))
                .forEach(result::add);
        return List.copyOf(result);
    }

    private static List<Map.Entry<String, Integer>> groupAndSortByKey(List<Track> tracks) {
        var result = new ArrayList<Map.Entry<String, Integer>>();
        // Groups by the raw key name, so "8A" and "8A (Am)" stay separate entries but sort next to
        // each other on the wheel. Entries at the same wheel position are ordered by count
        // descending.
        tracks.stream()
                .filter(t -> t.key() != null && t.key().name() != null)
                .collect(Collectors.groupingBy(t -> t.key().name(), Collectors.counting()))
                .entrySet()
                .stream()
                .sorted(
                        Map.Entry.<String, Long>comparingByKey(CamelotWheel.WHEEL_ORDER)
                                .thenComparing(Map.Entry.<String, Long>comparingByValue().reversed()))
                .map(e -> Map.entry(e.getKey(), e.getValue().intValue()))
                .forEach(result::add);
        return List.copyOf(result);
    }
}
