package fr.zalritia.diggo.provider.anthropic;

import fr.zalritia.diggo.lib.llm.LlmModel;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import tools.jackson.databind.JsonNode;

/**
 * Pure parsing for the Anthropic Models API list.
 *
 * <p>{@code GET /v1/models} returns {@code {data:[...], has_more, last_id}}
 * where each entry carries {@code id, display_name, created_at,
 * max_input_tokens} and a nested {@code capabilities} object
 * ({@code image_input.supported}, {@code thinking.supported}).
 */
final class AnthropicModelList {

    private AnthropicModelList() {
        // utility
    }

    /**
     * A model entry paired with its {@code created_at}, parsed as an ISO-8601
     * instant, or null when absent or unparseable.
     */
    record Entry(LlmModel model, Instant createdAt) {}

    /**
     * One page of the cursor-paginated {@code /v1/models} listing.
     *
     * @param entries entries of this page, in response order
     * @param hasMore whether another page follows
     * @param lastId the {@code last_id} cursor to pass back, or null when absent
     */
    record Page(List<Entry> entries, boolean hasMore, String lastId) {}

    /**
     * Parses one page of the {@code /v1/models} response, dropping entries
     * without an id. Pagination fields are carried through verbatim.
     */
    static Page parsePage(JsonNode root) {
        List<Entry> entries = new ArrayList<>();
        for (JsonNode node : root.path("data")) {
            // Entries without an id cannot be selected, so they are skipped; an empty or absent
            // data array gives an empty page.
            String id = node.path("id").asText("");
            if (id.isBlank()) {
                continue;
            }
            String displayName = node.path("display_name").asText("");
            JsonNode ctx = node.path("max_input_tokens");
            JsonNode caps = node.path("capabilities");
            // A blank display name falls back to the id, so every row has a visible label.
            LlmModel model = new LlmModel(
                    id,
                    displayName.isBlank() ? id : displayName,
                    null, // no pricing in the API
                    ctx.isNumber() ? ctx.asInt() : null,
                    null,
                    bool(caps.path("image_input")),
                    bool(caps.path("thinking")),
                    false,
                    null);
            // created_at is optional; a bad timestamp becomes null and only affects ordering in
            // sort.
            entries.add(new Entry(model, instant(node.path("created_at").asText(null))));
        }
        return new Page(
                entries,
                root.path("has_more").asBoolean(false),
                root.path("last_id").isTextual() ? root.path("last_id").asText() : null);
    }

    /**
     * Orders entries newest-first when every model carries a parseable
     * {@code created_at}; otherwise falls back to alphabetical-by-id order.
     *
     * @param entries parsed page entries
     * @return stably-sorted table rows
     */
    static List<LlmModel> sort(List<Entry> entries) {
        // A single undated entry switches the whole list to id order, since mixing null instants
        // into the date comparator would throw. An empty list counts as all dated and sorts to
        // empty.
        boolean allDated = entries.stream().allMatch(e -> e.createdAt() != null);
        Comparator<Entry> order = allDated
                ? Comparator.comparing(Entry::createdAt).reversed()
                : Comparator.comparing(e -> e.model().id());
        // Stream sorting is stable, so equal timestamps or ids keep their response order.
        return entries.stream()
                .sorted(order)
                .map(Entry::model)
                .toList();
    }

    private static Boolean bool(JsonNode capability) {
        // capabilities report only where they apply; absent/null means unknown.
        JsonNode supported = capability.path("supported");
        // Only a real JSON boolean counts; a missing or non-boolean value stays null (unknown),
        // never false.
        return supported.isBoolean() ? supported.asBoolean() : null;
    }

    private static Instant instant(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Instant.parse(value);
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
