/*
 * Turns the raw body of a Bandcamp search autocomplete reply into track hits. A blank body and the
 * Client Challenge page are rejected before any JSON parsing. Each record under auto.results whose
 * type is exactly "t" is then mapped through toHit, and records of any other type, or with no
 * type, are skipped without error.
 */
package fr.zalritia.diggo.provider.bandcamp.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Parses Bandcamp's site search autocomplete response, shaped as:
 *
 * <pre>{@code
 * {"auto":{"results":[ {record}, ... ]}, ...}
 * }</pre>
 *
 * Only {@code type:"t"} (track) records are kept.
 */
public final class BandcampSearchParser {

    private static final ObjectMapper MAPPER = JsonMapper.builder().build();
    private static final String TRACK_TYPE = "t";

    private BandcampSearchParser() {
    }

    /**
     * @throws BandcampChallengeException when Bandcamp served its Client Challenge page
     * @throws IOException when the body is empty or has an unexpected shape
     */
    public static List<BandcampSearchHit> parse(String body) throws IOException {
        if (body == null || body.isBlank()) {
            throw new IOException("Empty Bandcamp search response");
        }
        // Checked on the raw text before JSON parsing, so a challenge page surfaces as
        // BandcampChallengeException, which callers can tell apart from other IOExceptions, rather
        // than as a parse error.
        if (body.contains("Client Challenge")) {
            throw new BandcampChallengeException();
        }
        JsonNode results;
        try {
            // path never returns null, so a missing auto or results key gives a missing node that
            // fails the isArray check below instead of throwing here.
            results = MAPPER.readTree(body).path("auto").path("results");
        } catch (JacksonException e) {
            throw new IOException("Unexpected Bandcamp search response: " + e.getOriginalMessage(), e);
        }
        // An empty array passes and yields an empty list; only a missing or non-array results node
        // is an error.
        if (!results.isArray()) {
            throw new IOException("Bandcamp search response has no auto.results array");
        }
        List<BandcampSearchHit> hits = new ArrayList<>();
        for (JsonNode node : results) {
            // asString(null) yields null for a missing type, and calling equals on the constant
            // keeps that null from throwing.
            if (TRACK_TYPE.equals(node.path("type").asString(null))) {
                hits.add(toHit(node));
            }
        }
        return hits;
    }

    /**
     * A missing id or band_id becomes 0 rather than failing; album_id and art_id stay null unless
     * numeric, and absent text fields are null.
     */
    private static BandcampSearchHit toHit(JsonNode node) {
        return new BandcampSearchHit(
                node.path("id").asLong(0),
                node.path("name").asString(null),
                node.path("band_id").asLong(0),
                node.path("band_name").asString(null),
                node.path("album_name").asString(null),
                optionalLong(node.path("album_id")),
                node.path("item_url_path").asString(null),
                node.path("img").asString(null),
                optionalLong(node.path("art_id")));
    }

    /**
     * A numeric string such as "42" is not a number node, so it yields null.
     */
    private static Long optionalLong(JsonNode node) {
        return node.isNumber() ? node.asLong() : null;
    }
}
