package fr.zalritia.diggo.provider.mistral;

import fr.zalritia.diggo.lib.llm.LlmModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tools.jackson.databind.JsonNode;

/**
 * Reduces Mistral's model listing payload to the models the Chat picker
 * should offer: entries that support chat completion and function calling.
 *
 * <p>Entries sharing a {@code name} are folded into one model, presented
 * under the best-matching {@code -latest} id or alias of the group. The
 * capability flags come from the representative entry, and the model is
 * flagged deprecated if any entry of the group carries a deprecation.</p>
 */
final class MistralModelList {

    /** Suffix marking Mistral's floating "latest version" ids. */
    private static final String LATEST_SUFFIX = "-latest";

    private MistralModelList() {}

    static List<LlmModel> parse(JsonNode root) {
        // Group usable entries by family name.
        Map<String, List<JsonNode>> groups = new LinkedHashMap<>();
        // A missing "data" array yields no iterations and therefore an empty list.
        for (JsonNode entry : root.path("data")) {
            JsonNode caps = entry.path("capabilities");
            String name = entry.path("name").asText("");
            if (name.isBlank()) continue; // can't derive a family
            // Both flags must be literally true; absent or non-boolean values count as false and
            // drop the entry.
            if (caps.path("completion_chat").asBoolean(false)
                    && caps.path("function_calling").asBoolean(false)) {
                // LinkedHashMap keeps first-seen family order, which decides ties before sorting.
                groups.computeIfAbsent(name, k -> new ArrayList<>()).add(entry);
            }
        }
        List<LlmModel> models = new ArrayList<>();
        for (Map.Entry<String, List<JsonNode>> group : groups.entrySet()) {
            models.add(toModel(group.getKey(), group.getValue()));
        }
        // Sort by display name, case-insensitively.
        models.sort(Comparator.comparing(LlmModel::displayName, String.CASE_INSENSITIVE_ORDER));
        return models;
    }

    private static LlmModel toModel(String name, List<JsonNode> entries) {
        // The chosen id also serves as display name, so sorting is by this id.
        String id = latestAlias(name, entries);

        // Representative entry: the one whose id is the chosen id, else the first.
        JsonNode representative = entries.get(0);
        for (JsonNode entry : entries) {
            // If the chosen id is only an alias, no id matches and the first entry stays
            // representative.
            if (id.equals(entry.path("id").asText(""))) {
                representative = entry;
                break;
            }
        }
        JsonNode caps = representative.path("capabilities");

        // Any deprecating entry flags the whole group as deprecated.
        boolean deprecated = false;
        for (JsonNode entry : entries) {
            JsonNode deprecation = entry.path("deprecation");
            // An explicit JSON null counts as not deprecated; any other value, even false or
            // empty, deprecates.
            if (!deprecation.isMissingNode() && !deprecation.isNull()) deprecated = true;
        }

        String description = representative.path("description").asText(null);
        // Blank descriptions are normalised to null so callers see one "no description" value.
        if (description != null && description.isBlank()) description = null;
        JsonNode ctx = representative.path("max_context_length");
        return new LlmModel(
                id,
                id,
                description,
                ctx.isNumber() ? ctx.asInt() : null,
                bool(caps, "function_calling"),
                bool(caps, "vision"),
                bool(caps, "reasoning"),
                deprecated,
                id.equals(name) ? null : name);
    }

    /**
     * The id a family is presented under: among all ids and aliases of its
     * entries, the {@code -latest} one sharing the longest common prefix with
     * the family name (the first wins on ties). Without any {@code -latest}
     * id, the family name itself.
     */
    private static String latestAlias(String name, List<JsonNode> entries) {
        Set<String> ids = new LinkedHashSet<>();
        for (JsonNode entry : entries) {
            // Missing ids and aliases become empty strings, which never end in "-latest" and so
            // never win.
            ids.add(entry.path("id").asText(""));
            for (JsonNode alias : entry.path("aliases")) {
                ids.add(alias.asText(""));
            }
        }
        String best = null;
        int bestPrefix = -1;
        for (String candidate : ids) {
            if (!candidate.endsWith(LATEST_SUFFIX)) continue;
            int prefix = commonPrefixLength(name, candidate);
            // Strict comparison keeps the first candidate on ties. Example: name
            // "mistral-small-2506" scores 14 against "mistral-small-latest" but 8 against
            // "mistral-latest".
            if (prefix > bestPrefix) {
                bestPrefix = prefix;
                best = candidate;
            }
        }
        // Falling back to the name means a family without any "-latest" id is shown under its own
        // name.
        return best != null ? best : name;
    }

    /**
     * Absent or non-boolean capability flags are treated as unknown and
     * returned as {@code null}.
     */
    private static Boolean bool(JsonNode caps, String key) {
        JsonNode node = caps.path(key);
        // Returning null instead of false keeps "unknown" distinct from "unsupported".
        return node.isBoolean() ? node.asBoolean() : null;
    }

    private static int commonPrefixLength(String a, String b) {
        // Comparing only up to the shorter length avoids reading past either string; empty input
        // gives 0.
        int n = Math.min(a.length(), b.length());
        int i = 0;
        while (i < n && a.charAt(i) == b.charAt(i)) i++;
        return i;
    }
}
