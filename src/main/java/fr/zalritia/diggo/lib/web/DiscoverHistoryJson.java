package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.discover.DiscoverHistory;

import java.time.Instant;
import java.util.List;
import java.util.function.Function;

import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Serializes the persisted Discover search history as a JSON array, with each
 * entry's relative label computed server-side. Built through jackson so a
 * query's quotes, backslashes or newlines can never corrupt the embedding
 * block the way string concatenation of free text would.
 */
final class DiscoverHistoryJson {

    /**
     * One shared mapper serves every call; it is only used to build and write nodes here.
     */
    private static final JsonMapper MAPPER = JsonMapper.builder().build();

    private DiscoverHistoryJson() {
        // Utility class.
    }

    /**
     * The history rendered as a JSON array in the given order, each entry
     * {@code {"query":..,"savedAt":..,"label":..}} with the label produced by
     * {@code label} from the save time. An empty history renders {@code "[]"}.
     */
    static String render(List<DiscoverHistory.Entry> entries, Function<Instant, String> label) {
        // Entries keep the caller's order; an empty list writes "[]".
        ArrayNode array = MAPPER.createArrayNode();
        for (DiscoverHistory.Entry entry : entries) {
            ObjectNode node = array.addObject();
            node.put("query", entry.query());
            // savedAt is written as the Instant's ISO-8601 text alongside the server-computed
            // label.
            node.put("savedAt", entry.savedAt().toString());
            node.put("label", label.apply(entry.savedAt()));
        }
        return MAPPER.writeValueAsString(array);
    }
}
