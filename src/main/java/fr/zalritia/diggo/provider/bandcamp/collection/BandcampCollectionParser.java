package fr.zalritia.diggo.provider.bandcamp.collection;

import fr.zalritia.diggo.provider.bandcamp.search.BandcampChallengeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * The pure translation from Bandcamp's JSON answers to the provider's own types,
 * so a server change breaks one file rather than the index.
 *
 * <p>Every field is read defensively: a missing one degrades to null rather
 * than aborting a whole page. The one field without which the cookie is useless
 * ({@code fan_id}) is mandatory and raises a clear error instead.
 */
public final class BandcampCollectionParser {

    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    private BandcampCollectionParser() {
    }

    /**
     * Parses {@code collection_summary}: the fan id and identity of the cookie
     * holder.
     *
     * @throws BandcampAuthException no fan id anywhere in the payload (the
     *         signature of a cookie that does not read as signed in)
     */
    public static FanSummary parseSummary(String json) throws IOException {
        JsonNode root = read(json);
        JsonNode summary = root.path("collection_summary");
        JsonNode fanId = root.path("fan_id");
        // The top-level fan_id is tried first; a non-number (missing, null or string) falls
        // through to the nested one.
        if (!fanId.isNumber()) {
            // fall back to the id nested in the summary
            fanId = summary.path("fan_id");
        }
        if (!fanId.isNumber()) {
            throw new BandcampAuthException("The Bandcamp session cookie is not signed in");
        }
        // Username and url degrade to null when absent; only the fan id is mandatory.
        return new FanSummary(fanId.asLong(), summary.path("username").asString(null), summary.path("url").asString(null));
    }

    /**
     * Parses one page of {@code collection_items}: the items newest-first, the
     * {@code more_available} flag and the cursor for the next page, and the
     * per-item redownload URLs.
     */
    public static CollectionPage parseItems(String json) throws IOException {
        JsonNode root = read(json);
        JsonNode itemsNode = root.path("items");
        // A missing items array is a hard error, unlike a missing field inside an item, because
        // there is no page to degrade to.
        if (!itemsNode.isArray()) {
            throw new IOException("Bandcamp collection answer has no items array");
        }
        List<CollectionItem> found = new ArrayList<>();
        for (JsonNode node : itemsNode) {
            CollectionItem item = item(node);
            if (item != null) {
                found.add(item);
            }
        }
        // Blank or non-string redownload entries are dropped, so a key present here always maps to
        // a usable url.
        Map<String, String> redownload = new LinkedHashMap<>();
        for (Map.Entry<String, JsonNode> entry : root.path("redownload_urls").properties()) {
            String url = entry.getValue().asString(null);
            if (url != null && !url.isBlank()) {
                redownload.put(entry.getKey(), url);
            }
        }
        // Missing more_available reads as false and missing last_token as null, so a malformed
        // page ends paging rather than looping.
        return new CollectionPage(List.copyOf(found), root.path("more_available").asBoolean(false), root.path("last_token").asString(null), Map.copyOf(redownload));
    }

    /** @return the item, or {@code null} when the entry carries no usable key */
    private static CollectionItem item(JsonNode node) {
        String saleType = node.path("sale_item_type").asString(null);
        JsonNode saleId = node.path("sale_item_id");
        // Without both a type and a numeric id there is no sale key to join on, so the entry is
        // skipped rather than kept keyless.
        if (saleType == null || saleType.isBlank() || !saleId.isNumber()) {
            return null;
        }
        // The key concatenates type and id, eg "a" and 123 give "a123", matching the
        // redownload_urls keys.
        return new CollectionItem(saleType + saleId.asLong(), type(node), node.path("item_title").asString(null), node.path("band_name").asString(null), node.path("album_title").asString(null), node.path("label").asString(null), node.path("item_url").asString(null), node.path("item_art_url").asString(null), node.path("purchased").asString(null), optionalDouble(node.path("featured_track_duration")));
    }

    /** The item type: prefer {@code tralbum_type}, fall back to {@code item_type}. */
    private static String type(JsonNode node) {
        String tralbum = node.path("tralbum_type").asString(null);
        if (tralbum != null && !tralbum.isBlank()) {
            return tralbum;
        }
        // Only "track" and "album" map to a type; anything else, including absent, leaves it null.
        return switch (node.path("item_type").asString("")) {
            case "track" -> "t";
            case "album" -> "a";
            default -> null;
        };
    }

    private static Double optionalDouble(JsonNode node) {
        return node.isNumber() ? node.asDouble() : null;
    }

    private static JsonNode read(String json) throws IOException {
        if (json == null || json.isBlank()) {
            throw new IOException("Empty Bandcamp collection answer");
        }
        // Checked before JSON parsing because a challenge page is HTML and would otherwise surface
        // as a generic parse error.
        if (json.contains("Client Challenge")) {
            throw new BandcampChallengeException();
        }
        try {
            return MAPPER.readTree(json);
        } catch (JacksonException e) {
            throw new IOException("Unexpected Bandcamp collection answer: " + e.getOriginalMessage(), e);
        }
    }
}
