/*
 * Looks up alternative tracks in the Deezer catalogue. search and searchText both pass runQuery to
 * AlternativeQueries as the per-query callback. runQuery sends a GET to the search endpoint under
 * baseUrl, capped at ten hits, and parse turns the JSON reply into candidates that link to the
 * public Deezer track page. A non-200 status, a Deezer error envelope, or an exception from the
 * HTTP client or JSON parser each comes back as a failed QueryOutcome with a message, so runQuery
 * does not throw.
 */
package fr.zalritia.diggo.provider.deezer;

import fr.zalritia.diggo.lib.alternatives.AlternativeQueries;
import fr.zalritia.diggo.lib.alternatives.AlternativeRanker;
import fr.zalritia.diggo.lib.alternatives.AlternativesResult;
import fr.zalritia.diggo.lib.alternatives.AlternativesSource;
import fr.zalritia.diggo.lib.model.Track;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Deezer catalogue {@link AlternativesSource}: runs the query set built by
 * {@link AlternativeQueries} against the Deezer Search API and turns the hits
 * into {@link AlternativeRanker.Candidate}s.
 *
 * <p>Hits without a numeric {@code id} or a non-blank {@code title} are dropped.</p>
 */
public final class DeezerAlternativesSource implements AlternativesSource {

    /**
     * Returned by id() and also passed to AlternativeQueries as the source id.
     */
    public static final String ID = "deezer";
    private static final String TRACK_PAGE_URL = "https://www.deezer.com/track/";

    private static final Logger log = LoggerFactory.getLogger(DeezerAlternativesSource.class);
    private static final ObjectMapper MAPPER = JsonMapper.builder().build();
    private static final int SEARCH_LIMIT = 10;

    private final HttpClient http;
    private final String baseUrl;

    /**
     * baseUrl is used verbatim with "/search" appended directly, so it must not end with a slash.
     */
    public DeezerAlternativesSource(HttpClient http, String baseUrl) {
        this.http = http;
        this.baseUrl = baseUrl;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public AlternativesResult search(Track track) {
        return AlternativeQueries.run(ID, "Deezer", track, this::runQuery);
    }

    @Override
    public AlternativesResult searchText(String query, BooleanSupplier cancelled) {
        return AlternativeQueries.runText(ID, "Deezer", query, this::runQuery);
    }

    private AlternativeQueries.QueryOutcome runQuery(String query) {
        // Example: baseUrl B and query "daft punk" give B/search?q=daft+punk&limit=10, since
        // URLEncoder encodes a space as "+".
        String url = baseUrl + "/search?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8)
                + "&limit=" + SEARCH_LIMIT;
        try {
            // The handler reads the body while the response is still open; whatever it returns
            // becomes the outcome for this query.
            AlternativeQueries.QueryOutcome outcome = http.execute(new HttpGet(url), response -> {
                int code = response.getCode();
                // A non-200 status fails the query without reading the body.
                if (code != 200) {
                    return AlternativeQueries.QueryOutcome.failed("HTTP " + code);
                }
                // A response with no entity is parsed as an empty body.
                String body = response.getEntity() == null ? "" :
                        EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                return parse(body);
            });
            log.debug("Deezer alternatives query [{}]: {} result(s), error={}",
                    query, outcome.items().size(), outcome.error());
            return outcome;
        } catch (Exception e) {
            // Type name included: some exceptions have a null getMessage().
            String message = e.getClass().getSimpleName()
                    + (e.getMessage() != null ? ": " + e.getMessage() : "");
            // Logged at debug only; the caller receives the message through the failed outcome.
            log.debug("Deezer alternatives query [{}] failed: {}", query, message);
            return AlternativeQueries.QueryOutcome.failed(message);
        }
    }

    /**
     * Parses the Deezer Search envelope {@code {"data":[...], ...}}. An
     * {@code {"error": {...}}} body is reported as a failed query rather than
     * an empty result set.
     */
    private static AlternativeQueries.QueryOutcome parse(String body) {
        // A parse failure here propagates out of the response handler and is turned into a failed
        // outcome by the catch in runQuery.
        JsonNode root = MAPPER.readTree(body);
        // The error envelope is checked first, so a body carrying both error and data is reported
        // as a failure.
        JsonNode error = root.get("error");
        if (error != null && error.isObject()) {
            String detail = text(error, "message");
            // The detail falls back from message to type to "unknown"; e.g.
            // {"error":{"type":"DataException"}} gives "Deezer API error: DataException".
            if (detail == null || detail.isBlank()) {
                detail = text(error, "type");
            }
            if (detail == null || detail.isBlank()) {
                detail = "unknown";
            }
            return AlternativeQueries.QueryOutcome.failed("Deezer API error: " + detail);
        }
        JsonNode data = root.get("data");
        List<AlternativeRanker.Candidate> items = new ArrayList<>();
        // A missing or non-array data field yields a successful outcome with no items, not an
        // error.
        if (data != null && data.isArray()) {
            for (JsonNode item : data) {
                AlternativeRanker.Candidate parsed = parseItem(item);
                if (parsed != null) {
                    items.add(parsed);
                }
            }
        }
        return AlternativeQueries.QueryOutcome.ok(items);
    }

    /** Builds one candidate, or null when it lacks a numeric id or a title. */
    private static AlternativeRanker.Candidate parseItem(JsonNode item) {
        JsonNode idNode = item.get("id");
        String title = text(item, "title");
        if (idNode == null || !idNode.isNumber() || title == null || title.isBlank()) {
            return null;
        }
        JsonNode durationNode = item.get("duration");
        // A missing or non-numeric duration is kept as null rather than 0.
        Integer durationSec = (durationNode != null && durationNode.isNumber())
                ? durationNode.asInt() : null;
        JsonNode album = item.get("album");
        // cover_medium is preferred and cover is the fallback; a missing or non-object album makes
        // both null.
        String cover = text(album, "cover_medium");
        if (cover == null) {
            cover = text(album, "cover");
        }
        // The numeric id is rendered via asLong, so 3135556 gives the id "3135556" and the link
        // TRACK_PAGE_URL + "3135556".
        String id = String.valueOf(idNode.asLong());
        return new AlternativeRanker.Candidate(
                id,
                title,
                Optional.ofNullable(text(item.get("artist"), "name")).orElse(""),
                durationSec,
                TRACK_PAGE_URL + id,
                text(item, "preview"),
                cover, null, 0);
    }

    /** Text value of {@code field} under an object node, or null when absent. */
    private static String text(JsonNode node, String field) {
        if (node == null || !node.isObject()) {
            return null;
        }
        JsonNode value = node.get(field);
        // An explicit JSON null is treated the same as an absent field.
        return (value == null || value.isNull()) ? null : value.asText();
    }
}
