/*
 * STAND-IN, not part of Diggo: a small local HTTP server that plays the LLM APIs the Chat
 * providers call, so Chat, the provider settings ("test connection", model list) and the tool
 * loop can run without a cloud account or an Ollama install.
 *
 * Endpoints (any path prefix, e.g. /v1, is accepted):
 *   POST .../chat/completions   OpenAI / Mistral chat completions with function tool calls
 *   POST .../messages           Anthropic Messages with tool_use / tool_result blocks
 *   POST /api/chat              Ollama chat with tool calls
 *   GET  .../models             model list (OpenAI, Mistral and Anthropic fields in one document)
 *   GET  /api/tags, /api/version  Ollama model list and version
 *
 * It answers by rules from the request, never from a script: when the conversation ends with a
 * user message it calls the offered tool whose name best fits the message's words (arguments
 * taken from the message and its [UI attachment] ids); when it ends with tool results it answers
 * in prose built from those results. Point a provider at it with
 * plugins.<id>.options.baseUrl = http://127.0.0.1:PORT/v1 (OpenAI, Mistral),
 * http://127.0.0.1:PORT (Anthropic, Ollama). Run: java stubs.llm.LlmStandInServer [port].
 */
package stubs.llm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

public final class LlmStandInServer implements AutoCloseable {

    private static final ObjectMapper JSON = JsonMapper.builder().build();

    /** Verbs weigh more than nouns when matching tool names, so "add to playlist" beats "playlist tracks". */
    private static final Set<String> VERBS = Set.of("add", "create", "rename", "merge", "enrich", "suggest",
            "find", "search", "list", "get", "preview", "play", "show");
    private static final Set<String> STOP_WORDS = Set.of("a", "an", "the", "my", "me", "i", "to", "of", "in",
            "on", "for", "by", "with", "and", "or", "is", "are", "what", "which", "how", "many", "much", "do",
            "does", "please", "can", "you", "some", "any", "all", "it", "this", "that", "there", "from", "about",
            "give", "tell", "id", "track", "tracks", "library", "playlist", "playlists");
    private static final Pattern QUOTED = Pattern.compile("[\"“«']([^\"”»']+)[\"”»']");
    private static final Pattern TRACK_ID = Pattern.compile("TRACK id (\\S+?)[\\s;.(]");
    private static final Pattern PLAYLIST_ID = Pattern.compile("PLAYLIST id (\\S+?)[\\s;.(]");
    private static final Pattern TRACK_REF = Pattern.compile("(?i)\\btrack\\s+(?:id\\s+)?#?([A-Za-z0-9_:/.-]*\\d[A-Za-z0-9_:/.-]*)");
    private static final Pattern PLAYLIST_REF = Pattern.compile("(?i)\\bplaylist\\s+(?:id\\s+)?#?([A-Za-z0-9_:/.-]*\\d[A-Za-z0-9_:/.-]*)");

    private final HttpServer server;
    private final AtomicLong ids = new AtomicLong();

    private LlmStandInServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on the loopback interface; port 0 picks a free port. */
    public static LlmStandInServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        LlmStandInServer stub = new LlmStandInServer(http);
        http.createContext("/", stub::handle);
        http.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 11434;
        LlmStandInServer stub = start(port);
        System.out.println("LLM stand-in listening on http://127.0.0.1:" + stub.port());
    }

    /**
     * No API key or authorization header is checked, and routes match on how the path ends, so any
     * prefix is served; the real cloud APIs refuse a request that lacks a valid key.
     */
    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            JsonNode answer;
            if ("GET".equals(method) && path.endsWith("/api/tags")) {
                answer = ollamaTags();
            } else if ("GET".equals(method) && path.endsWith("/api/version")) {
                // The version is a fixed string rather than that of a running Ollama.
                answer = JSON.createObjectNode().put("version", "0.0.0-stand-in");
            } else if ("GET".equals(method) && path.endsWith("/models")) {
                answer = models(exchange.getRequestHeaders().containsKey("anthropic-version"));
            } else if ("POST".equals(method) && path.endsWith("/chat/completions")) {
                answer = openAi(read(exchange));
            } else if ("POST".equals(method) && path.endsWith("/messages")) {
                answer = anthropic(read(exchange));
            } else if ("POST".equals(method) && path.endsWith("/api/chat")) {
                answer = ollama(read(exchange));
            } else {
                send(exchange, 404, JSON.createObjectNode().set("error",
                        JSON.createObjectNode().put("message", "No such endpoint: " + method + " " + path)));
                return;
            }
            send(exchange, 200, answer);
        } catch (RuntimeException e) {
            // Any runtime failure, including a body that is not JSON (Jackson 3 exceptions are
            // unchecked), becomes a 400 in OpenAI's nested error shape for every format, while
            // Ollama's own API gives the error as a plain string.
            send(exchange, 400, JSON.createObjectNode().set("error",
                    JSON.createObjectNode().put("message", String.valueOf(e.getMessage()))));
        }
    }

    // ---- conversation, in one neutral shape ---------------------------------------------

    /** One turn: role user/assistant/tool, its text, and for tool turns the tool's name. */
    private record Turn(String role, String text, String toolName) {
    }

    /** One offered tool: its name and its parameter names. */
    private record Tool(String name, List<String> params) {
    }

    /** What to do next: call a tool with arguments, or say something. */
    private record Reply(String text, String toolName, ObjectNode arguments) {
    }

    /**
     * No model runs here; rules choose the reply. An empty conversation gets a greeting, a
     * trailing run of tool results is turned into prose, and otherwise the best-matching offered
     * tool is called once.
     */
    private Reply decide(List<Turn> turns, List<Tool> tools) {
        int last = turns.size() - 1;
        if (last < 0) {
            return new Reply("Hello! Ask me about your library.", null, null);
        }
        if ("tool".equals(turns.get(last).role())) {
            List<Turn> results = new ArrayList<>();
            for (int i = last; i >= 0 && "tool".equals(turns.get(i).role()); i--) {
                results.addFirst(turns.get(i));
            }
            return new Reply(answerFrom(results), null, null);
        }
        String question = turns.get(last).text() == null ? "" : turns.get(last).text();
        Tool tool = bestTool(question, tools);
        if (tool == null) {
            String offered = tools.isEmpty() ? "no tools" : String.join(", ", tools.stream().map(Tool::name).toList());
            return new Reply("I could not match your question to a Diggo tool (offered: " + offered
                    + "). Try naming what you want, e.g. \"search tracks\" or \"list playlists\".", null, null);
        }
        return new Reply(null, tool.name(), arguments(tool, question));
    }

    /** The tool with the most name words in the question (verbs count double); ties keep the offer order. */
    private static Tool bestTool(String question, List<Tool> tools) {
        // Unlike a real model, the choice is plain word counting. For "add this to my playlist",
        // add_to_playlist scores 4 (add 2, to 1, playlist 1) and get_playlist_tracks scores 1
        // (playlist only; "track" is not among the words). Name parts are stemmed for the lookup,
        // but the verb weight uses the unstemmed part, and a tool scoring 0 is never chosen.
        Set<String> words = words(question);
        Tool best = null;
        int bestScore = 0;
        for (Tool tool : tools) {
            int score = 0;
            for (String part : tool.name().toLowerCase(Locale.ROOT).split("_")) {
                if (words.contains(stem(part))) {
                    score += VERBS.contains(part) ? 2 : 1;
                }
            }
            if (score > bestScore) {
                best = tool;
                bestScore = score;
            }
        }
        return best;
    }

    /** Arguments for the parameters the tool declares, read from the question. */
    private static ObjectNode arguments(Tool tool, String question) {
        ObjectNode args = JSON.createObjectNode();
        String quoted = firstMatch(QUOTED, question);
        String trackId = firstNonNull(firstMatch(TRACK_ID, question + " "), firstMatch(TRACK_REF, question));
        String playlistId = firstNonNull(firstMatch(PLAYLIST_ID, question + " "), firstMatch(PLAYLIST_REF, question));
        String keywords = keywords(question, tool.name());
        for (String param : tool.params()) {
            switch (param) {
                case "query", "question" -> {
                    String text = quoted != null ? quoted : keywords;
                    if (!text.isBlank()) {
                        args.put(param, text);
                    }
                }
                case "name" -> args.put(param, quoted != null ? quoted : keywords.isBlank() ? "New playlist" : keywords);
                case "trackId", "seedTrackId", "keepId" -> {
                    if (trackId != null) {
                        args.put(param, trackId);
                    }
                }
                case "playlistId" -> {
                    if (playlistId != null) {
                        args.put(param, playlistId);
                    }
                }
                case "trackIds" -> {
                    ArrayNode list = args.putArray(param);
                    if (trackId != null) {
                        list.add(trackId);
                    }
                }
                default -> {
                    // other parameters are optional; the tool uses its defaults
                }
            }
        }
        return args;
    }

    /** Prose from the tool results of the last round. */
    private static String answerFrom(List<Turn> results) {
        StringBuilder out = new StringBuilder();
        for (Turn result : results) {
            JsonNode root;
            try {
                root = JSON.readTree(result.text() == null ? "" : result.text());
            } catch (RuntimeException e) {
                out.append(result.text()).append("\n");
                continue;
            }
            String tool = result.toolName() == null ? "the tool" : result.toolName();
            if (root.has("error")) {
                out.append("I could not get that from Diggo (").append(tool).append("): ")
                        .append(root.path("error").asText()).append("\n");
            } else if (root.has("pendingId")) {
                out.append("I prepared this change: ").append(root.path("summary").asText())
                        .append(". Please click Confirm in Diggo to apply it, or Cancel.\n");
            } else if (root.isArray() || root.has("tracks")) {
                JsonNode rows = root.isArray() ? root : root.path("tracks");
                int total = root.has("total") ? root.path("total").asInt() : rows.size();
                out.append("Found ").append(total).append(" track(s) with ").append(tool).append(":\n");
                int shown = 0;
                for (JsonNode row : rows) {
                    if (shown++ == 10) {
                        break;
                    }
                    out.append("- ").append(trackLine(row)).append("\n");
                }
            } else if (root.has("playlistCount") && root.path("playlists").isArray()) {
                out.append("You have ").append(root.path("playlistCount").asInt(root.path("playlists").size()))
                        .append(" playlist(s):\n");
                for (JsonNode p : root.path("playlists")) {
                    out.append("- ").append(p.path("name").asText()).append(" (")
                            .append(p.path("trackCount").asInt()).append(" tracks)\n");
                }
            } else if (root.has("results")) {
                for (JsonNode r : root.path("results")) {
                    out.append("- ").append(r.path("markdownLink").asText()).append(": ")
                            .append(shorten(r.path("text").asText(), 200)).append("\n");
                }
                if (root.path("results").isEmpty()) {
                    out.append("The Help has nothing on that yet.\n");
                }
            } else {
                if (root.has("title")) {
                    out.append(trackLine(root)).append("\n");
                }
                out.append("Here is what ").append(tool).append(" says:\n");
                for (Iterator<Map.Entry<String, JsonNode>> it = root.properties().iterator(); it.hasNext(); ) {
                    Map.Entry<String, JsonNode> field = it.next();
                    if (field.getValue().isValueNode() && !field.getValue().isNull()) {
                        out.append("- ").append(field.getKey()).append(": ").append(field.getValue().asText()).append("\n");
                    }
                }
            }
        }
        return out.toString().strip();
    }

    private static String trackLine(JsonNode row) {
        StringBuilder line = new StringBuilder();
        if (!row.path("artist").asText("").isBlank()) {
            line.append(row.path("artist").asText()).append(" – ");
        }
        line.append(row.path("title").asText(row.path("id").asText()));
        List<String> facts = new ArrayList<>();
        if (row.path("year").isNumber()) {
            facts.add(row.path("year").asText());
        }
        if (row.path("bpm").isNumber()) {
            facts.add(row.path("bpm").asText() + " BPM");
        }
        if (!row.path("key").asText("").isBlank()) {
            facts.add(row.path("key").asText());
        }
        if (!facts.isEmpty()) {
            line.append(" (").append(String.join(", ", facts)).append(")");
        }
        return line.toString();
    }

    // ---- wire formats ----------------------------------------------------------------------

    private JsonNode openAi(JsonNode body) {
        List<Turn> turns = new ArrayList<>();
        Map<String, String> callNames = new java.util.HashMap<>();
        for (JsonNode m : body.path("messages")) {
            String role = m.path("role").asText();
            for (JsonNode call : m.path("tool_calls")) {
                callNames.put(call.path("id").asText(), call.path("function").path("name").asText());
            }
            if ("system".equals(role)) {
                continue;
            }
            turns.add(new Turn(role, text(m.path("content")), callNames.get(m.path("tool_call_id").asText())));
        }
        List<Tool> tools = new ArrayList<>();
        for (JsonNode t : body.path("tools")) {
            tools.add(new Tool(t.path("function").path("name").asText(), paramNames(t.path("function").path("parameters"))));
        }
        Reply reply = decide(turns, tools);
        // The stream option is ignored: the answer is always one JSON object and never server-sent
        // events.
        ObjectNode root = JSON.createObjectNode();
        root.put("id", "chatcmpl-" + ids.incrementAndGet());
        root.put("object", "chat.completion");
        root.put("created", Instant.now().getEpochSecond());
        root.put("model", body.path("model").asText("stand-in"));
        ObjectNode choice = root.putArray("choices").addObject();
        choice.put("index", 0);
        ObjectNode message = choice.putObject("message").put("role", "assistant");
        if (reply.toolName() != null) {
            message.putNull("content");
            ObjectNode call = message.putArray("tool_calls").addObject();
            call.put("id", "call_" + ids.incrementAndGet());
            call.put("type", "function");
            call.putObject("function").put("name", reply.toolName())
                    .put("arguments", JSON.writeValueAsString(reply.arguments()));
            // At most one tool call is returned per reply, while a real model may return several
            // calls in one turn.
            choice.put("finish_reason", "tool_calls");
        } else {
            message.put("content", reply.text());
            choice.put("finish_reason", "stop");
        }
        return root;
    }

    private JsonNode anthropic(JsonNode body) {
        List<Turn> turns = new ArrayList<>();
        Map<String, String> callNames = new java.util.HashMap<>();
        for (JsonNode m : body.path("messages")) {
            String role = m.path("role").asText();
            JsonNode content = m.path("content");
            if (content.isTextual()) {
                turns.add(new Turn(role, content.asText(), null));
                continue;
            }
            StringBuilder text = new StringBuilder();
            for (JsonNode block : content) {
                switch (block.path("type").asText()) {
                    case "text" -> text.append(block.path("text").asText());
                    case "tool_use" -> callNames.put(block.path("id").asText(), block.path("name").asText());
                    case "tool_result" -> turns.add(new Turn("tool", text(block.path("content")),
                            callNames.get(block.path("tool_use_id").asText())));
                    default -> {
                    }
                }
            }
            if (!text.isEmpty()) {
                turns.add(new Turn(role, text.toString(), null));
            } else if ("assistant".equals(role)) {
                turns.add(new Turn(role, "", null));
            }
        }
        List<Tool> tools = new ArrayList<>();
        for (JsonNode t : body.path("tools")) {
            tools.add(new Tool(t.path("name").asText(), paramNames(t.path("input_schema"))));
        }
        Reply reply = decide(turns, tools);
        // The reply has no usage block, unlike the Messages API, which reports input and output
        // token counts.
        ObjectNode root = JSON.createObjectNode();
        root.put("id", "msg_" + ids.incrementAndGet());
        root.put("type", "message");
        root.put("role", "assistant");
        root.put("model", body.path("model").asText("stand-in"));
        ArrayNode content = root.putArray("content");
        if (reply.toolName() != null) {
            ObjectNode use = content.addObject();
            use.put("type", "tool_use");
            use.put("id", "toolu_" + ids.incrementAndGet());
            use.put("name", reply.toolName());
            use.set("input", reply.arguments());
            root.put("stop_reason", "tool_use");
        } else {
            content.addObject().put("type", "text").put("text", reply.text());
            root.put("stop_reason", "end_turn");
        }
        return root;
    }

    /**
     * The stream flag is ignored and one complete object is sent; Ollama's /api/chat streams
     * line-delimited chunks unless stream is false.
     */
    private JsonNode ollama(JsonNode body) {
        List<Turn> turns = new ArrayList<>();
        String lastCall = null;
        for (JsonNode m : body.path("messages")) {
            String role = m.path("role").asText();
            for (JsonNode call : m.path("tool_calls")) {
                lastCall = call.path("function").path("name").asText();
            }
            if ("system".equals(role)) {
                continue;
            }
            String toolName = m.path("tool_name").asText(null);
            turns.add(new Turn(role, text(m.path("content")), "tool".equals(role) && toolName == null ? lastCall : toolName));
        }
        List<Tool> tools = new ArrayList<>();
        for (JsonNode t : body.path("tools")) {
            tools.add(new Tool(t.path("function").path("name").asText(), paramNames(t.path("function").path("parameters"))));
        }
        Reply reply = decide(turns, tools);
        ObjectNode root = JSON.createObjectNode();
        root.put("model", body.path("model").asText("stand-in"));
        root.put("created_at", Instant.now().toString());
        ObjectNode message = root.putObject("message").put("role", "assistant");
        if (reply.toolName() != null) {
            message.put("content", "");
            message.putArray("tool_calls").addObject().putObject("function")
                    .put("name", reply.toolName()).set("arguments", reply.arguments());
        } else {
            message.put("content", reply.text());
        }
        root.put("done", true);
        root.put("done_reason", "stop");
        return root;
    }

    /**
     * One listing that satisfies the OpenAI and Mistral readers alike (each keeps its own ids);
     * an Anthropic client (anthropic-version header) gets the Claude entry only.
     */
    private static JsonNode models(boolean anthropic) {
        ObjectNode root = JSON.createObjectNode();
        root.put("object", "list");
        ArrayNode data = root.putArray("data");
        if (!anthropic) {
            model(data, "gpt-4.1-mini", "gpt-4.1-mini", "GPT 4.1 mini (stand-in)");
            model(data, "mistral-small-latest", "mistral-small", "Mistral Small (stand-in)");
        }
        model(data, "claude-sonnet-4-5", "claude-sonnet-4-5", "Claude Sonnet 4.5 (stand-in)");
        root.put("has_more", false);
        root.put("first_id", data.get(0).path("id").asText());
        root.put("last_id", "claude-sonnet-4-5");
        return root;
    }

    private static void model(ArrayNode data, String id, String name, String displayName) {
        ObjectNode m = data.addObject();
        m.put("id", id);
        m.put("object", "model");
        m.put("type", "model");
        m.put("created", 1_700_000_000L);
        m.put("created_at", "2024-01-01T00:00:00Z");
        m.put("owned_by", "stand-in");
        m.put("name", name);
        m.put("display_name", displayName);
        m.put("description", "Local LLM stand-in");
        m.put("max_context_length", 128_000);
        m.put("max_input_tokens", 128_000);
        m.putArray("aliases");
        // Only Mistral's reader looks at capabilities; the other entries leave them out so it skips them.
        if (id.startsWith("mistral")) {
            ObjectNode caps = m.putObject("capabilities");
            caps.put("completion_chat", true);
            caps.put("function_calling", true);
            caps.put("vision", false);
        }
    }

    /**
     * The list is fixed at one model, whereas Ollama lists the models pulled on the machine.
     */
    private static JsonNode ollamaTags() {
        ObjectNode root = JSON.createObjectNode();
        ObjectNode m = root.putArray("models").addObject();
        m.put("name", "llama3.2:latest");
        m.put("model", "llama3.2:latest");
        m.putObject("details").put("parameter_size", "3.2B");
        return root;
    }

    // ---- helpers ---------------------------------------------------------------------------

    private static JsonNode read(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return JSON.readTree(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = JSON.writeValueAsString(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static List<String> paramNames(JsonNode schema) {
        List<String> names = new ArrayList<>();
        schema.path("properties").propertyNames().forEach(names::add);
        return names;
    }

    /** Content as plain text: a string, or the text parts of a block array. */
    private static String text(JsonNode content) {
        if (content.isTextual()) {
            return content.asText();
        }
        StringBuilder sb = new StringBuilder();
        for (JsonNode part : content) {
            sb.append(part.isTextual() ? part.asText() : part.path("text").asText(""));
        }
        return sb.toString();
    }

    private static Set<String> words(String text) {
        Set<String> out = new LinkedHashSet<>();
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!w.isBlank()) {
                out.add(stem(w));
            }
        }
        return out;
    }

    private static String stem(String word) {
        return word.length() > 3 && word.endsWith("s") ? word.substring(0, word.length() - 1) : word;
    }

    /** The question's content words, without the attachment note, stop words and the tool's own name words. */
    private static String keywords(String question, String toolName) {
        String body = question.startsWith("[UI attachment]") && question.contains("\n\n")
                ? question.substring(question.indexOf("\n\n") + 2) : question;
        Set<String> nameWords = new LinkedHashSet<>();
        for (String part : toolName.split("_")) {
            nameWords.add(stem(part));
        }
        List<String> kept = new ArrayList<>();
        for (String w : body.split("[^\\p{L}\\p{N}:-]+")) {
            String lower = w.toLowerCase(Locale.ROOT);
            if (!lower.isBlank() && !STOP_WORDS.contains(lower) && !nameWords.contains(stem(lower))) {
                kept.add(w);
            }
        }
        return String.join(" ", kept);
    }

    private static String firstMatch(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        return m.find() ? m.group(1) : null;
    }

    private static String firstNonNull(String a, String b) {
        return a != null ? a : b;
    }

    private static String shorten(String text, int max) {
        return text.length() <= max ? text : text.substring(0, max) + "…";
    }
}
