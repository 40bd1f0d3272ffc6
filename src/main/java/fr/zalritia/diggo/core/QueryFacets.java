/*
 * Holds the structured filter state of a track search: included and excluded values per panel
 * field (genre, key, BPM bucket, rating, decade, year, missing-value flags, artwork), extra field
 * filters, and a free-text remainder. State enters through parse, which reads a query string token
 * by token, or through fromRequest, which parses q and then lets URL parameters replace whole
 * fields. It leaves through three serializers that must stay in step: toQuery rebuilds a query
 * string, toUrlQueryString builds comma-separated URL parameters that fromRequest reads back, and
 * toLuceneQuery merges panel values, extra filters and field tokens left in the remainder into
 * inputs for DiggoLuceneQueryBuilder. Every with... method returns a new immutable copy, so panels
 * toggle values without sharing mutable lists.
 */
package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.metadata.TrackYear;
import fr.zalritia.diggo.lib.search.DiggoLuceneQueryBuilder;
import fr.zalritia.diggo.lib.search.PanelFacetBuckets;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.lucene.search.Query;

/**
 * Parsed query state shared by UI facet panels and Lucene filter requests.
 */
public record QueryFacets(
		List<String> genres,
		List<String> keys,
		List<String> bpmBuckets,
		List<Integer> ratings,
		List<Integer> yearDecades,
		List<Integer> years,
		boolean missingGenre,
		boolean missingBpm,
		boolean missingYear,
		QueryFacets.ArtworkFilter artwork,
		String remainder,
		List<QueryFacets.ExtraFilter> extraFilters,
		QueryFacets.Exclusions exclusions) {

	/**
	 * Only tokens whose field is in this set are lifted out of the query string into structured
	 * fields; any other field:value token stays in the remainder, where splitRemainder later turns
	 * it into a Lucene filter or must-not.
	 */
	public static final Set<String> MANAGED_FIELDS = Set.of("genre", "key", "bpm", "rating", "year", "artwork");

	/**
	 * Fields that reach the state only through URL parameters, as ExtraFilter entries; parse never
	 * produces them. Set.of has an unspecified iteration order, so the order these parameters
	 * appear in toUrlQueryString can vary.
	 */
	public static final Set<String> EXTRA_FIELDS =
			Set.of("title", "artist", "duration", "added", "score", "tempo", "synced");

	/** Prefix for URL params that hold exclusion values, e.g. {@code minus-genre=Rock}. */
	public static final String MINUS_PREFIX = "minus-";

	/**
	 * Tri-state artwork filter; the same enum serves inclusions and, through Exclusions,
	 * exclusions.
	 */
	public enum ArtworkFilter {
		/** No artwork filter. */
		UNSET,
		/** Tracks without artwork. */
		MISSING,
		/** Tracks with artwork. */
		PRESENT
	}

	/**
	 * List.copyOf throws NullPointerException on a null list or a null element, so callers must
	 * pass empty lists for the six value lists. Remainder, artwork, extraFilters and exclusions
	 * accept null and fall back to "", UNSET, an empty list and Exclusions.empty(). The remainder
	 * is stripped, so "  rock " is stored as "rock".
	 */
	public QueryFacets {
		genres = List.copyOf(genres);
		keys = List.copyOf(keys);
		bpmBuckets = List.copyOf(bpmBuckets);
		ratings = List.copyOf(ratings);
		yearDecades = List.copyOf(yearDecades);
		years = List.copyOf(years);
		remainder = remainder == null ? "" : remainder.strip();
		if (artwork == null) {
			artwork = ArtworkFilter.UNSET;
		}
		extraFilters = extraFilters == null ? List.of() : List.copyOf(extraFilters);
		exclusions = exclusions == null ? Exclusions.empty() : exclusions;
	}

	/**
	 * Field-scoped exclusions matching those expressed with a leading {@code -} (for
	 * example {@code -genre:rock}, {@code -year:[1980 TO 1989]}).
	 * Values are stored the same way as inclusions: genres are raw strings, BPM uses
	 * {@link PanelFacetBuckets.BpmBucket} ids, decades use their starting year.
	 */
	public record Exclusions(
			List<String> genres,
			List<String> keys,
			List<String> bpmBuckets,
			List<Integer> ratings,
			List<Integer> yearDecades,
			List<Integer> years,
			boolean missingGenre,
			boolean missingBpm,
			boolean missingYear,
			ArtworkFilter artwork) {
		/**
		 * Same copying rules as the outer record: the six lists must be non-null with no null
		 * elements, and a null artwork becomes UNSET.
		 */
		public Exclusions {
			genres = List.copyOf(genres);
			keys = List.copyOf(keys);
			bpmBuckets = List.copyOf(bpmBuckets);
			ratings = List.copyOf(ratings);
			yearDecades = List.copyOf(yearDecades);
			years = List.copyOf(years);
			if (artwork == null) {
				artwork = ArtworkFilter.UNSET;
			}
		}

		public static Exclusions empty() {
			return new Exclusions(
					List.of(), List.of(), List.of(), List.of(), List.of(), List.of(),
					false, false, false, ArtworkFilter.UNSET);
		}

		/**
		 * True only when no list holds a value, no missing flag is set and artwork is UNSET;
		 * QueryFacets.isEmpty calls it to take exclusions into account.
		 */
		public boolean isEmpty() {
			return genres.isEmpty() && keys.isEmpty() && bpmBuckets.isEmpty()
					&& ratings.isEmpty() && yearDecades.isEmpty() && years.isEmpty()
					&& !missingGenre && !missingBpm && !missingYear
					&& artwork == ArtworkFilter.UNSET;
		}
	}

	/** Returns a copy of this state with a different free-text remainder. */
	public QueryFacets withRemainder(String newRemainder) {
		// The new remainder goes through the canonical constructor, so null becomes "" and
		// surrounding whitespace is stripped.
		return new QueryFacets(
				genres, keys, bpmBuckets, ratings, yearDecades, years,
				missingGenre, missingBpm, missingYear, artwork, newRemainder, extraFilters,
				exclusions);
	}

	/** Exclusion URL parameter name for a field, e.g. {@code genre} → {@code minus-genre}. */
	public static String minusParam(String field) {
		// For example "genre" becomes "minus-genre"; overlayParams and hasStructuredParams look
		// for this prefix, and toUrlQueryString writes it.
		return MINUS_PREFIX + field;
	}

	/**
	 * One include or exclude filter on an EXTRA_FIELDS field. The field is lower-cased with
	 * Locale.ROOT and a null field or value becomes "", so lookups by field, such as
	 * withoutExtraField, must pass the lower-case name.
	 */
	public record ExtraFilter(String field, String value, boolean excluded) {
		public ExtraFilter {
			field = field == null ? "" : field.toLowerCase(Locale.ROOT);
			value = value == null ? "" : value;
		}
	}

	public QueryFacets(
			List<String> genres,
			List<String> keys,
			List<String> bpmBuckets,
			List<Integer> ratings,
			List<Integer> yearDecades,
			List<Integer> years,
			boolean missingGenre,
			boolean missingBpm,
			boolean missingYear,
			ArtworkFilter artwork,
			String remainder) {
		// Shortcut for states without extra filters or exclusions; empty() uses it.
		this(genres, keys, bpmBuckets, ratings, yearDecades, years, missingGenre, missingBpm,
				missingYear, artwork, remainder, List.of(), Exclusions.empty());
	}

	/** Returns a copy with all extra filters on the given field removed. */
	public QueryFacets withoutExtraField(String field) {
		// Matching is exact and case-sensitive against the already lower-cased field, so "Title"
		// removes nothing. Both included and excluded entries on the field are removed, since the
		// excluded flag is not checked.
		List<ExtraFilter> kept = extraFilters.stream()
				.filter(e -> !e.field().equals(field))
				.toList();
		return new QueryFacets(
				genres, keys, bpmBuckets, ratings, yearDecades, years,
				missingGenre, missingBpm, missingYear, artwork, remainder, kept, exclusions);
	}

	/** Empty filter state (no structured fields, empty remainder). */
	public static QueryFacets empty() {
		return new QueryFacets(
				List.of(), List.of(), List.of(), List.of(), List.of(), List.of(),
				false, false, false, ArtworkFilter.UNSET, "");
	}

	/**
	 * Builds facet state from the canonical {@code q} string and optional structured params.
	 * Structured multi-value params (genre, bpm, …) override the same field inside {@code q}.
	 */
	public static QueryFacets fromRequest(String q, Map<String, ? extends Collection<String>> params) {
		// Parsing comes first so that fields absent from params keep what q said; params only
		// replace the fields they touch.
		QueryFacets parsed = parse(q);
		if (params == null || params.isEmpty()) {
			return parsed;
		}
		// Keys are lower-cased so "Genre" and "genre" match; if two keys differ only by case, the
		// later one in the map's iteration order wins. Null keys and null value collections are
		// dropped.
		Map<String, List<String>> lower = new LinkedHashMap<>();
		params.forEach((key, values) -> {
			if (key == null || values == null) {
				return;
			}
			lower.put(key.toLowerCase(Locale.ROOT), List.copyOf(values));
		});
		// Requests carrying only unrelated params, such as paging, return the parsed q unchanged
		// instead of being rebuilt.
		if (!hasStructuredParams(lower)) {
			return parsed;
		}
		return overlayParams(parsed, lower);
	}

	/** Parses a Lucene-style query string into structured fields and a free-text remainder. */
	public static QueryFacets parse(String query) {
		// Null or blank input short-circuits to the empty state, which also has empty exclusions.
		if (query == null || query.isBlank()) {
			return empty();
		}
		// Insertion-ordered sets drop repeats while keeping first-seen order, so "genre:Rock
		// genre:Rock genre:Jazz" yields [Rock, Jazz].
		LinkedHashSet<String> genres = new LinkedHashSet<>();
		LinkedHashSet<String> keys = new LinkedHashSet<>();
		LinkedHashSet<String> bpmBucketIds = new LinkedHashSet<>();
		LinkedHashSet<Integer> ratings = new LinkedHashSet<>();
		LinkedHashSet<Integer> yearDecades = new LinkedHashSet<>();
		LinkedHashSet<Integer> years = new LinkedHashSet<>();
		LinkedHashSet<String> excludedGenres = new LinkedHashSet<>();
		LinkedHashSet<String> excludedKeys = new LinkedHashSet<>();
		LinkedHashSet<String> excludedBpm = new LinkedHashSet<>();
		LinkedHashSet<Integer> excludedRatings = new LinkedHashSet<>();
		LinkedHashSet<Integer> excludedYearDecades = new LinkedHashSet<>();
		LinkedHashSet<Integer> excludedYears = new LinkedHashSet<>();
		boolean missingGenre = false;
		boolean missingBpm = false;
		boolean missingYear = false;
		boolean excludedMissingGenre = false;
		boolean excludedMissingBpm = false;
		boolean excludedMissingYear = false;
		ArtworkFilter artwork = ArtworkFilter.UNSET;
		// Negated artwork tokens are mapped onto artwork itself in the artwork case below, so this
		// stays UNSET in the result.
		ArtworkFilter excludedArtwork = ArtworkFilter.UNSET;
		List<String> remainderTokens = new ArrayList<>();

		for (String token : tokenize(query)) {
			// A leading "-" marks an exclusion and a leading "+" is simply dropped. When a term is
			// not understood, the original token, with its sign, goes to the remainder, so
			// splitRemainder can read the sign again.
			boolean negated = token.startsWith("-");
			String term = negated || token.startsWith("+") ? token.substring(1) : token;
			int colon = term.indexOf(':');
			// A term without a colon is free text; "-dub" stays in the remainder as "-dub".
			if (colon < 0) {
				remainderTokens.add(token);
				continue;
			}
			// The field is matched case-insensitively, so "GENRE:Rock" counts as genre. The value
			// keeps its case and loses one pair of surrounding quotes, so genre:"Deep House"
			// becomes Deep House.
			String field = term.substring(0, colon).toLowerCase(Locale.ROOT);
			String rawValue = term.substring(colon + 1);
			String value = stripQuotes(rawValue);
			if (!MANAGED_FIELDS.contains(field)) {
				remainderTokens.add(token);
				continue;
			}
			switch (field) {
				case "genre" -> {
					// An empty value such as genre:"" selects tracks with no genre; negated, it
					// excludes them.
					if (value.isBlank()) {
						if (negated) {
							excludedMissingGenre = true;
						} else {
							missingGenre = true;
						}
					} else if (negated) {
						excludedGenres.add(value);
					} else {
						genres.add(value);
					}
				}
				case "key" -> {
					if (value.isBlank()) {
						// An empty key is not a panel value, so the token is left in the
						// remainder.
						remainderTokens.add(token);
					} else if (negated) {
						excludedKeys.add(value);
					} else {
						keys.add(value);
					}
				}
				case "bpm" -> {
					// bpm:0 is the missing-BPM marker. Only the exact string "0" qualifies, so
					// bpm:0.0 goes through the range path instead.
					if ("0".equals(value)) {
						if (negated) {
							excludedMissingBpm = true;
						} else {
							missingBpm = true;
						}
					} else {
						double[] range = parseNumericRange(value);
						if (range == null) {
							remainderTokens.add(token);
						} else {
							// Bounds are widened to whole BPM before the bucket lookup: [120.5 TO
							// 127.2] asks for 120..128. If no bucket matches that range, the token
							// is kept in the remainder, so the filter still applies as written.
							int min = (int) Math.floor(range[0]);
							int max = (int) Math.ceil(range[1]);
							PanelFacetBuckets.bpmBucketForRange(min, max).ifPresentOrElse(
									b -> {
										if (negated) {
											excludedBpm.add(b.id());
										} else {
											bpmBucketIds.add(b.id());
										}
									},
									() -> remainderTokens.add(token));
						}
					}
				}
				case "rating" -> {
					// A plain number also parses as a one-point range. rating:3 gives [3, 3] and
					// selects only star 3, while rating:3.6 gives floor 3 and ceil 4 and selects
					// both 3 and 4.
					double[] range = parseNumericRange(value);
					if (range != null) {
						int lo = (int) Math.floor(range[0]);
						int hi = (int) Math.ceil(range[1]);
						// The loop is cut to the 0..5 star scale: [-3 TO 9] selects 0 through 5,
						// and [7 TO 9] selects nothing while still being consumed rather than kept
						// in the remainder.
						for (int r = Math.max(lo, 0); r <= Math.min(hi, 5); r++) {
							if (r >= 0 && r <= 5) {
								if (negated) {
									excludedRatings.add(r);
								} else {
									ratings.add(r);
								}
							}
						}
					} else {
						// A value that is not a number, such as rating:five, ends up in the
						// remainder through the catch.
						try {
							int stars = PanelFacetBuckets.clampRating(
									(int) Math.round(Double.parseDouble(value)));
							if (negated) {
								excludedRatings.add(stars);
							} else {
								ratings.add(stars);
							}
						} catch (NumberFormatException ex) {
							remainderTokens.add(token);
						}
					}
				}
				case "year" -> {
					// As with BPM, the exact value "0" marks tracks without a year.
					if ("0".equals(value)) {
						if (negated) {
							excludedMissingYear = true;
						} else {
							missingYear = true;
						}
					} else {
						double[] range = parseNumericRange(value);
						if (range != null) {
							// The bounds are rounded, not floored, so [1989.6 TO 1999.4] becomes
							// 1990..1999. A range that starts on a multiple of ten and spans
							// exactly ten years counts as a decade, so [1990 TO 1999] stores 1990
							// in yearDecades rather than ten single years.
							int min = (int) Math.round(range[0]);
							int max = (int) Math.round(range[1]);
							if (min % 10 == 0 && max == min + 9) {
								if (negated) {
									excludedYearDecades.add(min);
								} else {
									yearDecades.add(min);
								}
							} else if (range[0] < TrackYear.MIN_YEAR || range[1] > TrackYear.maxYear()) {
								// Only plausible years are listed one by one; a range reaching past them (up to
								// 2147483647, say) stays in the remainder, where the index reads it as one range.
								remainderTokens.add(token);
							} else {
								// Any other range within the plausible bounds is expanded year by
								// year: [1985 TO 1987] adds 1985, 1986 and 1987. A plain year such
								// as year:1994 arrives here as the one-point range [1994, 1994].
								for (int y = min; y <= max; y++) {
									if (negated) {
										excludedYears.add(y);
									} else {
										years.add(y);
									}
								}
							}
						} else {
							try {
								// Reached only for values that parseNumericRange rejects; a
								// non-number such as year:unknown lands in the remainder through
								// the catch.
								int year = (int) Math.round(Double.parseDouble(value));
								if (year <= 0) {
									if (negated) {
										excludedMissingYear = true;
									} else {
										missingYear = true;
									}
								} else if (negated) {
									excludedYears.add(year);
								} else {
									years.add(year);
								}
							} catch (NumberFormatException ex) {
								remainderTokens.add(token);
							}
						}
					}
				}
				case "artwork" -> {
					// An empty value, "0" or "missing" (in any case) requests tracks without
					// artwork, and negating that request flips it to PRESENT. A plain artwork:yes
					// means PRESENT, while a negated value that is not a missing marker is kept in
					// the remainder.
					boolean wantMissing = value.isEmpty()
							|| "0".equals(value)
							|| "missing".equalsIgnoreCase(value);
					if (wantMissing) {
						artwork = negated ? ArtworkFilter.PRESENT : ArtworkFilter.MISSING;
					} else if (!negated) {
						artwork = ArtworkFilter.PRESENT;
					} else {
						remainderTokens.add(token);
					}
				}
				// Every field in MANAGED_FIELDS has a case above, so this branch only fires if
				// that set gains a field without one.
				default -> remainderTokens.add(token);
			}
		}

		// The sets become immutable lists in first-seen order. Extra filters are empty because the
		// query string has no syntax for them, and every token that was not understood is rejoined
		// with single spaces as the remainder.
		return new QueryFacets(
				List.copyOf(genres),
				List.copyOf(keys),
				List.copyOf(bpmBucketIds),
				List.copyOf(ratings),
				List.copyOf(yearDecades),
				List.copyOf(years),
				missingGenre,
				missingBpm,
				missingYear,
				artwork,
				String.join(" ", remainderTokens),
				List.of(),
				new Exclusions(
						List.copyOf(excludedGenres),
						List.copyOf(excludedKeys),
						List.copyOf(excludedBpm),
						List.copyOf(excludedRatings),
						List.copyOf(excludedYearDecades),
						List.copyOf(excludedYears),
						excludedMissingGenre,
						excludedMissingBpm,
						excludedMissingYear,
						excludedArtwork));
	}

	/** Serializes structured fields and remainder back to a query string. */
	public String toQuery() {
		// The output order is the remainder, then extra filters, then each panel field followed by
		// its exclusions, so the same state always serialises to the same string.
		List<String> parts = new ArrayList<>();
		if (!remainder.isBlank()) {
			parts.add(remainder);
		}
		for (ExtraFilter e : extraFilters) {
			// "synced" filters travel only in URL parameters; they are left out here and also out
			// of the Lucene maps.
			if ("synced".equals(e.field())) {
				continue;
			}
			// Values containing a space or colon are quoted, so the artist value Daft Punk becomes
			// artist:"Daft Punk" and tokenize keeps it as one token.
			String token = e.field() + ":" + quoteIfNeeded(e.value());
			parts.add(e.excluded() ? "-" + token : token);
		}
		for (String g : genres) {
			parts.add("genre:" + quoteIfNeeded(g));
		}
		for (String g : exclusions.genres()) {
			parts.add("-genre:" + quoteIfNeeded(g));
		}
		if (missingGenre) {
			parts.add(PanelFacetBuckets.missingGenreToken());
		}
		if (exclusions.missingGenre()) {
			parts.add("-" + PanelFacetBuckets.missingGenreToken());
		}
		for (String k : keys) {
			parts.add("key:" + quoteIfNeeded(k));
		}
		for (String k : exclusions.keys()) {
			parts.add("-key:" + quoteIfNeeded(k));
		}
		for (String bucketId : bpmBuckets) {
			// A bucket id with no matching bucket is dropped silently instead of being written
			// out.
			PanelFacetBuckets.bpmBucketById(bucketId)
					.ifPresent(b -> parts.add(b.rangeToken()));
		}
		for (String bucketId : exclusions.bpmBuckets()) {
			PanelFacetBuckets.bpmBucketById(bucketId)
					.ifPresent(b -> parts.add("-" + b.rangeToken()));
		}
		if (missingBpm) {
			parts.add(PanelFacetBuckets.missingBpmToken());
		}
		if (exclusions.missingBpm()) {
			parts.add("-" + PanelFacetBuckets.missingBpmToken());
		}
		for (int rating : ratings) {
			parts.add("rating:" + PanelFacetBuckets.clampRating(rating));
		}
		for (int rating : exclusions.ratings()) {
			parts.add("-rating:" + PanelFacetBuckets.clampRating(rating));
		}
		for (int decade : yearDecades) {
			parts.add(PanelFacetBuckets.decadeRangeToken(decade));
		}
		for (int decade : exclusions.yearDecades()) {
			parts.add("-" + PanelFacetBuckets.decadeRangeToken(decade));
		}
		for (int year : years) {
			parts.add(PanelFacetBuckets.yearToken(year));
		}
		for (int year : exclusions.years()) {
			parts.add("-" + PanelFacetBuckets.yearToken(year));
		}
		if (missingYear) {
			parts.add(PanelFacetBuckets.missingYearToken());
		}
		if (exclusions.missingYear()) {
			parts.add("-" + PanelFacetBuckets.missingYearToken());
		}
		// Missing artwork is written as artwork:"" and present artwork as its negation; parse
		// reads these back as MISSING and PRESENT.
		switch (artwork) {
			case MISSING -> parts.add("artwork:\"\"");
			case PRESENT -> parts.add("-artwork:\"\"");
			case UNSET -> { }
		}
		// The exclusion side uses the inverse tokens, since excluding missing artwork requires
		// present artwork and excluding present artwork requires missing artwork.
		switch (exclusions.artwork()) {
			case MISSING -> parts.add("-artwork:\"\"");
			case PRESENT -> parts.add("artwork:\"\"");
			case UNSET -> { }
		}
		return String.join(" ", parts);
	}

	/**
	 * Unlike Exclusions.isEmpty, this also checks the remainder and the extra filters; a
	 * whitespace-only remainder cannot occur because the constructor strips it.
	 */
	public boolean isEmpty() {
		return remainder.isBlank()
				&& genres.isEmpty()
				&& keys.isEmpty()
				&& bpmBuckets.isEmpty()
				&& ratings.isEmpty()
				&& yearDecades.isEmpty()
				&& years.isEmpty()
				&& !missingGenre
				&& !missingBpm
				&& !missingYear
				&& artwork == ArtworkFilter.UNSET
				&& extraFilters.isEmpty()
				&& exclusions.isEmpty();
	}

	/** Non-field terms in {@link #remainder()} joined as Lucene free-text. */
	public String freeText() {
		// Recomputed from the remainder on every call, with nothing cached. Only bare terms
		// without a colon or a leading "-" count, so "house -dub artist:x" gives "house".
		return splitRemainder().freeText();
	}

	public boolean hasFreeText() {
		return !freeText().isBlank();
	}

	/** Unions panel filters with {@code field:value} tokens left in {@link #remainder()}. */
	public Map<String, List<String>> luceneFilters() {
		// Values are unioned, not overridden: a field set in the panel, in extra filters and in
		// the remainder gets all three lists concatenated without duplicates, panel values first.
		// Map.copyOf then returns an immutable map whose key order is unspecified.
		Map<String, List<String>> filters = new LinkedHashMap<>(panelLuceneFilters());
		mergeExtraFilters(filters, false);
		splitRemainder().filters().forEach((field, values) ->
				filters.merge(field, values, QueryFacets::concatDistinct));
		return Map.copyOf(filters);
	}

	/** Unions panel exclusions with {@code -field:value} tokens left in {@link #remainder()}. */
	public Map<String, List<String>> luceneMustNots() {
		// Same merge as luceneFilters, fed from the exclusion side: panel exclusions, excluded
		// extra filters and negated field tokens from the remainder.
		Map<String, List<String>> mustNots = new LinkedHashMap<>(panelLuceneMustNots());
		mergeExtraFilters(mustNots, true);
		splitRemainder().mustNots().forEach((field, values) ->
				mustNots.merge(field, values, QueryFacets::concatDistinct));
		return Map.copyOf(mustNots);
	}

	/** Free-text terms that should be excluded with {@code MUST_NOT}. */
	public List<String> freeTextMustNots() {
		// These are terms written as -word in the remainder, stored without the sign.
		return List.copyOf(splitRemainder().freeTextMustNots());
	}

	/**
	 * Builds a Lucene {@link Query} from facets plus remainder free-text.
	 */
	public Query toLuceneQuery() {
		// freeText, luceneFilters, luceneMustNots and freeTextMustNots each split the remainder
		// independently from the same state, so their views of it always agree.
		return DiggoLuceneQueryBuilder.buildStructured(
				freeText(),
				luceneFilters(),
				luceneMustNots(),
				freeTextMustNots());
	}

	/** Serializes facet state as URL query parameters (without leading {@code ?}). */
	public String toUrlQueryString() {
		// Produces what overlayParams reads back. Each field becomes one parameter whose values
		// are URL-encoded one by one and joined by commas, exclusions go under the minus- name,
		// and the remainder travels whole as q.
		List<String> parts = new ArrayList<>();
		if (!remainder.isBlank()) {
			parts.add("q=" + enc(remainder));
		}
		// Missing genre is written as an empty entry. Genres [Rock] plus the flag give genre=Rock,
		// with a trailing comma, which expandCsv splits into "Rock" and "" and overlayParams reads
		// back as the flag.
		addListParam(parts, "genre", withMissing(genres, missingGenre, ""));
		addListParam(parts, minusParam("genre"), withMissing(exclusions.genres(), exclusions.missingGenre(), ""));
		addListParam(parts, "key", keys);
		addListParam(parts, minusParam("key"), exclusions.keys());
		// BPM and year use "0" for the missing flag, which is what applyBpmParam and
		// applyYearParam treat as missing.
		addListParam(parts, "bpm", withMissing(bpmBuckets, missingBpm, "0"));
		addListParam(parts, minusParam("bpm"), withMissing(exclusions.bpmBuckets(), exclusions.missingBpm(), "0"));
		addListParam(parts, "rating", ratings.stream().map(String::valueOf).toList());
		addListParam(parts, minusParam("rating"), exclusions.ratings().stream().map(String::valueOf).toList());
		// Decades get an "s" suffix (1990 becomes 1990s) so applyYearParam can tell them apart
		// from single years; decades come before years in the list.
		List<String> yearInc = new ArrayList<>();
		for (int decade : yearDecades) {
			yearInc.add(decade + "s");
		}
		for (int year : years) {
			yearInc.add(String.valueOf(year));
		}
		List<String> yearExc = new ArrayList<>();
		for (int decade : exclusions.yearDecades()) {
			yearExc.add(decade + "s");
		}
		for (int year : exclusions.years()) {
			yearExc.add(String.valueOf(year));
		}
		addListParam(parts, "year", withMissing(yearInc, missingYear, "0"));
		addListParam(parts, minusParam("year"), withMissing(yearExc, exclusions.missingYear(), "0"));
		List<String> artInc = new ArrayList<>();
		List<String> artExc = new ArrayList<>();
		switch (artwork) {
			case MISSING -> artInc.add("missing");
			case PRESENT -> artInc.add("present");
			case UNSET -> { }
		}
		switch (exclusions.artwork()) {
			case MISSING -> artExc.add("missing");
			case PRESENT -> artExc.add("present");
			case UNSET -> { }
		}
		addListParam(parts, "artwork", artInc);
		addListParam(parts, minusParam("artwork"), artExc);
		// Extra filters are grouped per field; a field with no entries adds no parameter because
		// addListParam skips empty lists.
		for (String field : EXTRA_FIELDS) {
			List<String> extraInc = new ArrayList<>();
			List<String> extraExc = new ArrayList<>();
			for (ExtraFilter extra : extraFilters) {
				if (!field.equals(extra.field())) {
					continue;
				}
				if (extra.excluded()) {
					extraExc.add(extra.value());
				} else {
					extraInc.add(extra.value());
				}
			}
			addListParam(parts, field, extraInc);
			addListParam(parts, minusParam(field), extraExc);
		}
		return String.join("&", parts);
	}

	/**
	 * Returns a copy with the listed panel dimensions removed. Remainder free-text and
	 * unlisted dimensions are preserved.
	 */
	public QueryFacets withoutDimensions(Set<String> dimensions) {
		// Null or empty input returns this same instance rather than a copy.
		if (dimensions == null || dimensions.isEmpty()) {
			return this;
		}
		// "year" clears decades, single years and the missing-year flag together. Exclusions,
		// extra filters and the remainder are never cleared here.
		return new QueryFacets(
				dimensions.contains("genre") ? List.of() : genres,
				dimensions.contains("key") ? List.of() : keys,
				dimensions.contains("bpm") ? List.of() : bpmBuckets,
				dimensions.contains("rating") ? List.of() : ratings,
				dimensions.contains("year") ? List.of() : yearDecades,
				dimensions.contains("year") ? List.of() : years,
				dimensions.contains("genre") ? false : missingGenre,
				dimensions.contains("bpm") ? false : missingBpm,
				dimensions.contains("year") ? false : missingYear,
				dimensions.contains("artwork") ? ArtworkFilter.UNSET : artwork,
				remainder,
				extraFilters,
				exclusions);
	}

	public QueryFacets withGenreToggled(String genre) {
		// The genre is added when absent and removed when present, then the state is rebuilt with
		// only the genre list replaced.
		return withToggled(genres, genre, g -> new QueryFacets(
				g, keys, bpmBuckets, ratings, yearDecades, years,
				missingGenre, missingBpm, missingYear, artwork, remainder, extraFilters,
				exclusions));
	}

	public QueryFacets withKeyToggled(String key) {
		return withToggled(keys, key, k -> new QueryFacets(
				genres, k, bpmBuckets, ratings, yearDecades, years,
				missingGenre, missingBpm, missingYear, artwork, remainder, extraFilters,
				exclusions));
	}

	public QueryFacets withBpmBucketToggled(String bucketId) {
		return withToggled(bpmBuckets, bucketId, b -> new QueryFacets(
				genres, keys, b, ratings, yearDecades, years,
				missingGenre, missingBpm, missingYear, artwork, remainder, extraFilters,
				exclusions));
	}

	public QueryFacets withRatingToggled(int rating) {
		// The rating is clamped before toggling, so toggling an out-of-range value toggles its
		// clamped star, and a second toggle of the same value removes it again.
		int clamped = PanelFacetBuckets.clampRating(rating);
		LinkedHashSet<Integer> next = new LinkedHashSet<>(ratings);
		if (!next.add(clamped)) {
			next.remove(clamped);
		}
		return new QueryFacets(
				genres, keys, bpmBuckets, List.copyOf(next), yearDecades, years,
				missingGenre, missingBpm, missingYear, artwork, remainder, extraFilters,
				exclusions);
	}

	public QueryFacets withYearDecadeToggled(int decadeStart) {
		return withToggledInt(yearDecades, decadeStart, d -> new QueryFacets(
				genres, keys, bpmBuckets, ratings, d, years,
				missingGenre, missingBpm, missingYear, artwork, remainder, extraFilters,
				exclusions));
	}

	public QueryFacets withYearToggled(int year) {
		return withToggledInt(years, year, y -> new QueryFacets(
				genres, keys, bpmBuckets, ratings, yearDecades, y,
				missingGenre, missingBpm, missingYear, artwork, remainder, extraFilters,
				exclusions));
	}

	public QueryFacets withMissingGenreToggled() {
		// Flips only the inclusion flag; Exclusions.missingGenre is left as it is.
		return new QueryFacets(
				genres, keys, bpmBuckets, ratings, yearDecades, years,
				!missingGenre, missingBpm, missingYear, artwork, remainder, extraFilters,
				exclusions);
	}

	public QueryFacets withMissingBpmToggled() {
		return new QueryFacets(
				genres, keys, bpmBuckets, ratings, yearDecades, years,
				missingGenre, !missingBpm, missingYear, artwork, remainder, extraFilters,
				exclusions);
	}

	public QueryFacets withMissingYearToggled() {
		return new QueryFacets(
				genres, keys, bpmBuckets, ratings, yearDecades, years,
				missingGenre, missingBpm, !missingYear, artwork, remainder, extraFilters,
				exclusions);
	}

	public QueryFacets withArtwork(ArtworkFilter filter) {
		// A null filter resets artwork to UNSET.
		return new QueryFacets(
				genres, keys, bpmBuckets, ratings, yearDecades, years,
				missingGenre, missingBpm, missingYear, filter == null ? ArtworkFilter.UNSET : filter,
				remainder, extraFilters, exclusions);
	}

	/** Clears all panel-owned structured fields while keeping remainder free-text. */
	public QueryFacets clearPanelFields() {
		// Exclusions and extra filters are kept along with the remainder; only the inclusion side
		// of the panel fields is reset.
		return new QueryFacets(
				List.of(), List.of(), List.of(), List.of(), List.of(), List.of(),
				false, false, false, ArtworkFilter.UNSET, remainder, extraFilters, exclusions);
	}

	/**
	 * A LinkedHashSet keeps order and drops duplicates. Toggling Rock in [Rock, Jazz] gives
	 * [Jazz], and toggling Funk gives [Rock, Jazz, Funk]. add returns false when the value is
	 * already there, which is the cue to remove it.
	 */
	private static QueryFacets withToggled(List<String> current, String value, Function<List<String>, QueryFacets> factory) {
		LinkedHashSet<String> next = new LinkedHashSet<>(current);
		if (!next.add(value)) {
			next.remove(value);
		}
		return factory.apply(List.copyOf(next));
	}

	/**
	 * Same toggle as withToggled for Integer lists, used for decades and years; the int is boxed
	 * for the set.
	 */
	private static QueryFacets withToggledInt(List<Integer> current, int value, Function<List<Integer>, QueryFacets> factory) {
		LinkedHashSet<Integer> next = new LinkedHashSet<>(current);
		if (!next.add(value)) {
			next.remove(value);
		}
		return factory.apply(List.copyOf(next));
	}

	private static String quoteIfNeeded(String value) {
		// An empty value is written as "" so the token still has a value part, as in genre:"" for
		// missing genre.
		if (value.isEmpty()) {
			return "\"\"";
		}
		// Only a space or a colon triggers quoting: Rock stays bare, while Deep House becomes
		// "Deep House".
		if (value.indexOf(' ') < 0 && value.indexOf(':') < 0) {
			return value;
		}
		return "\"" + value + "\"";
	}

	private static double[] parseNumericRange(String value) {
		// Accepts [a TO b], with TO in any case and optional spaces around it, and also a plain
		// number n, which comes back as the one-point range [n, n]. Anything else, including an
		// open bound such as [* TO 130], gives null.
		if (value.startsWith("[") && value.endsWith("]")) {
			String inner = value.substring(1, value.length() - 1);
			// The limit of 2 leaves any later TO inside the second part, where parseDouble then
			// fails and null is returned.
			String[] parts = inner.split("(?i)\\s*TO\\s*", 2);
			if (parts.length == 2) {
				try {
					return new double[]{
							Double.parseDouble(parts[0].trim()),
							Double.parseDouble(parts[1].trim())};
				} catch (NumberFormatException ignored) {
					return null;
				}
			}
			return null;
		}
		try {
			double n = Double.parseDouble(value);
			return new double[]{n, n};
		} catch (NumberFormatException ignored) {
			return null;
		}
	}

	private static String stripQuotes(String s) {
		// Removes exactly one outer pair, and only when both ends are quotes; a lone " is returned
		// unchanged.
		if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
			return s.substring(1, s.length() - 1);
		}
		return s;
	}

	/** Splits a query on spaces while keeping {@code [a TO b]} ranges and quotes intact. */
	static List<String> tokenize(String query) {
		// Scans character by character, and a space ends a token only outside brackets and quotes,
		// so genre:"Deep House" year:[1990 TO 1999] -dub gives three tokens. Brackets are not
		// counted for nesting, an unclosed quote or bracket keeps the rest of the query in one
		// token, and only the space character splits, not tabs.
		List<String> tokens = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		boolean inBracket = false;
		boolean inQuote = false;
		for (char c : query.toCharArray()) {
			// A bracket inside quotes is ordinary text, so "a[b" does not open a range.
			if (c == '[' && !inQuote) {
				inBracket = true;
				current.append(c);
			} else if (c == ']' && !inQuote) {
				inBracket = false;
				current.append(c);
			} else if (c == '"') {
				inQuote = !inQuote;
				current.append(c);
			} else if (c == ' ' && !inBracket && !inQuote) {
				// Runs of spaces produce no empty tokens.
				if (!current.isEmpty()) {
					tokens.add(current.toString());
					current.setLength(0);
				}
			} else {
				current.append(c);
			}
		}
		if (!current.isEmpty()) {
			tokens.add(current.toString());
		}
		return tokens;
	}

	/**
	 * True if any key names a managed or extra field, with or without the minus- prefix.
	 */
	private static boolean hasStructuredParams(Map<String, List<String>> params) {
		for (String key : params.keySet()) {
			if (MANAGED_FIELDS.contains(key) || EXTRA_FIELDS.contains(key)) {
				return true;
			}
			if (key.startsWith(MINUS_PREFIX)) {
				String field = key.substring(MINUS_PREFIX.length());
				if (MANAGED_FIELDS.contains(field) || EXTRA_FIELDS.contains(field)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A field counts as touched when either its include or its minus- parameter is present;
	 * overlayParams then replaces both sides of that field.
	 */
	private static boolean touches(Map<String, List<String>> params, String field) {
		return params.containsKey(field) || params.containsKey(minusParam(field));
	}

	private static QueryFacets overlayParams(QueryFacets parsed, Map<String, List<String>> params) {
		List<String> genres = parsed.genres();
		List<String> keys = parsed.keys();
		List<String> bpmBuckets = parsed.bpmBuckets();
		List<Integer> ratings = parsed.ratings();
		List<Integer> yearDecades = parsed.yearDecades();
		List<Integer> years = parsed.years();
		boolean missingGenre = parsed.missingGenre();
		boolean missingBpm = parsed.missingBpm();
		boolean missingYear = parsed.missingYear();
		ArtworkFilter artwork = parsed.artwork();
		// Exclusion lists are copied into mutable lists because the branches below may replace
		// them; untouched fields keep their parsed values.
		List<String> excludedGenres = new ArrayList<>(parsed.exclusions().genres());
		List<String> excludedKeys = new ArrayList<>(parsed.exclusions().keys());
		List<String> excludedBpm = new ArrayList<>(parsed.exclusions().bpmBuckets());
		List<Integer> excludedRatings = new ArrayList<>(parsed.exclusions().ratings());
		List<Integer> excludedYearDecades = new ArrayList<>(parsed.exclusions().yearDecades());
		List<Integer> excludedYears = new ArrayList<>(parsed.exclusions().years());
		boolean excludedMissingGenre = parsed.exclusions().missingGenre();
		boolean excludedMissingBpm = parsed.exclusions().missingBpm();
		boolean excludedMissingYear = parsed.exclusions().missingYear();
		ArtworkFilter excludedArtwork = parsed.exclusions().artwork();

		// Both sides are cleared first, so genre=Rock in the URL drops a -genre:Jazz that q
		// carried: once the URL mentions a field, it owns the whole field.
		if (touches(params, "genre")) {
			genres = new ArrayList<>();
			excludedGenres = new ArrayList<>();
			missingGenre = false;
			excludedMissingGenre = false;
			if (params.containsKey("genre")) {
				// A blank entry is the missing-genre marker written by toUrlQueryString; other
				// entries are taken verbatim, without removing duplicates.
				for (String raw : expandCsv(params.get("genre"))) {
					if (raw.isBlank()) {
						missingGenre = true;
					} else {
						genres.add(raw);
					}
				}
			}
			if (params.containsKey(minusParam("genre"))) {
				for (String raw : expandCsv(params.get(minusParam("genre")))) {
					if (raw.isBlank()) {
						excludedMissingGenre = true;
					} else {
						excludedGenres.add(raw);
					}
				}
			}
		}
		if (touches(params, "key")) {
			keys = new ArrayList<>();
			excludedKeys = new ArrayList<>();
			if (params.containsKey("key")) {
				// Blank keys are skipped because there is no missing-key flag.
				for (String raw : expandCsv(params.get("key"))) {
					if (!raw.isBlank()) {
						keys.add(raw);
					}
				}
			}
			if (params.containsKey(minusParam("key"))) {
				for (String raw : expandCsv(params.get(minusParam("key")))) {
					if (!raw.isBlank()) {
						excludedKeys.add(raw);
					}
				}
			}
		}
		if (touches(params, "bpm")) {
			bpmBuckets = new ArrayList<>();
			excludedBpm = new ArrayList<>();
			missingBpm = false;
			excludedMissingBpm = false;
			if (params.containsKey("bpm")) {
				for (String raw : expandCsv(params.get("bpm"))) {
					// applyBpmParam adds any recognised bucket itself and returns true only for
					// the missing marker, so the flag is set if any entry is the marker.
					if (applyBpmParam(raw, bpmBuckets)) {
						missingBpm = true;
					}
				}
			}
			if (params.containsKey(minusParam("bpm"))) {
				for (String raw : expandCsv(params.get(minusParam("bpm")))) {
					if (applyBpmParam(raw, excludedBpm)) {
						excludedMissingBpm = true;
					}
				}
			}
		}
		if (touches(params, "rating")) {
			ratings = new ArrayList<>();
			excludedRatings = new ArrayList<>();
			if (params.containsKey("rating")) {
				overlayRatings(expandCsv(params.get("rating")), ratings);
			}
			if (params.containsKey(minusParam("rating"))) {
				overlayRatings(expandCsv(params.get(minusParam("rating"))), excludedRatings);
			}
		}
		if (touches(params, "year")) {
			yearDecades = new ArrayList<>();
			years = new ArrayList<>();
			excludedYearDecades = new ArrayList<>();
			excludedYears = new ArrayList<>();
			missingYear = false;
			excludedMissingYear = false;
			if (params.containsKey("year")) {
				for (String raw : expandCsv(params.get("year"))) {
					// applyYearParam is called before the OR, so every entry is applied even after
					// the flag is already true.
					missingYear = applyYearParam(raw, yearDecades, years) || missingYear;
				}
			}
			if (params.containsKey(minusParam("year"))) {
				for (String raw : expandCsv(params.get(minusParam("year")))) {
					excludedMissingYear = applyYearParam(raw, excludedYearDecades, excludedYears)
							|| excludedMissingYear;
				}
			}
		}
		if (touches(params, "artwork")) {
			artwork = ArtworkFilter.UNSET;
			excludedArtwork = ArtworkFilter.UNSET;
			if (params.containsKey("artwork")) {
				// Only the last entry counts: artwork=missing,present ends as PRESENT, and an
				// unrecognised last value resets it to UNSET.
				for (String raw : expandCsv(params.get("artwork"))) {
					artwork = parseArtworkParam(raw);
				}
			}
			if (params.containsKey(minusParam("artwork"))) {
				for (String raw : expandCsv(params.get(minusParam("artwork")))) {
					excludedArtwork = parseArtworkParam(raw);
				}
			}
		}

		List<ExtraFilter> extras = new ArrayList<>();
		// Extra filters from the parsed state survive only for fields that the params do not
		// touch.
		for (ExtraFilter extra : parsed.extraFilters()) {
			if (!touches(params, extra.field())) {
				extras.add(extra);
			}
		}
		// For touched extra fields, values are taken as given, blank ones included, with includes
		// added before excludes.
		for (String field : EXTRA_FIELDS) {
			if (!touches(params, field)) {
				continue;
			}
			if (params.containsKey(field)) {
				for (String raw : expandCsv(params.get(field))) {
					extras.add(new ExtraFilter(field, raw, false));
				}
			}
			if (params.containsKey(minusParam(field))) {
				for (String raw : expandCsv(params.get(minusParam(field)))) {
					extras.add(new ExtraFilter(field, raw, true));
				}
			}
		}

		// The remainder from q is kept as is, so managed tokens that parse could not read stay
		// there even when a param replaced the field.
		return new QueryFacets(
				genres, keys, bpmBuckets, ratings, yearDecades, years,
				missingGenre, missingBpm, missingYear, artwork, parsed.remainder(), extras,
				new Exclusions(
						excludedGenres, excludedKeys, excludedBpm, excludedRatings,
						excludedYearDecades, excludedYears,
						excludedMissingGenre, excludedMissingBpm, excludedMissingYear,
						excludedArtwork));
	}

	/**
	 * Entries are rounded before clamping, so "4.6" is read as 5 before clampRating. Duplicates
	 * after clamping are skipped, and non-numbers are ignored.
	 */
	private static void overlayRatings(List<String> rawValues, List<Integer> target) {
		for (String raw : rawValues) {
			if (raw.isBlank()) {
				continue;
			}
			try {
				int stars = PanelFacetBuckets.clampRating(
						(int) Math.round(Double.parseDouble(raw)));
				if (!target.contains(stars)) {
					target.add(stars);
				}
			} catch (NumberFormatException ignored) {
				// skip invalid rating
			}
		}
	}

	/**
	 * Applies one BPM URL value (inclusion or exclusion). Returns true when the value means
	 * "no valid BPM" ({@code bpm:0}), which is tracked separately from buckets.
	 */
	private static boolean applyBpmParam(String raw, List<String> bpmBuckets) {
		// One pair of brackets is stripped when there is no " TO " inside, so [fast] is looked up
		// as fast, while a full [120 TO 130] is left whole.
		String value = unwrapSimpleBrackets(raw);
		if (value.isBlank() || "0".equals(value)) {
			return true;
		}
		// A bucket id is tried first, so an id wins over any numeric reading of the same value.
		Optional<PanelFacetBuckets.BpmBucket> bucket = PanelFacetBuckets.bpmBucketById(value);
		if (bucket.isPresent()) {
			if (!bpmBuckets.contains(bucket.get().id())) {
				bpmBuckets.add(bucket.get().id());
			}
			return false;
		}
		// Full ranges use the raw string so parseNumericRange sees the brackets. If that fails, a
		// dash form is tried, so 120-130 becomes [120 TO 130]. Bounds are widened as in parse, and
		// a value that matches no bucket is dropped without setting anything.
		double[] range = parseNumericRange(raw.startsWith("[") ? raw : value);
		if (range == null && value.contains("-")) {
			String[] parts = value.split("-", 2);
			if (parts.length == 2) {
				range = parseNumericRange("[" + parts[0].trim() + " TO " + parts[1].trim() + "]");
			}
		}
		if (range == null) {
			return false;
		}
		int min = (int) Math.floor(range[0]);
		int max = (int) Math.ceil(range[1]);
		PanelFacetBuckets.bpmBucketForRange(min, max).ifPresent(found -> {
			if (!bpmBuckets.contains(found.id())) {
				bpmBuckets.add(found.id());
			}
		});
		return false;
	}

	/**
	 * Applies one year URL value (inclusion or exclusion). Returns true when the value means
	 * "no valid year" ({@code year:0}), which is tracked separately from decades/years.
	 */
	private static boolean applyYearParam(String raw, List<Integer> yearDecades, List<Integer> years) {
		// Brackets are unwrapped as in applyBpmParam, and blank or "0" means missing year.
		String value = unwrapSimpleBrackets(raw);
		if (value.isBlank() || "0".equals(value)) {
			return true;
		}
		// A value such as 1990s goes through parseDecadeLabel; a label that cannot be read is
		// dropped.
		if (value.endsWith("s")) {
			PanelFacetBuckets.parseDecadeLabel(value).ifPresent(decade -> {
				if (!yearDecades.contains(decade)) {
					yearDecades.add(decade);
				}
			});
			return false;
		}
		// Dash ranges without TO are handled here: 1990-1999 becomes the decade 1990, and
		// 1985-1987 becomes three years. A side that is not a whole number makes the value drop
		// out.
		if (value.contains("-") && !value.contains("TO")) {
			String[] parts = value.split("-", 2);
			try {
				int min = Integer.parseInt(parts[0].trim());
				int max = Integer.parseInt(parts[1].trim());
				if (min % 10 == 0 && max == min + 9) {
					if (!yearDecades.contains(min)) {
						yearDecades.add(min);
					}
					return false;
				}
				// A URL value has no remainder to fall back on, so the range is cut to the plausible
				// years: 1990-2147483647 then stops at the current year instead of running on.
				for (int year = Math.max(min, TrackYear.MIN_YEAR); year <= Math.min(max, TrackYear.maxYear()); year++) {
					if (!years.contains(year)) {
						years.add(year);
					}
				}
				return false;
			} catch (NumberFormatException ignored) {
				return false;
			}
		}
		// Covers bracketed ranges and plain numbers. [1990 TO 1999] is a decade, [1994 TO 1994] or
		// 1994 is the single year 1994, a one-point value at or below zero means missing, and any
		// other range is expanded within the plausible-year bounds.
		double[] range = parseNumericRange(raw.startsWith("[") ? raw : value);
		if (range != null) {
			// Clamped rather than cast, so a bound past the int range cannot wrap around to another year.
			int min = Math.clamp(Math.round(range[0]), Integer.MIN_VALUE, Integer.MAX_VALUE);
			int max = Math.clamp(Math.round(range[1]), Integer.MIN_VALUE, Integer.MAX_VALUE);
			if (min % 10 == 0 && max == min + 9) {
				if (!yearDecades.contains(min)) {
					yearDecades.add(min);
				}
			} else if (min == max) {
				if (min <= 0) {
					return true;
				}
				if (!years.contains(min)) {
					years.add(min);
				}
			} else {
				for (int year = Math.max(min, TrackYear.MIN_YEAR); year <= Math.min(max, TrackYear.maxYear()); year++) {
					if (!years.contains(year)) {
						years.add(year);
					}
				}
			}
			return false;
		}
		try {
			// Reached only when parseNumericRange found no number; a value that cannot be parsed
			// is ignored and reported as not missing.
			int year = Integer.parseInt(value);
			if (year <= 0) {
				return true;
			}
			if (!years.contains(year)) {
				years.add(year);
			}
		} catch (NumberFormatException ignored) {
		}
		return false;
	}

	private static ArtworkFilter parseArtworkParam(String raw) {
		// Matched case-insensitively after removing quotes, with "1" and "true" also meaning
		// present. Any other value yields UNSET, which the caller stores, so that side is cleared.
		String value = stripQuotes(raw).toLowerCase(Locale.ROOT);
		if (value.isBlank() || "0".equals(value) || "missing".equals(value)) {
			return ArtworkFilter.MISSING;
		}
		if ("present".equals(value) || "1".equals(value) || "true".equals(value)) {
			return ArtworkFilter.PRESENT;
		}
		return ArtworkFilter.UNSET;
	}

	/**
	 * Encodes inclusions as value strings for the query builder: missing genre as "", BPM buckets
	 * as inclusive [min TO max] ranges, missing BPM and missing year as "0", decades as [d TO
	 * d+9], and artwork as "" or "present". Fields with nothing selected are left out of the map.
	 */
	private Map<String, List<String>> panelLuceneFilters() {
		Map<String, List<String>> filters = new LinkedHashMap<>();
		List<String> genreValues = new ArrayList<>(genres);
		if (missingGenre) {
			genreValues.add("");
		}
		if (!genreValues.isEmpty()) {
			filters.put("genre", List.copyOf(genreValues));
		}
		if (!keys.isEmpty()) {
			filters.put("key", keys);
		}
		List<String> bpmValues = new ArrayList<>();
		// Unknown bucket ids are skipped, so a state holding only such ids adds no bpm entry.
		for (String id : bpmBuckets) {
			PanelFacetBuckets.bpmBucketById(id).ifPresent(bucket ->
					bpmValues.add("[" + bucket.minInclusive() + " TO " + bucket.maxInclusive() + "]"));
		}
		if (missingBpm) {
			bpmValues.add("0");
		}
		if (!bpmValues.isEmpty()) {
			filters.put("bpm", List.copyOf(bpmValues));
		}
		if (!ratings.isEmpty()) {
			filters.put("rating", ratings.stream().map(String::valueOf).toList());
		}
		List<String> yearValues = new ArrayList<>();
		for (int decade : yearDecades) {
			yearValues.add("[" + decade + " TO " + (decade + 9) + "]");
		}
		for (int year : years) {
			yearValues.add(String.valueOf(year));
		}
		if (missingYear) {
			yearValues.add("0");
		}
		if (!yearValues.isEmpty()) {
			filters.put("year", List.copyOf(yearValues));
		}
		switch (artwork) {
			case MISSING -> filters.put("artwork", List.of(""));
			case PRESENT -> filters.put("artwork", List.of("present"));
			case UNSET -> { }
		}
		return filters;
	}

	/**
	 * Mirror of panelLuceneFilters built from exclusions, with identical encodings, so the same
	 * values serve as must-nots.
	 */
	private Map<String, List<String>> panelLuceneMustNots() {
		Map<String, List<String>> filters = new LinkedHashMap<>();
		List<String> genreValues = new ArrayList<>(exclusions.genres());
		if (exclusions.missingGenre()) {
			genreValues.add("");
		}
		if (!genreValues.isEmpty()) {
			filters.put("genre", List.copyOf(genreValues));
		}
		if (!exclusions.keys().isEmpty()) {
			filters.put("key", exclusions.keys());
		}
		List<String> bpmValues = new ArrayList<>();
		for (String id : exclusions.bpmBuckets()) {
			PanelFacetBuckets.bpmBucketById(id).ifPresent(bucket ->
					bpmValues.add("[" + bucket.minInclusive() + " TO " + bucket.maxInclusive() + "]"));
		}
		if (exclusions.missingBpm()) {
			bpmValues.add("0");
		}
		if (!bpmValues.isEmpty()) {
			filters.put("bpm", List.copyOf(bpmValues));
		}
		if (!exclusions.ratings().isEmpty()) {
			filters.put("rating", exclusions.ratings().stream().map(String::valueOf).toList());
		}
		List<String> yearValues = new ArrayList<>();
		for (int decade : exclusions.yearDecades()) {
			yearValues.add("[" + decade + " TO " + (decade + 9) + "]");
		}
		for (int year : exclusions.years()) {
			yearValues.add(String.valueOf(year));
		}
		if (exclusions.missingYear()) {
			yearValues.add("0");
		}
		if (!yearValues.isEmpty()) {
			filters.put("year", List.copyOf(yearValues));
		}
		switch (exclusions.artwork()) {
			case MISSING -> filters.put("artwork", List.of(""));
			case PRESENT -> filters.put("artwork", List.of("present"));
			case UNSET -> { }
		}
		return filters;
	}

	/**
	 * Collects either the included or the excluded extras, as the flag says, skipping synced. It
	 * groups their values by field in first-seen order and unions each group into target without
	 * duplicates.
	 */
	private void mergeExtraFilters(Map<String, List<String>> target, boolean excluded) {
		Map<String, List<String>> grouped = new LinkedHashMap<>();
		for (ExtraFilter extra : extraFilters) {
			if ("synced".equals(extra.field()) || extra.excluded() != excluded) {
				continue;
			}
			grouped.computeIfAbsent(extra.field(), field -> new ArrayList<>()).add(extra.value());
		}
		grouped.forEach((field, values) ->
				target.merge(field, List.copyOf(values), QueryFacets::concatDistinct));
	}

	/**
	 * Empty lists add nothing, so a field without values leaves no name= parameter.
	 */
	private static void addListParam(List<String> parts, String name, List<String> values) {
		if (values == null || values.isEmpty()) {
			return;
		}
		parts.add(name + "=" + joinEnc(values));
	}

	/** Appends a synthetic missing-value token ({@code ""}, {@code 0}) when the flag is set. */
	private static List<String> withMissing(List<String> values, boolean missing, String missingToken) {
		// Returns a new list, so the record's immutable lists are never modified.
		List<String> out = new ArrayList<>(values);
		if (missing) {
			out.add(missingToken);
		}
		return out;
	}

	/**
	 * Bare terms go to free text, or to free-text must-nots when they start with "-". Field:value
	 * tokens go to filters or must-nots, keyed by the lower-cased field with one pair of quotes
	 * removed. So house -dub artist:"Daft Punk" -title:live gives free text house, must-not term
	 * dub, filter artist [Daft Punk] and must-not title [live]. A lone - or + is skipped.
	 */
	private RemainderSplit splitRemainder() {
		List<String> free = new ArrayList<>();
		List<String> freeMustNots = new ArrayList<>();
		Map<String, List<String>> filters = new LinkedHashMap<>();
		Map<String, List<String>> mustNots = new LinkedHashMap<>();
		for (String token : tokenize(remainder)) {
			boolean negated = token.startsWith("-");
			String term = negated || token.startsWith("+") ? token.substring(1) : token;
			int colon = term.indexOf(':');
			if (colon < 0) {
				if (term.isEmpty()) {
					continue;
				}
				if (negated) {
					freeMustNots.add(term);
				} else {
					free.add(term);
				}
				continue;
			}
			String field = term.substring(0, colon).toLowerCase(Locale.ROOT);
			String value = stripQuotes(term.substring(colon + 1));
			Map<String, List<String>> target = negated ? mustNots : filters;
			target.computeIfAbsent(field, f -> new ArrayList<>()).add(value);
		}
		// Value lists are frozen, but the outer maps stay LinkedHashMaps, keeping field order for
		// the merges in luceneFilters and luceneMustNots.
		Map<String, List<String>> frozenFilters = new LinkedHashMap<>();
		filters.forEach((f, v) -> frozenFilters.put(f, List.copyOf(v)));
		Map<String, List<String>> frozenNots = new LinkedHashMap<>();
		mustNots.forEach((f, v) -> frozenNots.put(f, List.copyOf(v)));
		return new RemainderSplit(
				String.join(" ", free),
				List.copyOf(freeMustNots),
				frozenFilters,
				frozenNots);
	}

	/**
	 * Result of one splitRemainder pass, read only within this class.
	 */
	private record RemainderSplit(
			String freeText,
			List<String> freeTextMustNots,
			Map<String, List<String>> filters,
			Map<String, List<String>> mustNots) {
	}

	/**
	 * Each entry is split on commas with limit -1, so empty pieces survive: "Rock," gives Rock and
	 * an empty string, which is how missing markers arrive. Each piece is trimmed, and null
	 * entries are skipped.
	 */
	private static List<String> expandCsv(Collection<String> values) {
		List<String> out = new ArrayList<>();
		for (String value : values) {
			if (value == null) {
				continue;
			}
			for (String part : value.split(",", -1)) {
				out.add(part.trim());
			}
		}
		return out;
	}

	/**
	 * Null becomes "". Otherwise the value is stripped, and its brackets are removed only when it
	 * has no " TO " inside, in any case.
	 */
	private static String unwrapSimpleBrackets(String raw) {
		if (raw == null) {
			return "";
		}
		String value = raw.strip();
		if (value.startsWith("[") && value.endsWith("]") && !value.toUpperCase(Locale.ROOT).contains(" TO ")) {
			return value.substring(1, value.length() - 1).strip();
		}
		return value;
	}

	/**
	 * URLEncoder uses form encoding, so spaces become + and a comma inside a value becomes %2C,
	 * distinct from the bare commas that joinEnc places between values.
	 */
	private static String enc(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static String joinEnc(List<String> values) {
		return values.stream().map(QueryFacets::enc).collect(Collectors.joining(","));
	}

	/**
	 * The union keeps a's order, then appends b's new values: [Rock, Jazz] with [Jazz, Funk] gives
	 * [Rock, Jazz, Funk].
	 */
	private static List<String> concatDistinct(List<String> a, List<String> b) {
		LinkedHashSet<String> out = new LinkedHashSet<>(a);
		out.addAll(b);
		return List.copyOf(out);
	}
}
