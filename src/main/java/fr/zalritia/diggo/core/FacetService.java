/*
 * Computes facet counts over the Lucene track index for the search panels and for library
 * statistics. Counts come from collect, which parses the query, moves panel filters into
 * per-dimension drill-downs, runs a drill-sideways search through TrackDrillSideways and returns
 * one Facets view. That view mixes sorted-set string counts, BPM range counts and long-value
 * counts, all looked up by dimension name. Bucket builders then read it and shape the numbers into
 * sorted FacetBucket, decade or import-month lists. The Lucene part of the library statistics is
 * cached per index generation under statsLock, so repeated calls reuse one computation until the
 * generation changes.
 */
package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.search.DiggoLuceneQueryBuilder;
import fr.zalritia.diggo.lib.search.FacetBucket;
import fr.zalritia.diggo.lib.search.FacetResult;
import fr.zalritia.diggo.lib.search.PanelFacetBuckets;
import fr.zalritia.diggo.lib.search.TrackFacets;
import fr.zalritia.diggo.lib.search.TrackSearchIndex;
import fr.zalritia.diggo.lib.stats.CamelotWheel;
import fr.zalritia.diggo.lib.stats.ImportMonthCount;
import fr.zalritia.diggo.lib.stats.ImportYearBucket;
import fr.zalritia.diggo.lib.stats.LibraryStats;
import fr.zalritia.diggo.lib.stats.StatsQueryBuilder;
import fr.zalritia.diggo.lib.stats.YearCount;
import fr.zalritia.diggo.lib.stats.YearDecadeBucket;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;

import org.apache.lucene.facet.DrillDownQuery;
import org.apache.lucene.facet.DrillSideways;
import org.apache.lucene.facet.Facets;
import org.apache.lucene.facet.FacetsCollector;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.facet.LongValueFacetCounts;
import org.apache.lucene.facet.MultiFacets;
import org.apache.lucene.facet.range.DoubleRange;
import org.apache.lucene.facet.range.DoubleRangeFacetCounts;
import org.apache.lucene.facet.sortedset.DefaultSortedSetDocValuesReaderState;
import org.apache.lucene.facet.sortedset.SortedSetDocValuesFacetCounts;
import org.apache.lucene.facet.sortedset.SortedSetDocValuesReaderState;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermInSetQuery;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * Holds no per-request state; the only mutable fields are the stats cache pair, and they are
 * written only inside the statsLock block.
 */
public final class FacetService {

  /**
   * YEARS is chosen when exactly one decade has hits; DECADES covers every other case, including
   * no hits at all.
   */
  public enum YearPanelMode { DECADES, YEARS }

  public record YearPanelFacets(YearPanelMode mode, List<FacetBucket> buckets) {}

  /**
   * Whitelist for facets(): requested names outside it are dropped without error. "artwork" has no
   * special case in toBuckets, so it goes through keywordBuckets.
   */
  private static final Set<String> DIMENSIONS = Set.of(
      "genre", "artist", "album", "key", "rating", "artwork", "bpm", "year", "added");

  /**
   * Built once at class load and shared by every DoubleRangeFacetCounts that mix creates.
   */
  private static final DoubleRange[] BPM_RANGES = bpmRanges();
  /**
   * Query text parsed by DiggoLuceneQueryBuilder in count; it matches tracks with bpm 0 but
   * excludes those whose duration lies in 0 to 9.
   */
  private static final String NO_BPM_QUERY = "bpm:0 -duration:[0 TO 9]";
  private final TrackSearchIndex index;
  /**
   * Guards both cache fields together; the initial Long.MIN_VALUE and null pair force a
   * computation on the first call.
   */
  private final Object statsLock = new Object();
  private long cachedGeneration = Long.MIN_VALUE;
  private LibraryStats cachedLuceneStats;

  public FacetService(TrackSearchIndex index) {
    this.index = index;
  }

  /**
   * A null scope means unscoped (scoped returns the base query unchanged), whereas an empty scope
   * set matches nothing.
   */
  public FacetResult facets(String q, Set<String> dimensions) {
    return facets(q, dimensions, null, Set.of());
  }

  public FacetResult facets(String q, Set<String> dimensions, Set<String> scopeIds) {
    return facets(q, dimensions, scopeIds, Set.of());
  }

  /**
   * The requested set is copied into a HashSet before retainAll, so the caller's set is never
   * modified and an immutable Set.of argument does not throw. An empty result skips the search
   * entirely. All dimensions share one collect call and are inserted in alphabetical order into a
   * LinkedHashMap, so a request for year, bpm and genre yields bpm, genre, year.
   */
  public FacetResult facets(String q, Set<String> dimensions, Set<String> scopeIds, Set<String> excludeDimensions) {
    Set<String> requested = dimensions == null ? Set.of() : new HashSet<>(dimensions);
    requested.retainAll(DIMENSIONS);
    if (requested.isEmpty()) {
      return new FacetResult(Map.of());
    }
    try {
      Facets luceneFacets = collect(q, scopeIds);
      Map<String, List<FacetBucket>> result = new LinkedHashMap<>();
      requested.stream()
          .sorted()
          .forEach(dimension -> {
            try {
              // forEach cannot throw checked exceptions, so the IOException is rethrown unchecked
              // and then leaves through the outer handler's scope unwrapped.
              result.put(dimension, toBuckets(dimension, luceneFacets));
            } catch (IOException e) {
              throw new UncheckedIOException(e);
            }
          });
      return new FacetResult(result);
    } catch (IOException e) {
      throw new UncheckedIOException("Unable to compute track facets", e);
    }
  }

  /**
   * Uses an empty query and a null scope, so the counts cover the whole index with no panel
   * filter.
   */
  public List<YearDecadeBucket> statsYearDecades() {
    try {
      return statsYearDecades(collect("", null));
    } catch (IOException e) {
      throw new UncheckedIOException("Unable to compute stats year facets", e);
    }
  }

  public List<ImportYearBucket> statsImportYears() {
    try {
      return statsImportYears(collect("", null));
    } catch (IOException e) {
      throw new UncheckedIOException("Unable to compute stats import-date facets", e);
    }
  }

  /**
   * Only the Lucene-derived part is cached; the playlist, tag and artwork counts supplied by the
   * caller are applied on each call.
   */
  public LibraryStats libraryStats(int nbPlaylists, int nbTags, OptionalInt tracksNoArtwork) {
    return luceneLibraryStats().withExternalCounts(nbPlaylists, nbTags, tracksNoArtwork);
  }

  /** Resultado cacheado por generación del índice. */
  private LibraryStats luceneLibraryStats() {
    // A cache hit requires both a stored result and an unchanged generation. A miss recomputes
    // while holding the lock, so concurrent callers wait for one computation instead of running
    // several.
    long generation = index.generation();
    synchronized (statsLock) {
      if (cachedLuceneStats != null && cachedGeneration == generation) {
        return cachedLuceneStats;
      }
      cachedLuceneStats = computeLibraryStats();
      cachedGeneration = index.generation();
      return cachedLuceneStats;
    }
  }

  /**
   * One collect over the whole index feeds every facet-based figure; count() adds separate hit
   * counts and totalDuration scans doc values directly.
   */
  private LibraryStats computeLibraryStats() {
    try {
      Facets luceneFacets = collect("", null);
      // LinkedHashMap keeps the fixed bucket order from bpmBuckets.
      Map<String, Integer> byBpm = new LinkedHashMap<>();
      for (FacetBucket bucket : bpmBuckets(luceneFacets)) {
        byBpm.put(bucket.value(), bucket.count());
      }
      // Pre-filled with 0 to 5 so every star level is present even with no tracks; the TreeMap
      // keeps them ascending, while ratingBuckets returns them descending.
      Map<Integer, Integer> byRating = new TreeMap<>();
      for (int stars = 0; stars <= 5; stars++) {
        byRating.put(stars, 0);
      }
      for (FacetBucket bucket : ratingBuckets(luceneFacets)) {
        // Rating bucket labels are the strings "0" to "5", so parseInt cannot fail here.
        byRating.put(Integer.parseInt(bucket.value()), bucket.count());
      }
      int tracks = index.numDocs();
      // Arguments are positional, so their order must match the LibraryStats constructor exactly.
      return new LibraryStats(
          tracks,
          totalDuration(),
          statsEntries(keywordBuckets("artist", luceneFacets)),
          statsEntries(keywordBuckets("genre", luceneFacets)),
          statsEntries(keywordBuckets("album", luceneFacets)),
          byRating,
          byBpm,
          0,
          0,
          countMissing(luceneFacets, "genre"),
          countMissing(luceneFacets, "artist"),
          count(NO_BPM_QUERY),
          countMissing(luceneFacets, "rating"),
          count(StatsQueryBuilder.forTitle(null)),
          keyEntries(keywordBuckets("key", luceneFacets)),
          countMissing(luceneFacets, "key"),
          count(StatsQueryBuilder.forNonCamelotKey()),
          countMissing(luceneFacets, "year"),
          OptionalInt.empty(),
          statsYearDecades(luceneFacets),
          statsImportYears(luceneFacets),
          countMissing(luceneFacets, "added"));
    } catch (IOException e) {
      throw new UncheckedIOException("Unable to compute library stats from Lucene", e);
    }
  }

  /** Facetas de años para el panel (drill sideways, misma ruta que los demás paneles). */
  public YearPanelFacets yearPanelFacets(String q, Set<String> scopeIds) {
    // Uses the same collect path as the other panels, so the year counts ignore the panel's own
    // year filter but respect all the others.
    try {
      Facets luceneFacets = collect(q, scopeIds);
      Map<Integer, Integer> years = yearValueCounts(luceneFacets);
      // Reverse string order puts the newest decade label first.
      Map<String, Integer> decades = new TreeMap<>(Comparator.<String>reverseOrder());
      years.forEach((year, count) -> decades.merge(
          PanelFacetBuckets.decadeLabel(PanelFacetBuckets.decadeStart(year)),
          count,
          Integer::sum));
      // Only decades with a positive count are counted, so zero-count labels cannot prevent the
      // switch to years.
      long activeDecades = decades.values().stream().filter(c -> c > 0).count();
      if (activeDecades == 1) {
        // Recovers the numeric start of the single active decade from its label, so the matching
        // years can be selected.
        int decadeStart = decades.entrySet().stream()
            .filter(e -> e.getValue() > 0)
            .mapToInt(e -> PanelFacetBuckets.parseDecadeLabel(e.getKey()).orElseThrow())
            .findFirst()
            .orElseThrow();
        Map<String, Integer> inDecade = new TreeMap<>(Comparator.<String>reverseOrder());
        years.forEach((year, count) -> {
          // Keeps years from start to start+9. For example, with hits only in 1994 (3) and 1998
          // (2), the panel switches to YEARS and shows "1998" then "1994".
          if (year >= decadeStart && year <= decadeStart + 9) {
            inDecade.put(String.valueOf(year), count);
          }
        });
        return new YearPanelFacets(YearPanelMode.YEARS, toSortedBuckets(inDecade));
      }
      return new YearPanelFacets(YearPanelMode.DECADES, toSortedBuckets(decades));
    } catch (IOException e) {
      throw new UncheckedIOException("Unable to compute year panel facets", e);
    }
  }

  /**
   * Dimensions outside the listed ones, such as "artwork", return 0 without any search. The count
   * comes from the same drill-sideways facets as the panel, so the dimension's own filter does not
   * reduce it.
   */
  public int missingCount(String q, String dimension, Set<String> scopeIds, Set<String> excludeDimensions) {
    return switch (dimension) {
      case "genre", "artist", "album", "key", "bpm", "year", "rating", "added" -> {
        try {
          yield countMissing(collect(q, scopeIds), dimension);
        } catch (IOException e) {
          throw new UncheckedIOException("Unable to compute missing facet count for " + dimension, e);
        }
      }
      default -> 0;
    };
  }

  /**
   * Parses the query text with DiggoLuceneQueryBuilder and returns the number of matching
   * documents; no facets are computed.
   */
  private int count(String q) throws IOException {
    IndexSearcher searcher = index.searcher();
    try (IndexReader reader = searcher.getIndexReader()) {
      return searcher.count(DiggoLuceneQueryBuilder.build(q));
    }
  }

  private Duration totalDuration() throws IOException {
    IndexSearcher searcher = index.searcher();
    try (IndexReader reader = searcher.getIndexReader()) {
      long seconds = 0;
      for (LeafReaderContext leaf : reader.leaves()) {
        // A leaf segment without a duration field returns null and contributes nothing.
        SortedNumericDocValues values = leaf.reader().getSortedNumericDocValues("duration");
        if (values == null) {
          continue;
        }
        // The sum walks every duration value of every live document; deleted ones are skipped. Seconds are
        // added into a long, which cannot overflow at realistic library sizes.
        Bits liveDocs = leaf.reader().getLiveDocs();
        int doc;
        while ((doc = values.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
          if (liveDocs != null && !liveDocs.get(doc)) {
            continue;
          }
          // A document with several duration values contributes each one of them.
          for (int i = 0; i < values.docValueCount(); i++) {
            seconds += values.nextValue();
          }
        }
      }
      return Duration.ofSeconds(seconds);
    }
  }

  /**
   * clearPanelFields takes the panel filters out of the base query, and addPanelDrillDowns adds
   * each one back as a drill-down dimension. DrillSideways can then compute each panel's counts
   * with every filter except its own. For example, with a genre and a BPM bucket selected, the
   * genre counts are narrowed by the BPM filter but not by the genre filter. Only one hit is
   * requested because just the facets are read.
   */
  private Facets collect(String q, Set<String> scopeIds) throws IOException {
    IndexSearcher searcher = index.searcher();
    try (IndexReader reader = searcher.getIndexReader()) {
      FacetsConfig config = TrackFacets.config();
      QueryFacets parsed = QueryFacets.parse(q);
      Query base = scoped(parsed.clearPanelFields().toLuceneQuery(), scopeIds);
      DrillDownQuery drillDown = new DrillDownQuery(config, base);
      addPanelDrillDowns(drillDown, parsed);
      // May be null for an index without sorted-set facet data; mix then substitutes NO_VALUES.
      SortedSetDocValuesReaderState state = ssdvState(reader, config);
      DrillSideways sideways = new TrackDrillSideways(searcher, config, state);
      return sideways.search(drillDown, 1).facets;
    }
  }

  /**
   * DefaultSortedSetDocValuesReaderState throws IllegalArgumentException when the facet field is
   * missing from the index, and the null returned here stands for that case.
   */
  private static SortedSetDocValuesReaderState ssdvState(IndexReader reader, FacetsConfig config) throws IOException {
    try {
      return new DefaultSortedSetDocValuesReaderState(reader, config);
    } catch (IllegalArgumentException missingField) {
      return null;
    }
  }

  /**
   * Three cases: null leaves the query as it is; an empty set matches nothing; otherwise a
   * document must match both the base query and have its id in the set, e.g. ids {a, b} limit
   * results to those two tracks.
   */
  private static Query scoped(Query base, Set<String> scopeIds) {
    if (scopeIds == null) {
      return base;
    }
    if (scopeIds.isEmpty()) {
      return new MatchNoDocsQuery("empty facet scope");
    }
    List<BytesRef> ids = scopeIds.stream().map(BytesRef::new).toList();
    return new BooleanQuery.Builder()
        .add(base, BooleanClause.Occur.MUST)
        .add(new TermInSetQuery("id", ids), BooleanClause.Occur.MUST)
        .build();
  }

  /**
   * Six dimensions become drill-downs; artist, album and added get none here, so their counts
   * follow only the base query.
   */
  private static void addPanelDrillDowns(DrillDownQuery drillDown, QueryFacets parsed) {
    addDrillDown(drillDown, "genre", genreOnly(parsed));
    addDrillDown(drillDown, "key", keyOnly(parsed));
    addDrillDown(drillDown, "bpm", bpmOnly(parsed));
    addDrillDown(drillDown, "rating", ratingOnly(parsed));
    addDrillDown(drillDown, "year", yearOnly(parsed));
    addDrillDown(drillDown, "artwork", artworkOnly(parsed));
  }

  /**
   * Blank text means the panel has no selection; adding nothing keeps that dimension out of the
   * sideways search, so it is counted from the drill-down hits.
   */
  private static void addDrillDown(DrillDownQuery drillDown, String dim, QueryFacets only) {
    String q = only.toQuery();
    if (!q.isBlank()) {
      drillDown.add(dim, DiggoLuceneQueryBuilder.build(q));
    }
  }

  /**
   * Each xxxOnly helper builds a QueryFacets holding just one panel's fields and flags, so toQuery
   * renders only that filter; the arguments are positional and must follow the QueryFacets
   * constructor order.
   */
  private static QueryFacets genreOnly(QueryFacets parsed) {
    return new QueryFacets(parsed.genres(), List.of(), List.of(), List.of(), List.of(), List.of(),
        parsed.missingGenre(), false, false, QueryFacets.ArtworkFilter.UNSET, "");
  }

  private static QueryFacets keyOnly(QueryFacets parsed) {
    return new QueryFacets(List.of(), parsed.keys(), List.of(), List.of(), List.of(), List.of(),
        false, false, false, QueryFacets.ArtworkFilter.UNSET, "");
  }

  private static QueryFacets bpmOnly(QueryFacets parsed) {
    return new QueryFacets(List.of(), List.of(), parsed.bpmBuckets(), List.of(), List.of(), List.of(),
        false, parsed.missingBpm(), false, QueryFacets.ArtworkFilter.UNSET, "");
  }

  private static QueryFacets ratingOnly(QueryFacets parsed) {
    return new QueryFacets(List.of(), List.of(), List.of(), parsed.ratings(), List.of(), List.of(),
        false, false, false, QueryFacets.ArtworkFilter.UNSET, "");
  }

  private static QueryFacets yearOnly(QueryFacets parsed) {
    return new QueryFacets(List.of(), List.of(), List.of(), List.of(), parsed.yearDecades(), parsed.years(),
        false, false, parsed.missingYear(), QueryFacets.ArtworkFilter.UNSET, "");
  }

  private static QueryFacets artworkOnly(QueryFacets parsed) {
    return new QueryFacets(List.of(), List.of(), List.of(), List.of(), List.of(), List.of(),
        false, false, false, parsed.artwork(), "");
  }

  /**
   * year is reported as decade buckets; genre, artist, album, key and artwork all fall through to
   * keywordBuckets.
   */
  private static List<FacetBucket> toBuckets(String dimension, Facets facets) throws IOException {
    return switch (dimension) {
      case "bpm" -> bpmBuckets(facets);
      case "rating" -> ratingBuckets(facets);
      case "year" -> yearDecadeBuckets(facets);
      case "added" -> addedBuckets(facets);
      default -> keywordBuckets(dimension, facets);
    };
  }

  /**
   * The "$missing" label is removed because missing values are reported separately through
   * countMissing. The remaining buckets are sorted case-insensitively by value.
   */
  private static List<FacetBucket> keywordBuckets(String dimension, Facets facets) throws IOException {
    Map<String, Integer> counts = new HashMap<>();
    collectChildren(facets.getAllChildren(dimension), counts);
    counts.remove("$missing");
    return counts.entrySet().stream()
        .map(e -> new FacetBucket(e.getKey(), e.getValue()))
        .sorted(Comparator.comparing(FacetBucket::value, String.CASE_INSENSITIVE_ORDER))
        .toList();
  }

  /**
   * Returns one bucket per id from bpmBucketIds, in that order, with 0 for ids that have no hits.
   */
  private static List<FacetBucket> bpmBuckets(Facets facets) throws IOException {
    Map<String, Integer> counts = new HashMap<>();
    collectChildren(facets.getAllChildren("bpm"), counts);
    return PanelFacetBuckets.bpmBucketIds().stream()
        .map(id -> new FacetBucket(id, counts.getOrDefault(id, 0)))
        .toList();
  }

  /**
   * Always returns six buckets, from 5 stars down to 0, each filled with 0 when absent.
   */
  private static List<FacetBucket> ratingBuckets(Facets facets) throws IOException {
    Map<String, Integer> counts = new HashMap<>();
    collectChildren(facets.getAllChildren("rating"), counts);
    List<FacetBucket> buckets = new ArrayList<>();
    for (int stars = 5; stars >= 0; stars--) {
      buckets.add(new FacetBucket(String.valueOf(stars), counts.getOrDefault(String.valueOf(stars), 0)));
    }
    return buckets;
  }

  /**
   * Years are summed into decade labels, and the labels are sorted ascending here, unlike the
   * descending order in yearPanelFacets.
   */
  private static List<FacetBucket> yearDecadeBuckets(Facets facets) throws IOException {
    Map<String, Integer> decades = new HashMap<>();
    yearValueCounts(facets).forEach((year, count) -> decades.merge(
        PanelFacetBuckets.decadeLabel(PanelFacetBuckets.decadeStart(year)),
        count,
        Integer::sum));
    return decades.entrySet().stream()
        .map(e -> new FacetBucket(e.getKey(), e.getValue()))
        .sorted(Comparator.comparing(FacetBucket::value, String.CASE_INSENSITIVE_ORDER))
        .toList();
  }

  /**
   * Labels are epoch-day numbers; day 0 is treated as "no import date" and skipped. Each day is
   * rendered with LocalDate.toString as yyyy-MM-dd, so string order is chronological, and counts
   * for the same day are summed.
   */
  private static List<FacetBucket> addedBuckets(Facets facets) throws IOException {
    Map<String, Integer> counts = new HashMap<>();
    org.apache.lucene.facet.FacetResult raw = facets.getAllChildren("added");
    if (raw != null) {
      for (var lv : raw.labelValues) {
        long epochDay = Long.parseLong(lv.label);
        if (epochDay == 0) {
          continue;
        }
        counts.merge(java.time.LocalDate.ofEpochDay(epochDay).toString(), lv.value.intValue(), Integer::sum);
      }
    }
    return counts.entrySet().stream()
        .map(e -> new FacetBucket(e.getKey(), e.getValue()))
        .sorted(Comparator.comparing(FacetBucket::value, String.CASE_INSENSITIVE_ORDER))
        .toList();
  }

  /**
   * Non-positive years are dropped (countMissing reports them). Each remaining year is grouped by
   * integer division, so 1987 goes into decade 1980. Decades are listed newest first, and each one
   * lists all ten years, with zero-filled gaps and a total of its year counts.
   */
  private static List<YearDecadeBucket> statsYearDecades(Facets facets) throws IOException {
    Map<Integer, Integer> byYear = new TreeMap<>();
    for (Map.Entry<Integer, Integer> e : yearValueCounts(facets).entrySet()) {
      if (e.getKey() > 0) {
        byYear.merge(e.getKey(), e.getValue(), Integer::sum);
      }
    }
    Map<Integer, Map<Integer, Integer>> byDecade = new TreeMap<>(Comparator.reverseOrder());
    for (Map.Entry<Integer, Integer> e : byYear.entrySet()) {
      int decadeStart = (e.getKey() / 10) * 10;
      byDecade
          .computeIfAbsent(decadeStart, d -> new TreeMap<>())
          .merge(e.getKey(), e.getValue(), Integer::sum);
    }
    List<YearDecadeBucket> result = new ArrayList<>();
    for (Map.Entry<Integer, Map<Integer, Integer>> de : byDecade.entrySet()) {
      int start = de.getKey();
      List<YearCount> years = new ArrayList<>();
      int total = 0;
      for (int y = start; y < start + 10; y++) {
        int c = de.getValue().getOrDefault(y, 0);
        years.add(new YearCount(y, c));
        total += c;
      }
      result.add(new YearDecadeBucket(YearDecadeBucket.labelFor(start), start, total, List.copyOf(years)));
    }
    return List.copyOf(result);
  }

  /**
   * Groups import days by calendar year, newest first. Each year always lists twelve months,
   * zero-filled, with a total; epoch day 0 is skipped as in addedBuckets.
   */
  private static List<ImportYearBucket> statsImportYears(Facets facets) throws IOException {
    Map<Integer, Map<Integer, Integer>> byYearMonth = new TreeMap<>(Comparator.reverseOrder());
    org.apache.lucene.facet.FacetResult raw = facets.getAllChildren("added");
    if (raw != null) {
      for (var lv : raw.labelValues) {
        long epochDay = Long.parseLong(lv.label);
        if (epochDay == 0) {
          continue;
        }
        java.time.LocalDate date = java.time.LocalDate.ofEpochDay(epochDay);
        byYearMonth
            .computeIfAbsent(date.getYear(), y -> new TreeMap<>())
            .merge(date.getMonthValue(), lv.value.intValue(), Integer::sum);
      }
    }
    List<ImportYearBucket> result = new ArrayList<>();
    for (Map.Entry<Integer, Map<Integer, Integer>> ye : byYearMonth.entrySet()) {
      int year = ye.getKey();
      Map<Integer, Integer> monthCounts = ye.getValue();
      List<ImportMonthCount> months = new ArrayList<>();
      int total = 0;
      for (int month = 1; month <= 12; month++) {
        int c = monthCounts.getOrDefault(month, 0);
        months.add(new ImportMonthCount(year, month, c));
        total += c;
      }
      result.add(new ImportYearBucket(ImportYearBucket.labelFor(year), year, total, List.copyOf(months)));
    }
    return List.copyOf(result);
  }

  /**
   * Sorts by count descending and breaks ties by value in case-sensitive order; for example,
   * (b,5), (a,5), (c,9) becomes c, a, b.
   */
  private static List<Map.Entry<String, Integer>> statsEntries(List<FacetBucket> buckets) {
    return buckets.stream()
        .sorted(Comparator.comparingInt(FacetBucket::count).reversed().thenComparing(FacetBucket::value))
        .map(bucket -> Map.entry(bucket.value(), bucket.count()))
        .toList();
  }

  /**
   * Camelot wheel order decides first; count descending only separates values that the wheel
   * comparator treats as equal.
   */
  private static List<Map.Entry<String, Integer>> keyEntries(List<FacetBucket> buckets) {
    return buckets.stream()
        .sorted(Comparator.comparing(FacetBucket::value, CamelotWheel.WHEEL_ORDER)
            .thenComparing(Comparator.comparingInt(FacetBucket::count).reversed()))
        .map(bucket -> Map.entry(bucket.value(), bucket.count()))
        .toList();
  }

  /**
   * Labels are parsed as integers and duplicate labels are summed; a dimension with no result
   * yields an empty map.
   */
  private static Map<Integer, Integer> yearValueCounts(Facets facets) throws IOException {
    Map<Integer, Integer> years = new HashMap<>();
    org.apache.lucene.facet.FacetResult raw = facets.getAllChildren("year");
    if (raw != null) {
      for (var lv : raw.labelValues) {
        years.merge(Integer.parseInt(lv.label), lv.value.intValue(), Integer::sum);
      }
    }
    return years;
  }

  /**
   * Each dimension has its own notion of "missing". For the string fields and bpm, it is the
   * "$missing" label; for bpm, that label is the range covering values up to and including 0. For
   * rating it is 0 stars, for year any year at or below 0, and for added epoch day 0. Any other
   * dimension counts 0.
   */
  private static int countMissing(Facets facets, String dimension) throws IOException {
    return switch (dimension) {
      case "genre", "artist", "album", "key" -> childCount(facets, dimension, "$missing");
      case "bpm" -> childCount(facets, "bpm", "$missing");
      case "rating" -> childCount(facets, "rating", "0");
      case "year" -> {
        int missing = 0;
        for (Map.Entry<Integer, Integer> e : yearValueCounts(facets).entrySet()) {
          if (e.getKey() <= 0) {
            missing += e.getValue();
          }
        }
        yield missing;
      }
      case "added" -> {
        int missing = 0;
        org.apache.lucene.facet.FacetResult raw = facets.getAllChildren("added");
        if (raw != null) {
          for (var lv : raw.labelValues) {
            if (Long.parseLong(lv.label) == 0L) {
              missing += lv.value.intValue();
            }
          }
        }
        yield missing;
      }
      default -> 0;
    };
  }

  /**
   * Gathers all children of the dimension and returns the count for one label, or 0 when the label
   * or the whole result is absent.
   */
  private static int childCount(Facets facets, String dim, String value) throws IOException {
    Map<String, Integer> counts = new HashMap<>();
    collectChildren(facets.getAllChildren(dim), counts);
    return counts.getOrDefault(value, 0);
  }

  /**
   * A null result, which NO_VALUES and dimensions without data produce, leaves the map untouched.
   * Repeated labels are summed.
   */
  private static void collectChildren(org.apache.lucene.facet.FacetResult raw, Map<String, Integer> counts) {
    if (raw == null) {
      return;
    }
    for (var lv : raw.labelValues) {
      counts.merge(lv.label, lv.value.intValue(), Integer::sum);
    }
  }

  /**
   * Keeps the map's iteration order, so the buckets come out sorted only because callers pass
   * reverse-ordered TreeMaps.
   */
  private static List<FacetBucket> toSortedBuckets(Map<String, Integer> counts) {
    return counts.entrySet().stream()
        .map(e -> new FacetBucket(e.getKey(), e.getValue()))
        .toList();
  }

  /**
   * "lt80" is exclusive at both ends, so bpm 0 falls outside it and only into "$missing". Other
   * buckets extend to max+1 exclusive, so a bucket with min 80 and max 89 becomes [80, 90) and
   * 89.5 is still counted. The "$missing" range runs from negative infinity to 0 inclusive.
   */
  private static DoubleRange[] bpmRanges() {
    List<DoubleRange> ranges = new ArrayList<>();
    for (PanelFacetBuckets.BpmBucket bucket : PanelFacetBuckets.BPM) {
      if ("lt80".equals(bucket.id())) {
        ranges.add(new DoubleRange(bucket.id(), 0.0, false, 80.0, false));
      } else {
        ranges.add(new DoubleRange(bucket.id(), bucket.minInclusive(), true, bucket.maxInclusive() + 1.0, false));
      }
    }
    ranges.add(new DoubleRange("$missing", Double.NEGATIVE_INFINITY, true, 0.0, true));
    return ranges.toArray(DoubleRange[]::new);
  }

  /**
   * Replaces the default facet building so that each dimension is answered by the counter type
   * suited to its field.
   */
  private static final class TrackDrillSideways extends DrillSideways {

    private static final Facets NO_VALUES = new Facets() {
      @Override
      public org.apache.lucene.facet.FacetResult getAllChildren(String dim, String... path) {
        return null;
      }

      @Override
      public org.apache.lucene.facet.FacetResult getTopChildren(int topN, String dim, String... path) {
        return null;
      }

      @Override
      public Number getSpecificValue(String dim, String... path) {
        return 0;
      }

      @Override
      public List<org.apache.lucene.facet.FacetResult> getAllDims(int topN) {
        return List.of();
      }
    };

    private TrackDrillSideways(IndexSearcher searcher, FacetsConfig config, SortedSetDocValuesReaderState state) {
      super(searcher, config, state);
    }

    /**
     * With no sideways dimensions, the plain drill-down facets answer everything. Otherwise
     * MultiFacets answers each drilled dimension from its sideways collector, which excludes that
     * dimension's own filter, and falls back to the drill-down facets for all other dimensions.
     */
    @Override
    protected Facets buildFacetsResult(
        FacetsCollector drillDowns,
        FacetsCollector[] drillSideways,
        String[] drillSidewaysDims) throws IOException {
      Facets drillDownFacets = mix(drillDowns);
      if (drillSideways == null || drillSideways.length == 0) {
        return drillDownFacets;
      }
      Map<String, Facets> sideways = new HashMap<>();
      for (int i = 0; i < drillSideways.length; i++) {
        sideways.put(drillSidewaysDims[i], mix(drillSideways[i]));
      }
      return new MultiFacets(sideways, drillDownFacets);
    }

    /**
     * A null collector is replaced by an empty one, so all counts are zero instead of failing. One
     * SortedSetDocValuesFacetCounts instance serves all five string dimensions because a single
     * reader state covers them. The numeric dimensions read doc values of the same field names.
     */
    private Facets mix(FacetsCollector hits) throws IOException {
      FacetsCollector collector = hits != null ? hits : new FacetsCollector();
      Map<String, Facets> byDim = new LinkedHashMap<>();
      if (state != null) {
        Facets ssdv = new SortedSetDocValuesFacetCounts(state, collector);
        byDim.put("genre", ssdv);
        byDim.put("artist", ssdv);
        byDim.put("album", ssdv);
        byDim.put("key", ssdv);
        byDim.put("artwork", ssdv);
      } else {
        // An index with no string facet yet (an empty library) answers those dimensions with no
        // values, as collectChildren reads a null result.
        for (String dim : List.of("genre", "artist", "album", "key", "artwork")) {
          byDim.put(dim, NO_VALUES);
        }
      }
      byDim.put("bpm", new DoubleRangeFacetCounts("bpm", collector, BPM_RANGES));
      byDim.put("rating", new LongValueFacetCounts("rating", collector));
      byDim.put("year", new LongValueFacetCounts("year", collector));
      byDim.put("added", new LongValueFacetCounts("added", collector));
      return new MultiFacets(byDim);
    }
  }
}
