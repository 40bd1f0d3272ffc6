/*
 * Builds an MCP server on the streamable HTTP servlet transport and registers a fixed list of
 * library tools, each backed by one DiggoToolService created from the given context. start wires a
 * single JSON mapper into both the transport and the tool results, then builds the sync server
 * around that transport. servlet exposes the transport so an outer servlet can forward HTTP
 * requests into it, and close shuts down the sync server before destroying the transport. Every
 * tool call passes through invoke, which turns the handler's return value into JSON text plus
 * structured content, or into an error result. Small helpers coerce loosely typed JSON arguments
 * into strings, ints, booleans and lists, applying defaults when values are missing.
 */
package fr.zalritia.diggo.mcp;

import fr.zalritia.diggo.core.tools.DiggoToolContext;
import fr.zalritia.diggo.core.tools.DiggoToolService;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.json.jackson3.JacksonMcpJsonMapper;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.server.transport.HttpServletStreamableServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;

import jakarta.servlet.http.HttpServlet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import tools.jackson.databind.json.JsonMapper;

/**
 * Streamable HTTP MCP server embedded in Diggo (MCP Java SDK, Jackson 3 mapper).
 */
public final class DiggoMcpServer implements AutoCloseable {

    /**
     * The transport is built with this path as its MCP endpoint, so requests must arrive under it
     * to be handled.
     */
    public static final String ENDPOINT = "/mcp";

    /**
     * The transport is also the HttpServlet returned by servlet(), so it both receives HTTP
     * requests and carries protocol messages for syncServer.
     */
    private final HttpServletStreamableServerTransportProvider transport;
    private final McpSyncServer syncServer;

    /**
     * Private so that instances come only from start, where transport and server are built
     * together.
     */
    private DiggoMcpServer(HttpServletStreamableServerTransportProvider transport, McpSyncServer syncServer) {
        this.transport = transport;
        this.syncServer = syncServer;
    }

    /**
     * Each call creates a new service, mapper, transport and server, so two calls give independent
     * servers that share only the context.
     */
    public static DiggoMcpServer start(DiggoToolContext context) {
        Objects.requireNonNull(context, "context");
        DiggoToolService service = new DiggoToolService(context);
        // The same mapper is passed to the transport and to every tool, so the text output built
        // in invoke uses the same serialization as protocol messages.
        McpJsonMapper jsonMapper = new JacksonMcpJsonMapper(JsonMapper.builder().build());

        HttpServletStreamableServerTransportProvider transport =
                HttpServletStreamableServerTransportProvider.builder()
                        .jsonMapper(jsonMapper)
                        .mcpEndpoint(ENDPOINT)
                        .build();

        // Only the tools capability is advertised, and the name and version given here are what
        // clients receive as server info.
        McpSyncServer syncServer = McpServer.sync(transport)
                .serverInfo("diggo", "0.1.6")
                .capabilities(McpSchema.ServerCapabilities.builder().tools(true).build())
                .tools(buildTools(service, jsonMapper))
                .build();

        return new DiggoMcpServer(transport, syncServer);
    }

    /**
     * Returns the transport itself, because the provider is an HttpServlet; DiggoMcpAccessServlet
     * calls service on this object for each request it lets through.
     */
    public HttpServlet servlet() {
        return transport;
    }

    public McpSyncServer syncServer() {
        return syncServer;
    }

    /** Names of tools advertised to MCP clients. */
    public List<String> toolNames() {
        // Reads the list back from the live server, so it reflects exactly what buildTools
        // registered.
        return syncServer.listTools().stream().map(McpSchema.Tool::name).toList();
    }

    @Override
    public void close() {
        // Tries a graceful shutdown first and falls back to an immediate close if that throws a
        // RuntimeException; the transport is destroyed afterwards unless the fallback close itself
        // throws.
        try {
            syncServer.closeGracefully();
        } catch (RuntimeException ignored) {
            syncServer.close();
        }
        transport.destroy();
    }

    /**
     * Each entry pairs a tool name, a description shown to clients, a JSON input schema and a
     * handler that reads arguments and calls one service method. The preview tools return an
     * applyToken that the matching apply tool takes as its only argument.
     */
    private static List<McpServerFeatures.SyncToolSpecification> buildTools(DiggoToolService service, McpJsonMapper jsonMapper) {
        List<McpServerFeatures.SyncToolSpecification> tools = new ArrayList<>();
        tools.add(tool("library_status", "Active library provider, capabilities, write gates",
                Map.of("type", "object", "properties", Map.of()),
                req -> service.libraryStatus(), service, jsonMapper));
        tools.add(tool("diggoscore_status", "Read-only Diggoscore grade (A–E), factors, familiesIncluded, relative markdownLink ([Cleanup](/cleanup)). Coaching/links only — Chat/MCP cannot mutate the library.",
                Map.of("type", "object", "properties", Map.of()),
                req -> service.diggoscoreStatus(), service, jsonMapper));
        tools.add(tool("cleanup_overview", "Read-only cleanup dashboard sections/issues with relative markdownLink deep links (section: metadata|inconsistencies|files|db; onlyNonZero default true). Coaching/links only — Chat/MCP cannot mutate the library.",
                schema(Map.of(
                        "section", prop("string", "metadata | inconsistencies | files | db"),
                        "onlyNonZero", prop("boolean", "Omit zero-count issues (default true)")
                ), List.of()),
                req -> {
                    // When section is absent it is passed as an empty string, and when onlyNonZero
                    // is absent it is passed as null, leaving the service to apply the default
                    // described in the schema.
                    Map<String, Object> a = args(req);
                    return service.cleanupOverview(stringArg(a, "section", ""), boolArg(a, "onlyNonZero"));
                }, service, jsonMapper));
        tools.add(tool("cleanup_advice", "Read-only cleanup coaching: Diggoscore drag + cheapest easy win, with relative markdownLink deep links. Prefer first when the user asks what to clean. Coaching/links only — Chat/MCP cannot mutate the library; point users at /cleanup.",
                Map.of("type", "object", "properties", Map.of()),
                req -> service.cleanupAdvice(), service, jsonMapper));
        tools.add(tool("diggo_help", "Read-only. Diggo's own user documentation (Help), in the user's language: excerpts for how-to / what-is questions about Diggo itself, plus relative markdownLink deep links to /help pages. Pass 1–4 keywords as question.",
                schema(Map.of(
                        "question", prop("string", "1–4 keywords or a short question"),
                        "lang", prop("string", "en | fr (default: Diggo UI language)")
                ), List.of("question")),
                req -> {
                    Map<String, Object> a = args(req);
                    return service.diggoHelp(stringArg(a, "question", ""), stringArg(a, "lang", ""));
                }, service, jsonMapper));
        // The search handler forwards a filtered copy of the raw argument map instead of typed
        // values, so filter, sort and limit handling happens in the service.
        tools.add(tool("search_tracks", "Search the library (Diggo query + optional filters/sort). Oldest/newest without year → sort=date_added. Returns {tracks,total,limit} with year+dateAdded; set includeFacets for facet counts.",
                schema(Map.of(
                        "query", prop("string", "Diggo query / free text"),
                        "filters", Map.of("type", "object", "description", "Structured filters (genre, key, bpm, rating, year, artwork, …)"),
                        "sort", prop("string", "date_added|year|bpm|title|artist|genre|rating|duration|key"),
                        "dir", prop("string", "asc|desc"),
                        "limit", prop("integer", "Max results (default 20, max 200)"),
                        "playlistId", prop("string", "Scope to playlist"),
                        "folderId", prop("string", "Scope to FS folder"),
                        "includeFacets", prop("boolean", "Include facet buckets (default false)")
                ), List.of()),
                req -> service.searchTracks(searchArgs(args(req))), service, jsonMapper));
        tools.add(tool("get_track", "Track detail by id",
                schema(Map.of("trackId", prop("string", "Track id")), List.of("trackId")),
                req -> service.getTrack(stringArg(args(req), "trackId", "")), service, jsonMapper));
        tools.add(tool("list_playlists", "Playlist tree with playlistCount / flat playlists (folder:true = folder, not a playlist)",
                Map.of("type", "object", "properties", Map.of()),
                req -> service.listPlaylists(), service, jsonMapper));
        tools.add(tool("playlist_tracks", "Tracks in a playlist",
                schema(Map.of("playlistId", prop("string", "Playlist id")), List.of("playlistId")),
                req -> service.playlistTracks(stringArg(args(req), "playlistId", "")), service, jsonMapper));
        tools.add(tool("find_duplicates", "Find duplicate groups by match template",
                schema(Map.of("matchTemplate", prop("string", "e.g. {artist},{title}")), List.of()),
                req -> service.findDuplicates(stringArg(args(req), "matchTemplate", "")), service, jsonMapper));
        tools.add(tool("tracks_under_folder", "Tracks under a File System browse folder id",
                schema(Map.of("folderId", prop("string", "Folder id")), List.of("folderId")),
                req -> service.tracksUnderFolder(stringArg(args(req), "folderId", "")), service, jsonMapper));
        tools.add(tool("preview_metadata", "Preview metadata edits; returns applyToken",
                schema(Map.of(
                        "trackId", prop("string", "Track id"),
                        "fields", Map.of("type", "array", "description", "List of {field,value} (field = TITLE, ARTIST, …)",
                                "items", Map.of("type", "object",
                                        "properties", Map.of("field", Map.of("type", "string"),
                                                "value", Map.of("type", "string"))))
                ), List.of("trackId", "fields")),
                req -> service.previewMetadata(stringArg(args(req), "trackId", ""), fieldsArg(args(req))), service, jsonMapper));
        tools.add(tool("apply_metadata", "Apply a preview_metadata token",
                schema(Map.of("applyToken", prop("string", "Token from preview_metadata")), List.of("applyToken")),
                req -> service.applyMetadata(stringArg(args(req), "applyToken", "")), service, jsonMapper));
        tools.add(tool("preview_merge", "Preview merging removeId into keepId; returns applyToken",
                schema(Map.of(
                        "keepId", prop("string", "Track id to keep"),
                        "removeId", prop("string", "Track id to merge away"),
                        "cueStrategy", prop("string", "KEEP_KEPT | KEEP_REMOVED | MERGE_ALL")
                ), List.of("keepId", "removeId")),
                req -> {
                    Map<String, Object> a = args(req);
                    // If cueStrategy is omitted it defaults to KEEP_KEPT here, before the service
                    // sees it.
                    return service.previewMerge(stringArg(a, "keepId", ""), stringArg(a, "removeId", ""),
                            stringArg(a, "cueStrategy", "KEEP_KEPT"));
                }, service, jsonMapper));
        tools.add(tool("apply_merge", "Apply a preview_merge token",
                schema(Map.of("applyToken", prop("string", "Token from preview_merge")), List.of("applyToken")),
                req -> service.applyMerge(stringArg(args(req), "applyToken", "")), service, jsonMapper));
        tools.add(tool("preview_rename", "Preview rename for track ids; returns applyToken",
                schema(Map.of(
                        "trackIds", Map.of("type", "array", "items", Map.of("type", "string"), "description", "Track ids to rename"),
                        "template", prop("string", "Optional naming template override")
                ), List.of("trackIds")),
                req -> {
                    Map<String, Object> a = args(req);
                    return service.previewRename(stringListArg(a, "trackIds"), stringArg(a, "template", ""));
                }, service, jsonMapper));
        tools.add(tool("apply_rename", "Apply a preview_rename token",
                schema(Map.of("applyToken", prop("string", "Token from preview_rename")), List.of("applyToken")),
                req -> service.applyRename(stringArg(args(req), "applyToken", "")), service, jsonMapper));
        tools.add(tool("preview_enrich", "Preview enrich from a source; returns applyToken",
                schema(Map.of(
                        "trackId", prop("string", "Track id"),
                        "source", prop("string", "Enrich source name (optional)"),
                        "candidateIndex", prop("integer", "Candidate index (default 0)")
                ), List.of("trackId")),
                req -> {
                    Map<String, Object> a = args(req);
                    // A missing or non-numeric candidateIndex becomes 0 through intArg.
                    return service.previewEnrich(stringArg(a, "trackId", ""), stringArg(a, "source", ""),
                            intArg(a, "candidateIndex", 0));
                }, service, jsonMapper));
        tools.add(tool("apply_enrich", "Apply a preview_enrich token",
                schema(Map.of("applyToken", prop("string", "Token from preview_enrich")), List.of("applyToken")),
                req -> service.applyEnrich(stringArg(args(req), "applyToken", "")), service, jsonMapper));
        tools.add(tool("preview_playlist_add", "Preview adding a track to a playlist; returns applyToken",
                schema(Map.of(
                        "trackId", prop("string", "Track id"),
                        "playlistId", prop("string", "Playlist id")
                ), List.of("trackId", "playlistId")),
                req -> {
                    Map<String, Object> a = args(req);
                    return service.previewPlaylistAdd(stringArg(a, "trackId", ""), stringArg(a, "playlistId", ""));
                }, service, jsonMapper));
        tools.add(tool("apply_playlist_add", "Apply a preview_playlist_add token",
                schema(Map.of("applyToken", prop("string", "Token from preview_playlist_add")), List.of("applyToken")),
                req -> service.applyPlaylistAdd(stringArg(args(req), "applyToken", "")), service, jsonMapper));
        return tools;
    }

    /**
     * Builds the advertised Tool from the name, description and schema, then wraps the handler so
     * that the exchange argument is discarded and every call goes through invoke.
     */
    private static McpServerFeatures.SyncToolSpecification tool(String name,
            String description,
            Map<String, Object> inputSchema,
            Function<McpSchema.CallToolRequest, Object> handler,
            DiggoToolService ignored,
            McpJsonMapper jsonMapper) {
        McpSchema.Tool tool = McpSchema.Tool.builder().name(name).description(description).inputSchema(inputSchema).build();
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler((exchange, request) -> invoke(handler, request, jsonMapper))
                .build();
    }

    /**
     * Catches any exception, including a serialization failure, and returns it as an isError
     * result instead of letting it propagate. For example, a handler throwing
     * IllegalArgumentException("Unknown track") yields text "Unknown track" with isError true;
     * when the message is null, toString supplies the exception's class name instead.
     */
    private static McpSchema.CallToolResult invoke(Function<McpSchema.CallToolRequest, Object> handler,
            McpSchema.CallToolRequest request,
            McpJsonMapper jsonMapper) {
        try {
            // The same result object is written as JSON text and also attached as
            // structuredContent, so both forms carry identical data.
            Object result = handler.apply(request);
            String text = jsonMapper.writeValueAsString(result);
            // Store structured payload directly (same bean as the text JSON).
            return McpSchema.CallToolResult.builder()
                    .addTextContent(text)
                    .structuredContent(result)
                    .build();
        } catch (Exception e) {
            return McpSchema.CallToolResult.builder()
                    .addTextContent(e.getMessage() != null ? e.getMessage() : e.toString())
                    .isError(true)
                    .build();
        }
    }

    /**
     * Leaves out the required key when the list is null or empty. For example,
     * schema(Map.of("trackId", p), List.of("trackId")) gives {type: object, properties: {trackId:
     * p}, required: [trackId]}, while List.of() gives only type and properties.
     */
    private static Map<String, Object> schema(Map<String, Object> properties, List<String> required) {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        schema.put("properties", properties);
        if (required != null && !required.isEmpty()) {
            schema.put("required", required);
        }
        return schema;
    }

    /**
     * Map.of throws on null values, so both type and description must be non-null.
     */
    private static Map<String, Object> prop(String type, String description) {
        return Map.of("type", type, "description", description);
    }

    /**
     * A request without arguments becomes an empty map, so the helpers below read every key as
     * missing and fall back to their defaults.
     */
    private static Map<String, Object> args(McpSchema.CallToolRequest request) {
        return request.arguments() != null ? request.arguments() : Map.of();
    }

    /** Only forward known, non-null search fields. */
    private static Map<String, Object> searchArgs(Map<String, Object> args) {
        // Keys outside the fixed list, and keys whose value is null, are dropped; the remaining
        // values are passed on unconverted. For example, {query: "house", limit: null, foo: 1}
        // becomes {query: "house"}.
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : List.of("query", "filters", "sort", "dir", "limit", "playlistId", "folderId", "includeFacets")) {
            if (args.containsKey(key) && args.get(key) != null) {
                out.put(key, args.get(key));
            }
        }
        return out;
    }

    /**
     * Only a missing or null value yields the default; other values are stringified, so 5 becomes
     * "5" and an empty string is kept as given.
     */
    private static String stringArg(Map<String, Object> args, String key, String defaultValue) {
        Object v = args.get(key);
        return v == null ? defaultValue : String.valueOf(v);
    }

    /**
     * Numbers are truncated through intValue, so 12.9 gives 12; other values are parsed as text,
     * so "7" gives 7, while "abc" or "7.5" fall back to the default.
     */
    private static int intArg(Map<String, Object> args, String key, int defaultValue) {
        Object v = args.get(key);
        if (v instanceof Number n) {
            return n.intValue();
        }
        if (v == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(String.valueOf(v));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Returns null rather than false for a missing value, so the caller can tell absent from
     * false. Non-boolean values are parsed as text, where only "true" in any letter case gives
     * true, so "yes" gives false.
     */
    private static Boolean boolArg(Map<String, Object> args, String key) {
        Object v = args.get(key);
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean b) {
            return b;
        }
        return Boolean.parseBoolean(String.valueOf(v));
    }

    /**
     * A non-list value gives an empty list, and items that are not maps are skipped. A missing
     * field or value key is simply left out of its row, so [{field: "TITLE"}] gives one row
     * holding only field, and an empty map item gives an empty row.
     */
    private static List<Map<String, String>> fieldsArg(Map<String, Object> args) {
        Object raw = args.get("fields");
        if (raw instanceof List<?> list) {
            List<Map<String, String>> out = new ArrayList<>();
            for (Object item : list) {
                if (item instanceof Map<?, ?> map) {
                    Map<String, String> row = new LinkedHashMap<>();
                    Object field = map.get("field");
                    Object value = map.get("value");
                    if (field != null) {
                        row.put("field", String.valueOf(field));
                    }
                    if (value != null) {
                        row.put("value", String.valueOf(value));
                    }
                    out.add(row);
                }
            }
            return out;
        }
        return List.of();
    }

    /**
     * Null items are dropped and the rest are stringified; a value that is not a list, such as a
     * single string "t1", gives an empty list rather than a one-element list.
     */
    private static List<String> stringListArg(Map<String, Object> args, String key) {
        Object raw = args.get(key);
        if (raw instanceof List<?> list) {
            List<String> out = new ArrayList<>();
            for (Object item : list) {
                if (item != null) {
                    out.add(String.valueOf(item));
                }
            }
            return out;
        }
        return List.of();
    }
}
