/*
 * Searches tracks for the alternatives finder. Both entry points pass runQuery to
 * AlternativeQueries, which calls it once per query string. Each call searches through the
 * injected client with a fixed limit and maps I/O errors, interrupts and HTTP statuses to a
 * QueryOutcome. A 200 body is parsed into ranker candidates. Malformed items are dropped one by
 * one, but a body that is not JSON or has no collection array fails the whole query.
 */
package fr.zalritia.diggo.provider.soundcloud;

import fr.zalritia.diggo.lib.alternatives.AlternativeQueries;
import fr.zalritia.diggo.lib.alternatives.AlternativeRanker;
import fr.zalritia.diggo.lib.alternatives.AlternativeTitles;
import fr.zalritia.diggo.lib.alternatives.AlternativesResult;
import fr.zalritia.diggo.lib.alternatives.AlternativesSource;
import fr.zalritia.diggo.lib.enrich.source.SoundcloudSearchClient;
import fr.zalritia.diggo.lib.model.Track;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * SoundCloud track search for the alternatives finder. Search results are turned into
 * {@link AlternativeRanker.Candidate}s for ranking.
 */
public final class SoundcloudAlternativesSource implements AlternativesSource {

    public static final String ID = "soundcloud";

    /**
     * Maximum number of results requested from the search client for each query.
     */
    private static final int SEARCH_LIMIT = 10;
    private static final String NAME = "SoundCloud";
    /** SoundCloud artwork sizes, swapped in the URL suffix: {@code -large} and {@code -t500x500}. */
    private static final String ARTWORK_SMALL = "-large";

    private static final String ARTWORK_500 = "-t500x500";
    /**
     * Captures four leading digits, so "2019-05-01T10:00:00Z" yields 2019, while "May 2019" yields
     * nothing because of the start anchor.
     */
    private static final Pattern YEAR = Pattern.compile("^(\\d{4})");

    private static final Logger log = LoggerFactory.getLogger(SoundcloudAlternativesSource.class);
    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    private final SoundcloudSearchClient client;

    public SoundcloudAlternativesSource(SoundcloudSearchClient client) {
        this.client = Objects.requireNonNull(client);
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public AlternativesResult searchText(String query, BooleanSupplier isCancelled) {
        return AlternativeQueries.runText(ID, NAME, query, this::runQuery);
    }

    @Override
    public AlternativesResult search(Track track) {
        return AlternativeQueries.run(ID, NAME, track, this::runQuery);
    }

    /**
     * An IOException fails only this query and is logged by exception class name alone. An
     * interrupt instead asks AlternativeQueries to stop the remaining queries.
     */
    private AlternativeQueries.QueryOutcome runQuery(String query) {
        SoundcloudSearchClient.SearchResponse response;
        try {
            response = client.searchTracks(query, SEARCH_LIMIT);
        } catch (IOException e) {
            log.debug("SoundCloud alternatives query [{}] failed: {}", query, e.getClass().getSimpleName());
            return AlternativeQueries.QueryOutcome.failed(e.getClass().getSimpleName());
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag; setting it again
            // lets code higher up still see the interruption.
            Thread.currentThread().interrupt();
            return AlternativeQueries.QueryOutcome.failedAndStop(
                InterruptedException.class.getSimpleName());
        }
        // The debug line logs the query text, the number of candidates parsed and any error label
        // from the outcome.
        AlternativeQueries.QueryOutcome outcome = outcome(response);
        log.debug(
            "SoundCloud alternatives query [{}]: {} result(s), error={}",
            query,
            outcome.items().size(),
            outcome.error());
        return outcome;
    }

    /** A 429 stops the remaining queries; any other non-200 status fails only this query. */
    private static AlternativeQueries.QueryOutcome outcome(SoundcloudSearchClient.SearchResponse response) {
        if (response.status() == 429) {
            return AlternativeQueries.QueryOutcome.failedAndStop("HTTP 429");
        }
        if (response.status() != 200) {
            return AlternativeQueries.QueryOutcome.failed("HTTP " + response.status());
        }
        return parse(response.body());
    }

    /** Turns a search response body into candidates; a body without a collection array is an error, not an empty hit. */
    private static AlternativeQueries.QueryOutcome parse(String body) {
        JsonNode root;
        try {
            root = MAPPER.readTree(body);
        } catch (JacksonException e) {
            return AlternativeQueries.QueryOutcome.failed("unexpected response");
        }
        // path yields a missing node rather than null for an absent field, so the null check only
        // guards a null root. isArray then rejects both a missing collection and a non-array one.
        JsonNode items = root == null ? null : root.path("collection");
        if (items == null || !items.isArray()) {
            return AlternativeQueries.QueryOutcome.failed("unexpected response");
        }
        List<AlternativeRanker.Candidate> candidates = new ArrayList<>();
        // Candidates keep the response order; ranking happens later in AlternativeRanker.
        for (JsonNode item : items) {
            Optional<AlternativeRanker.Candidate> parsed = parseItem(item);
            parsed.ifPresent(candidates::add);
        }
        return AlternativeQueries.QueryOutcome.ok(candidates);
    }

    private static Optional<AlternativeRanker.Candidate> parseItem(JsonNode item) {
        if (item == null || !item.isObject()) {
            return Optional.empty();
        }
        JsonNode idNode = item.get("id");
        // The id must be an integral JSON number; string or fractional ids skip the item. asLong
        // then renders it as decimal text, so 123456 becomes "123456".
        if (idNode == null || !idNode.isIntegralNumber()) {
            return Optional.empty();
        }
        String id = String.valueOf(idNode.asLong());
        String title = text(item, "title");
        String permalink = text(item, "permalink_url");
        // An item is kept only with a valid external id, a non-blank title and a permalink
        // starting with https.
        if (!AlternativeRanker.isValidExternalId(id)
            || title == null || title.isBlank()
            || permalink == null || !permalink.startsWith("https://")) {
            return Optional.empty();
        }
        JsonNode user = item.path("user");
        // Without a split, the stripped full title is kept and the artist comes from metadata.
        String trackTitle = title.strip();
        String artist;
        // Uploaders often put the artist in the title ("Artist - Title"): split it off when present.
        Optional<AlternativeTitles.ArtistTitle> split = AlternativeTitles.splitArtistTitle(title);
        if (split.isPresent()) {
            artist = split.get().artist();
            trackTitle = split.get().title();
        } else {
            // Prefer the publisher metadata, fall back to the uploader's names.
            artist = firstNonBlank(text(item.path("publisher_metadata"), "artist"),
                text(user, "full_name"), text(user, "username"));
        }
        // release_date is preferred. If it is null or has no leading year, created_at is used, so
        // a null release_date with created_at "2021-03-04" gives 2021.
        Integer year = year(text(item, "release_date"));
        if (year == null) {
            year = year(text(item, "created_at"));
        }
        // A missing artist becomes an empty string, so the candidate never carries a null artist.
        return Optional.of(new AlternativeRanker.Candidate(id, trackTitle, artist == null ? "" : artist,
            durationSec(item), permalink, null, artwork(text(item, "artwork_url")), year, 0));
    }

    /** Prefers the full duration; the plain duration is skipped for snippet (policy SNIP) tracks. */
    private static Integer durationSec(JsonNode item) {
        // asLong(0L) turns a missing or non-numeric field into 0, which skips the branch. For
        // example, a full_duration of 215000 gives 215 seconds.
        long fullMs = item.path("full_duration").asLong(0L);
        if (fullMs > 0L) {
            return toSeconds(fullMs);
        }
        long previewMs = item.path("duration").asLong(0L);
        if (previewMs > 0L && !"SNIP".equals(text(item, "policy"))) {
            return toSeconds(previewMs);
        }
        return null;
    }

    private static Integer toSeconds(long ms) {
        // Integer division truncates: 215999 ms gives 215, and anything under 1000 ms gives 0,
        // which is reported as null.
        long seconds = ms / 1000L;
        return seconds > 0L ? (int) seconds : null;
    }

    /** Swaps the {@code -large} suffix for the 500x500 size; a missing image is simply absent. */
    private static String artwork(String artworkUrl) {
        if (artworkUrl == null || artworkUrl.isBlank()) {
            return null;
        }
        // replace swaps every occurrence, so a name ending in -large.jpg ends in -t500x500.jpg. A
        // URL without the suffix comes back unchanged.
        return artworkUrl.replace(ARTWORK_SMALL, ARTWORK_500);
    }

    private static Integer year(String date) {
        if (date == null) {
            return null;
        }
        Matcher matcher = YEAR.matcher(date);
        return matcher.find() ? Integer.valueOf(matcher.group(1)) : null;
    }

    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                // The first usable value is returned stripped, so surrounding spaces never reach
                // the candidate.
                return value.strip();
            }
        }
        return null;
    }

    private static String text(JsonNode node, String field) {
        // A non-object node, including the missing node from path, yields null, so callers can
        // pass item.path results straight in.
        if (node == null || !node.isObject()) {
            return null;
        }
        JsonNode value = node.get(field);
        // A JSON null becomes Java null; any other value goes through asText, so a numeric field
        // comes back as its text.
        return value == null || value.isNull() ? null : value.asText();
    }
}
