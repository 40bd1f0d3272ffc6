package fr.zalritia.diggo.core.deezer;

import fr.zalritia.diggo.lib.alternatives.AlternativeSearchQueries;
import fr.zalritia.diggo.lib.model.Track;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Alternative search on Deezer, around a local track, through the public search endpoint.
 *
 * <p>
 * The {@link #find(Track, FindMode)} method calls Deezer (network) and is therefore blocking.
 *
 * <p>
 * Every query variant is issued in sequence; the results are merged by Deezer id (first occurrence
 * wins), sorted for the requested mode and capped. A transport error, a non-200 or an unparseable
 * response yields no candidates for that query, no exception escapes.
 */
public class DeezerVersionFinder {

	private static final Logger log = LoggerFactory.getLogger(DeezerVersionFinder.class);

	private static final ObjectMapper MAPPER = JsonMapper.builder().build();

	/** Maximum number of candidates returned. */
	private static final int MAX_RESULTS = 15;

	private static final int SEARCH_LIMIT = 10;

	private final HttpClient httpClient;
	private final String baseUrl;

	public DeezerVersionFinder(HttpClient httpClient, String baseUrl) {
		this.httpClient = httpClient;
		this.baseUrl = baseUrl;
	}

	/**
	 * Searches for candidates on Deezer and sorts them for the requested mode. Blocking call: to be
	 * run off the FX thread.
	 */
	public List<DeezerCandidate> find(Track track, FindMode mode) {
		// The LinkedHashMap keeps first-seen order, and putIfAbsent keeps the result from the
		// earliest query for a repeated id.
		Map<String, DeezerCandidate> byId = new LinkedHashMap<>();
		for (String query : searchQueries(track)) {
			for (DeezerCandidate candidate : search(query)) {
				// Candidates with no id all share the null key, so only the first of them
				// survives.
				byId.putIfAbsent(candidate.deezerTrackId(), candidate);
			}
		}
		List<DeezerCandidate> ranked = new ArrayList<>(byId.values());
		ranked.sort(comparator(mode, track));
		// The sublist is copied, so the returned list does not depend on the full ranked list.
		return ranked.size() > MAX_RESULTS ? List.copyOf(ranked.subList(0, MAX_RESULTS)) : ranked;
	}

	/**
	 * Query variants for the track. Delegates to {@link AlternativeSearchQueries#variants}.
	 */
	List<String> searchQueries(Track track) {
		return AlternativeSearchQueries.variants(track);
	}

	/** Deezer search: returns the candidates of a 200 response, [] on failure. */
	private List<DeezerCandidate> search(String query) {
		String encoded = URLEncoder.encode(query, StandardCharsets.UTF_8);
		// Each query asks Deezer for at most 10 results; the merged list can grow past MAX_RESULTS
		// before it is capped.
		String url = baseUrl + "/search?q=" + encoded + "&limit=" + SEARCH_LIMIT;
		try {
			HttpGet request = new HttpGet(url);
			String body = httpClient.execute(request, response -> {
				if (response.getCode() != 200) {
					log.warn("Deezer search returned HTTP {} for query {}", response.getCode(), query);
					// An empty string signals a non-200 response to the caller, which then returns
					// no candidates.
					return "";
				}
				return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			});
			if (body.isEmpty()) {
				return List.of();
			}
			return parseCandidates(body);
		} catch (Exception e) {
			log.warn("Deezer search failed for query {}: {}", query, e.getMessage());
			return List.of();
		}
	}

	/** Extracts the candidates from the {@code data[]} of a Deezer search response. */
	private static List<DeezerCandidate> parseCandidates(String responseBody) {
		try {
			JsonNode root = MAPPER.readTree(responseBody);
			JsonNode data = root.get("data");
			if (data == null || !data.isArray()) {
				return List.of();
			}
			List<DeezerCandidate> result = new ArrayList<>();
			for (JsonNode item : data) {
				// parseCandidate can throw for a malformed item, and then the whole response is
				// dropped rather than only that item.
				result.add(parseCandidate(item));
			}
			return result;
		} catch (Exception e) {
			log.warn("Failed to parse Deezer response: {}", e.getMessage());
			return List.of();
		}
	}

	/** A result item -> {@link DeezerCandidate}; missing fields are tolerated. */
	private static DeezerCandidate parseCandidate(JsonNode item) {
		// A non-numeric id reads as 0 through asLong, giving the id "0".
		String id = item.has("id") ? String.valueOf(item.get("id").asLong()) : null;
		String title = item.has("title") ? item.get("title").asText(null) : null;
		Duration duration = item.has("duration") ? Duration.ofSeconds(item.get("duration").asLong()) : null;

		String artistName = null;
		JsonNode artistNode = item.get("artist");
		if (artistNode != null && !artistNode.isNull() && artistNode.has("name")) {
			artistName = artistNode.get("name").asText(null);
		}
		String albumName = null;
		String coverUrl = null;
		JsonNode albumNode = item.get("album");
		if (albumNode != null && !albumNode.isNull()) {
			if (albumNode.has("title")) {
				albumName = albumNode.get("title").asText(null);
			}
			// Prefer the medium cover, fall back to the default one.
			if (albumNode.has("cover_medium") && !albumNode.get("cover_medium").isNull()) {
				coverUrl = albumNode.get("cover_medium").asText(null);
			} else if (albumNode.has("cover") && !albumNode.get("cover").isNull()) {
				coverUrl = albumNode.get("cover").asText(null);
			}
		}
		String previewUrl = item.has("preview") && !item.get("preview").isNull() ? item.get("preview").asText(null) : null;

		// The page URL is built from the id, so it is null exactly when the id field is missing.
		String pageUrl = id != null ? "https://www.deezer.com/track/" + id : null;
		return new DeezerCandidate(id, title, artistName, albumName, duration, pageUrl, previewUrl, coverUrl);
	}

	private static Comparator<DeezerCandidate> comparator(FindMode mode, Track local) {
		return switch (mode) {
			case VERSIONS -> versionsComparator(local);
			case QUALITY -> qualityComparator(local);
		};
	}

	/**
	 * Ranking for {@link FindMode#VERSIONS}: (1) version-keyword score desc — "extended" +100,
	 * "club mix" +80, "remix" +60; (2) the longer-than-local flag, descending; (3) duration desc;
	 * (4) tiebreaker id.
	 */
	private static Comparator<DeezerCandidate> versionsComparator(Track local) {
		Duration localDuration = local.length();
		return Comparator
				.<DeezerCandidate>comparingInt(DeezerVersionFinder::versionKeywordScore)
				.reversed()
				.thenComparingInt(c -> -durationLongerThanLocal(c, localDuration))
				.thenComparing(c -> c.duration() != null ? c.duration().toSeconds() : 0L, Comparator.reverseOrder())
				.thenComparing(DeezerCandidate::deezerTrackId);
	}

	/**
	 * Ranking for {@link FindMode#QUALITY}: proximity score desc, tiebreaker id.
	 */
	private static Comparator<DeezerCandidate> qualityComparator(Track local) {
		return Comparator
				.<DeezerCandidate>comparingInt(c -> DeezerProximityScorer.score(local, c))
				.reversed()
				.thenComparing(DeezerCandidate::deezerTrackId);
	}

	/**
	 * Version-keyword score of the title: extended +100, club mix +80, remix +60 (case-insensitive
	 * scan, 0 if null).
	 */
	private static int versionKeywordScore(DeezerCandidate c) {
		if (c.title() == null) {
			return 0;
		}
		String t = c.title().toLowerCase(Locale.ROOT);
		int score = 0;
		// The keywords add up: "Extended Club Mix Remix" scores 100 + 80 + 60 = 240.
		if (t.contains("extended")) {
			score += 100;
		}
		if (t.contains("club mix")) {
			score += 80;
		}
		if (t.contains("remix")) {
			score += 60;
		}
		return score;
	}

	/**
	 * 1 if the candidate is strictly longer than the local track, 0 otherwise or when either
	 * duration is unknown.
	 */
	private static int durationLongerThanLocal(DeezerCandidate c, Duration localDuration) {
		if (localDuration == null || c.duration() == null) {
			return 0;
		}
		return c.duration().compareTo(localDuration) > 0 ? 1 : 0;
	}
}
