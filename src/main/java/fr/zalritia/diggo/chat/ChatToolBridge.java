/*
 * Exposes library tools to an LLM as function-calling specs and runs the calls the model emits.
 * toolSpecs builds each tool's name, description and raw JSON schema. invoke parses the arguments
 * JSON, dispatches on the tool name to DiggoToolService and serializes the result to a JSON
 * string. Preview results that carry an apply token go through wrapPreview, which hands the token
 * to the UiApplyGate and gives the model a pendingId in its place. The names in toolSpecs and the
 * cases in invoke must match: a spec without a case fails as "Unknown tool", and a case without a
 * spec is never offered.
 */
package fr.zalritia.diggo.chat;

import fr.zalritia.diggo.core.tools.ApplyKind;
import fr.zalritia.diggo.core.tools.DiggoToolService;
import fr.zalritia.diggo.lib.llm.LlmToolSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Maps {@link DiggoToolService} calls to LLM function-calling tool specs;
 * callers execute model-emitted calls through {@link #invoke}.
 */
public final class ChatToolBridge {
    /**
     * One shared mapper does all three jobs here: parsing arguments, converting nested nodes to
     * maps and lists, and writing results.
     */
    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    private final DiggoToolService tools;
    private final UiApplyGate gate;

    /**
     * Both collaborators are required; a null fails at construction rather than on the first tool
     * call.
     */
    public ChatToolBridge(DiggoToolService tools, UiApplyGate gate) {
        this.tools = Objects.requireNonNull(tools, "tools");
        this.gate = Objects.requireNonNull(gate, "gate");
    }

    /**
     * Builds a new list on every call and returns an unmodifiable copy. The schema strings are raw
     * JSON handed to LlmToolSpec as they are, so quoting must be kept exact by hand.
     */
    public List<LlmToolSpec> toolSpecs() {
        List<LlmToolSpec> specs = new ArrayList<>();
        specs.add(spec("library_status", "Library provider, capabilities, and track count",
                "{\"type\":\"object\",\"properties\":{}}"));
        specs.add(spec("diggoscore_status",
                "Read-only Diggoscore grade (A–E), factors, and relative markdownLink ([Cleanup](/cleanup)). "
                        + "Coaching/links only — Chat cannot mutate the library.",
                "{\"type\":\"object\",\"properties\":{}}"));
        specs.add(spec("cleanup_overview",
                "Read-only cleanup dashboard sections/issues with relative markdownLink deep links "
                        + "(e.g. [Missing files](/cleanup/missing-files)). Coaching/links only — Chat cannot "
                        + "mutate the library. section: metadata|inconsistencies|files|db. onlyNonZero default true.",
                "{\"type\":\"object\",\"properties\":{"
                        + "\"section\":{\"type\":\"string\"},"
                        + "\"onlyNonZero\":{\"type\":\"boolean\"}}}"));
        specs.add(spec("cleanup_advice",
                "Read-only cleanup coaching: Diggoscore drag + cheapest easy win, with relative "
                        + "markdownLink deep links. Prefer this first when the user asks what to clean. "
                        + "Coaching/links only — Chat cannot mutate the library; point users at /cleanup.",
                "{\"type\":\"object\",\"properties\":{}}"));
        // The only read-only tool whose schema declares a required field; invoke enforces it again
        // through text(), so a missing or blank question fails with "question is required".
        specs.add(spec("diggo_help",
                "Read-only. Diggo's own user documentation (Help), in the user's language. Call it "
                        + "for any how-to / what-is / where-is question about Diggo itself (features, pages, "
                        + "settings, plugins, troubleshooting). question: 1–4 keywords, not a full sentence "
                        + "(e.g. \"rename template\", \"duplicates merge\"). lang: en|fr, default = Diggo UI "
                        + "language. Returns excerpts (plain text) and relative markdownLink deep links "
                        + "to /help pages.",
                "{\"type\":\"object\",\"properties\":{"
                        + "\"question\":{\"type\":\"string\"},"
                        + "\"lang\":{\"type\":\"string\"}},\"required\":[\"question\"]}"));
        // No field is marked required in the schema, and the "query, filters, or sort" rule lives
        // only in the description. searchArgs forwards whichever of these are present and does not
        // check that rule itself.
        specs.add(spec("search_tracks",
                "Search the library (Diggo query + optional filters/sort). Args: query (Diggo syntax / free text), "
                        + "filters (genre/key/bpm/rating/year/artwork/title/artist/duration/added + minus), "
                        + "sort (date_added|year|bpm|title|artist|genre|rating|duration|key), dir (asc|desc), "
                        + "limit, playlistId, folderId, includeFacets. "
                        + "Require query, filters, or sort. Oldest/newest without year → sort=date_added. "
                        + "Returns {tracks,total,limit} with year+dateAdded; facets only when includeFacets=true.",
                "{\"type\":\"object\",\"properties\":{"
                        + "\"query\":{\"type\":\"string\"},"
                        + "\"filters\":{\"type\":\"object\"},"
                        + "\"sort\":{\"type\":\"string\"},"
                        + "\"dir\":{\"type\":\"string\"},"
                        + "\"limit\":{\"type\":\"integer\"},"
                        + "\"playlistId\":{\"type\":\"string\"},"
                        + "\"folderId\":{\"type\":\"string\"},"
                        + "\"includeFacets\":{\"type\":\"boolean\"}}}"));
        specs.add(spec("get_track", "Get one track by id",
                "{\"type\":\"object\",\"properties\":{\"trackId\":{\"type\":\"string\"}},\"required\":[\"trackId\"]}"));
        specs.add(spec("list_playlists",
                "List playlists. Returns playlistCount, folderCount, a flat playlists array (leaves only), "
                        + "and roots tree. folder:true nodes are folders, not playlists — use playlistCount / "
                        + "playlists for counts and names.",
                "{\"type\":\"object\",\"properties\":{}}"));
        specs.add(spec("playlist_tracks", "List tracks in a playlist",
                "{\"type\":\"object\",\"properties\":{\"playlistId\":{\"type\":\"string\"}},\"required\":[\"playlistId\"]}"));
        specs.add(spec("find_duplicates", "Find duplicate groups",
                "{\"type\":\"object\",\"properties\":{\"matchTemplate\":{\"type\":\"string\"}}}"));
        specs.add(spec("suggest_next_tracks", "Suggest next tracks for set coaching from a seed track (transition fit)",
                "{\"type\":\"object\",\"properties\":{"
                        + "\"seedTrackId\":{\"type\":\"string\"},"
                        + "\"limit\":{\"type\":\"integer\"}},\"required\":[\"seedTrackId\"]}"));
        // Every preview_* result passes through wrapPreview in invoke, so the model sees a
        // pendingId and "awaiting_user_confirm", not the apply token.
        specs.add(spec("preview_metadata", "Preview metadata field changes (requires Diggo Confirm)",
                "{\"type\":\"object\",\"properties\":{"
                        + "\"trackId\":{\"type\":\"string\"},"
                        + "\"fields\":{\"type\":\"array\"}},"
                        + "\"required\":[\"trackId\",\"fields\"]}"));
        specs.add(spec("preview_enrich", "Preview enrich apply (requires Diggo Confirm)",
                "{\"type\":\"object\",\"properties\":{"
                        + "\"trackId\":{\"type\":\"string\"},"
                        + "\"sourceName\":{\"type\":\"string\"},"
                        + "\"candidateIndex\":{\"type\":\"integer\"}},"
                        + "\"required\":[\"trackId\"]}"));
        specs.add(spec("preview_merge", "Preview duplicate merge (requires Diggo Confirm)",
                "{\"type\":\"object\",\"properties\":{"
                        + "\"keepId\":{\"type\":\"string\"},"
                        + "\"removeId\":{\"type\":\"string\"},"
                        + "\"cueStrategy\":{\"type\":\"string\"}},"
                        + "\"required\":[\"keepId\",\"removeId\"]}"));
        specs.add(spec("preview_rename", "Preview rename plan (requires Diggo Confirm)",
                "{\"type\":\"object\",\"properties\":{"
                        + "\"trackIds\":{\"type\":\"array\",\"items\":{\"type\":\"string\"}},"
                        + "\"template\":{\"type\":\"string\"}},"
                        + "\"required\":[\"trackIds\"]}"));
        specs.add(spec("preview_playlist_add", "Preview adding a track to a playlist (requires Diggo Confirm)",
                "{\"type\":\"object\",\"properties\":{"
                        + "\"trackId\":{\"type\":\"string\"},"
                        + "\"playlistId\":{\"type\":\"string\"}},"
                        + "\"required\":[\"trackId\",\"playlistId\"]}"));
        // trackIds is optional here: invoke reads it with optionalStringList, so a missing or
        // non-array value becomes an empty list. preview_rename instead uses stringList, which
        // throws.
        specs.add(spec("preview_playlist_create",
                "Preview creating a NEW playlist (at the root) and adding tracks to it, in one step "
                        + "(requires Diggo Confirm). Use search_tracks first to get real track ids; "
                        + "trackIds may be empty.",
                "{\"type\":\"object\",\"properties\":{"
                        + "\"name\":{\"type\":\"string\"},"
                        + "\"trackIds\":{\"type\":\"array\",\"items\":{\"type\":\"string\"}}},"
                        + "\"required\":[\"name\"]}"));
        return List.copyOf(specs);
    }

    /**
     * Arguments are parsed before the switch, so malformed JSON fails with
     * IllegalArgumentException even for tools that take no arguments. Unknown names and missing
     * required fields also raise IllegalArgumentException. Only serialization failures are wrapped
     * as IllegalStateException, and exceptions thrown by the tool service propagate unchanged.
     */
    public String invoke(String name, String argumentsJson) {
        Objects.requireNonNull(name, "name");
        JsonNode args = parseArgs(argumentsJson);
        try {
            Object result = switch (name) {
                case "library_status" -> tools.libraryStatus();
                case "diggoscore_status" -> tools.diggoscoreStatus();
                case "cleanup_overview" -> tools.cleanupOverview(
                        textOrNull(args, "section"),
                        boolOrNull(args, "onlyNonZero"));
                case "cleanup_advice" -> tools.cleanupAdvice();
                case "diggo_help" -> tools.diggoHelp(
                        text(args, "question"),
                        textOrNull(args, "lang"));
                case "search_tracks" -> tools.searchTracks(searchArgs(args));
                case "get_track" -> tools.getTrack(text(args, "trackId"));
                case "list_playlists" -> tools.listPlaylists();
                case "playlist_tracks" -> tools.playlistTracks(text(args, "playlistId"));
                case "find_duplicates" -> tools.findDuplicates(textOrNull(args, "matchTemplate"));
                // An absent or null limit gives 5 suggestions.
                case "suggest_next_tracks" -> tools.suggestNextTracks(
                        text(args, "seedTrackId"),
                        intArg(args, "limit", 5));
                case "preview_metadata" -> wrapPreview(ApplyKind.METADATA,
                        tools.previewMetadata(text(args, "trackId"), fields(args)));
                // Only trackId is required; a missing candidateIndex defaults to 0 and a missing
                // sourceName is passed as null.
                case "preview_enrich" -> wrapPreview(ApplyKind.ENRICH,
                        tools.previewEnrich(text(args, "trackId"), textOrNull(args, "sourceName"),
                                intArg(args, "candidateIndex", 0)));
                case "preview_merge" -> wrapPreview(ApplyKind.MERGE,
                        tools.previewMerge(text(args, "keepId"), text(args, "removeId"), textOrNull(args, "cueStrategy")));
                case "preview_rename" -> wrapPreview(ApplyKind.RENAME,
                        tools.previewRename(stringList(args, "trackIds"), textOrNull(args, "template")));
                case "preview_playlist_add" -> wrapPreview(ApplyKind.PLAYLIST_ADD,
                        tools.previewPlaylistAdd(text(args, "trackId"), text(args, "playlistId")));
                case "preview_playlist_create" -> wrapPreview(ApplyKind.PLAYLIST_CREATE,
                        tools.previewPlaylistCreate(text(args, "name"), optionalStringList(args, "trackIds")));
                default -> throw new IllegalArgumentException("Unknown tool: " + name);
            };
            // Preview outputs built by wrapPreview are LinkedHashMaps, so their keys serialize in
            // insertion order, with pendingId first.
            return MAPPER.writeValueAsString(result);
        } catch (JacksonException e) {
            throw new IllegalStateException("Failed to serialize tool result", e);
        }
    }

    /**
     * A preview without a non-blank String applyToken is returned unchanged, with nothing
     * registered. Otherwise the token is registered with the gate and a new map is built. Example:
     * preview {applyToken:"t", summary:"Add X", playlistId:"p1", playlistName:"Warmup"} yields
     * {pendingId, kind:"PLAYLIST_ADD", summary:"Add X", status:"awaiting_user_confirm",
     * playlistUrl, playlistId:"p1", playlistName:"Warmup"}.
     */
    private Map<String, Object> wrapPreview(ApplyKind kind, Map<String, Object> preview) {
        Object tokenObj = preview.get("applyToken");
        if (!(tokenObj instanceof String token) || token.isBlank()) {
            return preview;
        }
        // A missing summary falls back to the kind's enum name, for example "METADATA".
        String summary = preview.get("summary") != null ? String.valueOf(preview.get("summary")) : kind.name();
        // Only keys whose values are non-null and non-blank reach the context. Each value is
        // stored in its string form, so the gate's entry holds plain labels.
        Map<String, String> context = new LinkedHashMap<>();
        putContext(context, preview, "trackId");
        putContext(context, preview, "playlistId");
        putContext(context, preview, "trackTitle");
        putContext(context, preview, "playlistName");
        // The browse URL is derived only when a playlistId made it into the context, so
        // playlistUrl never appears without playlistId.
        if (context.containsKey("playlistId")) {
            context.put("playlistUrl", ChatPlaylistLinks.tracksBrowseUrl(context.get("playlistId")));
        }
        PendingApply pending = gate.registerFromPreview(kind, token, summary, context);
        // The fixed keys and context values are put first. The putIfAbsent copy below then cannot
        // overwrite them: a preview "status" or "summary" key is dropped in favour of these.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("pendingId", pending.pendingId());
        out.put("kind", kind.name());
        out.put("summary", pending.summary());
        out.put("status", "awaiting_user_confirm");
        if (context.containsKey("playlistUrl")) {
            out.put("playlistUrl", context.get("playlistUrl"));
        }
        if (context.containsKey("playlistId")) {
            out.put("playlistId", context.get("playlistId"));
        }
        if (context.containsKey("playlistName")) {
            out.put("playlistName", context.get("playlistName"));
        }
        // Copy the remaining preview fields, never the apply token.
        for (Map.Entry<String, Object> e : preview.entrySet()) {
            if ("applyToken".equals(e.getKey())) {
                continue;
            }
            out.putIfAbsent(e.getKey(), e.getValue());
        }
        return out;
    }

    /**
     * Numbers and other non-string values are stored through String.valueOf, so a numeric id 42
     * becomes "42".
     */
    private static void putContext(Map<String, String> context, Map<String, Object> preview, String key) {
        Object value = preview.get(key);
        if (value != null && !String.valueOf(value).isBlank()) {
            context.put(key, String.valueOf(value));
        }
    }

    /**
     * Copies only known keys, so any other keys the model sends are dropped. An absent limit is
     * omitted, which leaves the default to the service, but a present value that is not an integer
     * becomes 20 through asInt(20). includeFacets works the same way with false. filters is
     * forwarded only when it is a JSON object; a string or array there is ignored.
     */
    private static Map<String, Object> searchArgs(JsonNode args) {
        Map<String, Object> out = new LinkedHashMap<>();
        putIfPresent(out, args, "query");
        putIfPresent(out, args, "sort");
        putIfPresent(out, args, "dir");
        putIfPresent(out, args, "playlistId");
        putIfPresent(out, args, "folderId");
        if (args.has("limit") && !args.get("limit").isNull()) {
            out.put("limit", args.get("limit").asInt(20));
        }
        if (args.has("includeFacets") && !args.get("includeFacets").isNull()) {
            out.put("includeFacets", args.get("includeFacets").asBoolean(false));
        }
        if (args.has("filters") && args.get("filters").isObject()) {
            out.put("filters", MAPPER.convertValue(args.get("filters"), Map.class));
        }
        return out;
    }

    /**
     * A field is omitted when it is missing, null or blank as text. The value is stored as the
     * node's text form, so a numeric sort value 5 is sent as "5".
     */
    private static void putIfPresent(Map<String, Object> out, JsonNode args, String field) {
        JsonNode n = args.get(field);
        if (n != null && !n.isNull() && !n.asText().isBlank()) {
            out.put(field, n.asText());
        }
    }

    private static LlmToolSpec spec(String name, String description, String schema) {
        return new LlmToolSpec(name, description, schema);
    }

    /**
     * Null or blank arguments become an empty object, so tools with no parameters work when the
     * model sends "". Valid JSON that is not an object, such as "[]", parses fine. Field lookups
     * on it then return null: optional fields take their defaults and required fields throw.
     */
    private static JsonNode parseArgs(String argumentsJson) {
        if (argumentsJson == null || argumentsJson.isBlank()) {
            return MAPPER.createObjectNode();
        }
        try {
            return MAPPER.readTree(argumentsJson);
        } catch (JacksonException e) {
            throw new IllegalArgumentException("invalid tool arguments JSON", e);
        }
    }

    /**
     * A missing, null or blank field throws "<field> is required". Non-string nodes are accepted
     * through asText, so a numeric trackId 42 is read as "42".
     */
    private static String text(JsonNode args, String field) {
        JsonNode n = args.get(field);
        if (n == null || n.isNull() || n.asText().isBlank()) {
            throw new IllegalArgumentException(field + " is required");
        }
        return n.asText();
    }

    /**
     * Blank text is treated like absence, so the service never receives an empty string for an
     * optional field.
     */
    private static String textOrNull(JsonNode args, String field) {
        JsonNode n = args.get(field);
        return n == null || n.isNull() ? null : (n.asText().isBlank() ? null : n.asText());
    }

    /**
     * Only a missing or null node takes the default here; other values are left to asInt with that
     * same default.
     */
    private static int intArg(JsonNode args, String field, int defaultValue) {
        JsonNode n = args.get(field);
        return n == null || n.isNull() ? defaultValue : n.asInt(defaultValue);
    }

    /**
     * A missing or null value stays null, which leaves the default to cleanupOverview (the
     * description states true).
     */
    private static Boolean boolOrNull(JsonNode args, String field) {
        JsonNode n = args.get(field);
        return n == null || n.isNull() ? null : n.asBoolean();
    }

    /**
     * A missing or null fields value gives an empty list. A value Jackson cannot convert to a List
     * is rethrown with the "array of objects" message.
     */
    private static List<Map<String, String>> fields(JsonNode args) {
        JsonNode n = args.get("fields");
        if (n == null || n.isNull()) {
            return List.of();
        }
        try {
            return MAPPER.convertValue(n, List.class);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("fields must be an array of objects", e);
        }
    }

    /**
     * A missing value or one that is not an array (for example a string) gives an empty list
     * instead of throwing; only real arrays reach stringList.
     */
    private static List<String> optionalStringList(JsonNode args, String field) {
        JsonNode n = args.get(field);
        if (n == null || !n.isArray()) {
            return List.of();
        }
        return stringList(args, field);
    }

    /**
     * The field must be a JSON array, though an empty one is accepted. Elements are converted with
     * asText in order, so [1,"a"] becomes ["1","a"].
     */
    private static List<String> stringList(JsonNode args, String field) {
        JsonNode n = args.get(field);
        if (n == null || !n.isArray()) {
            throw new IllegalArgumentException(field + " is required");
        }
        List<String> out = new ArrayList<>();
        n.forEach(item -> out.add(item.asText()));
        return out;
    }
}
