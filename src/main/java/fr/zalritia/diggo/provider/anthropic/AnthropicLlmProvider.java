/*
 * Translates provider-neutral messages into Messages API requests and reads the reply's content
 * blocks back into text or tool calls. System messages are merged into a single top-level field,
 * and consecutive turns with the same role are folded together. complete(), ping() and
 * listModels() all go through request() and send(), which share the normalized base URL, the HTTP
 * client and the error mapping to LlmErrors. listModels() pages through the model listing, using
 * each page's last id as the next cursor, up to a fixed page cap.
 */
package fr.zalritia.diggo.provider.anthropic;

import fr.zalritia.diggo.lib.llm.LlmMessage;
import fr.zalritia.diggo.lib.llm.LlmModel;
import fr.zalritia.diggo.lib.llm.LlmProvider;
import fr.zalritia.diggo.lib.llm.LlmResponse;
import fr.zalritia.diggo.lib.llm.LlmToolCall;
import fr.zalritia.diggo.lib.llm.LlmToolSpec;
import fr.zalritia.diggo.llm.LlmErrors;
import fr.zalritia.diggo.llm.LlmHttp;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Cloud {@link LlmProvider} backed by the Anthropic Messages API ({@code POST /v1/messages},
 * {@code tool_use} / {@code tool_result} content blocks) and its Models API.
 */
public final class AnthropicLlmProvider implements LlmProvider {

    /** Default chat model when the caller does not pick one (same fallback the settings panel shows). */
    public static final String DEFAULT_MODEL = "claude-sonnet-4-5";

    /**
     * Used only when the public constructor receives a null base URL; a blank one is kept as
     * given.
     */
    private static final String DEFAULT_BASE = "https://api.anthropic.com";
    /**
     * Sent as the anthropic-version header on every request.
     */
    private static final String API_VERSION = "2023-06-01";
    /**
     * Sent as max_tokens on every completion; it is fixed and cannot be set per call.
     */
    private static final int MAX_TOKENS = 4096;
    /** Upper bound on {@code /v1/models} pages, so a server that always says has_more cannot loop forever. */
    private static final int MAX_MODEL_PAGES = 20;
    /**
     * Only completions get the long timeout; the ping and every model-list page use PING_TIMEOUT.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(120);
    private static final Duration PING_TIMEOUT = Duration.ofSeconds(15);
    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    private final String apiKey;
    private final String model;
    private final String baseUrl;
    private final HttpClient http;

    public AnthropicLlmProvider(String apiKey, String model) {
        this(apiKey, model, null);
    }

    /** Base URL from {@code plugins.anthropic.options.baseUrl}; null keeps the Anthropic API. */
    public AnthropicLlmProvider(String apiKey, String model, String baseUrl) {
        // Both public constructors get their client from LlmHttp.defaultHttp() and differ only in
        // the base URL.
        this(apiKey, model, baseUrl == null ? DEFAULT_BASE : baseUrl, LlmHttp.defaultHttp());
    }

    /** Package-private constructor taking an explicit base URL and HTTP client. */
    AnthropicLlmProvider(String apiKey, String model, String baseUrl, HttpClient http) {
        Objects.requireNonNull(apiKey, "apiKey");
        // A blank key fails at construction rather than at the first request; a null key has
        // already thrown a NullPointerException on the line above.
        if (apiKey.isBlank()) {
            throw new IllegalArgumentException("Anthropic API key is required");
        }
        this.apiKey = apiKey;
        // Unlike the key, the model is optional: null or blank falls back to DEFAULT_MODEL.
        this.model = (model == null || model.isBlank()) ? DEFAULT_MODEL : model;
        String base = Objects.requireNonNull(baseUrl, "baseUrl").strip();
        // strip() runs first, then at most one trailing slash is dropped, so request paths can
        // start with "/".
        this.baseUrl = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        this.http = Objects.requireNonNull(http, "http");
    }

    @Override
    public LlmResponse complete(List<LlmMessage> messages, List<LlmToolSpec> tools) {
        ObjectNode body = MAPPER.createObjectNode();
        body.put("model", model);
        body.put("max_tokens", MAX_TOKENS);
        // System texts are gathered from the whole list, wherever they appear, and joined by a
        // blank line. Blank ones are skipped, so "A", "", "B" becomes "A\n\nB".
        StringBuilder system = new StringBuilder();
        ArrayNode out = body.putArray("messages");
        for (LlmMessage m : messages) {
            switch (m.role()) {
                // The Messages API takes the system prompt as a top-level field, not a turn.
                case SYSTEM -> {
                    if (m.content() != null && !m.content().isBlank()) {
                        if (!system.isEmpty()) {
                            system.append("\n\n");
                        }
                        system.append(m.content());
                    }
                }
                // turn() reuses the previous user turn when there is one, so a user message right
                // after tool results lands in the same turn as those results.
                case USER -> textBlock(turn(out, "user"), m.content());
                case ASSISTANT -> {
                    ArrayNode blocks = turn(out, "assistant");
                    // Blank assistant text is dropped rather than sent as an empty text block. An
                    // assistant message with neither text nor calls still opens an assistant turn
                    // with an empty content array.
                    if (m.content() != null && !m.content().isBlank()) {
                        textBlock(blocks, m.content());
                    }
                    for (LlmToolCall call : m.toolCalls()) {
                        ObjectNode use = blocks.addObject();
                        use.put("type", "tool_use");
                        use.put("id", call.id());
                        use.put("name", call.name());
                        // The arguments string is parsed into a JSON value for input. Blank
                        // arguments become {}, and malformed JSON throws IllegalArgumentException
                        // before anything is sent.
                        use.set("input", json(call.argumentsJson()));
                    }
                }
                // Tool results travel as tool_result blocks inside a user turn; consecutive
                // results share one turn, as the API requires.
                case TOOL -> {
                    ObjectNode result = turn(out, "user").addObject();
                    result.put("type", "tool_result");
                    result.put("tool_use_id", m.toolCallId());
                    // Content is written as given, so a null result goes out as JSON null.
                    result.put("content", m.content());
                }
            }
        }
        // The system field is left out when no non-blank system text was collected.
        if (!system.isEmpty()) {
            body.put("system", system.toString());
        }
        if (tools != null && !tools.isEmpty()) {
            ArrayNode specs = body.putArray("tools");
            for (LlmToolSpec spec : tools) {
                ObjectNode t = specs.addObject();
                t.put("name", spec.name());
                t.put("description", spec.description() == null ? "" : spec.description());
                // A blank schema becomes {} here, whereas the OpenAI-format client substitutes
                // {"type":"object"}.
                t.set("input_schema", json(spec.parametersJsonSchema()));
            }
        }
        HttpRequest request = request("/v1/messages", REQUEST_TIMEOUT)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body), StandardCharsets.UTF_8))
                .build();
        return parse(send(request));
    }

    @Override
    public void ping() {
        // limit=1 keeps the probe reply small; the parsed body is discarded.
        send(request("/v1/models?limit=1", PING_TIMEOUT).GET().build());
    }

    @Override
    public Optional<List<LlmModel>> listModels() {
        List<AnthropicModelList.Entry> entries = new ArrayList<>();
        // after is null for the first page, so no after_id is sent. Each later page asks for
        // entries after the previous page's last id, URL-encoded.
        String after = null;
        // With 20 pages of up to 100 entries, at most 2000 entries are gathered. The loop stops
        // early when has_more is false or no last id came back.
        for (int page = 0; page < MAX_MODEL_PAGES; page++) {
            String path = "/v1/models?limit=100"
                    + (after == null ? "" : "&after_id=" + URLEncoder.encode(after, StandardCharsets.UTF_8));
            AnthropicModelList.Page parsed = AnthropicModelList.parsePage(send(request(path, PING_TIMEOUT).GET().build()));
            entries.addAll(parsed.entries());
            if (!parsed.hasMore() || parsed.lastId() == null) {
                break;
            }
            after = parsed.lastId();
        }
        // The Optional is always present, possibly holding an empty list. A failure on any page
        // throws from send() instead, and the entries already gathered are discarded.
        return Optional.of(AnthropicModelList.sort(entries));
    }

    /** The last turn when it has {@code role}, otherwise a new turn; returns its content array. */
    private static ArrayNode turn(ArrayNode out, String role) {
        // For example, TOOL, TOOL, USER in a row all go into one user turn as two tool_result
        // blocks and a text block, while a USER after an ASSISTANT opens a new turn.
        if (!out.isEmpty()) {
            JsonNode last = out.get(out.size() - 1);
            // The isArray check guards the cast below; every turn created here gets a content
            // array.
            if (role.equals(last.path("role").asText()) && last.path("content").isArray()) {
                return (ArrayNode) last.path("content");
            }
        }
        ObjectNode turn = out.addObject();
        turn.put("role", role);
        return turn.putArray("content");
    }

    private static void textBlock(ArrayNode blocks, String text) {
        blocks.addObject().put("type", "text").put("text", text == null ? "" : text);
    }

    private static JsonNode json(String raw) {
        if (raw == null || raw.isBlank()) {
            // An empty object, so a tool call or tool spec with nothing given sends {}.
            return MAPPER.createObjectNode();
        }
        try {
            return MAPPER.readTree(raw);
        } catch (JacksonException e) {
            throw new IllegalArgumentException("invalid JSON for Anthropic request", e);
        }
    }

    /** tool_use blocks win over text: the loop runs the tools and asks again. */
    static LlmResponse parse(JsonNode root) {
        List<LlmToolCall> calls = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        // Blocks are read in order, and several text blocks are concatenated with no separator.
        for (JsonNode block : root.path("content")) {
            switch (block.path("type").asText("")) {
                // input is re-serialized into the JSON string that LlmToolCall carries. A blank id
                // is kept as "", with no positional substitute.
                case "tool_use" -> calls.add(new LlmToolCall(block.path("id").asText(""),
                        block.path("name").asText(""), MAPPER.writeValueAsString(block.path("input"))));
                case "text" -> text.append(block.path("text").asText(""));
                default -> {
                    // thinking and other blocks are not part of the answer
                }
            }
        }
        // If any tool_use block is present, the collected text is dropped.
        return calls.isEmpty() ? LlmResponse.text(text.toString()) : LlmResponse.toolCalls(calls);
    }

    private HttpRequest.Builder request(String path, Duration timeout) {
        // The key travels in x-api-key and the version in anthropic-version on every call, model
        // listing included.
        return HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(timeout)
                .header("x-api-key", apiKey)
                .header("anthropic-version", API_VERSION)
                .header("Accept", "application/json");
    }

    private JsonNode send(HttpRequest request) {
        HttpResponse<String> response;
        try {
            response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw LlmErrors.transport(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException clears, so callers
            // still see the interruption.
            Thread.currentThread().interrupt();
            throw LlmErrors.interrupted(e);
        }
        // Any status outside 200–299 throws with the body and the retry-after value, or null;
        // java.net.http matches header names case-insensitively.
        if (response.statusCode() / 100 != 2) {
            throw LlmErrors.http(response.statusCode(), response.body(),
                    response.headers().firstValue("retry-after").orElse(null));
        }
        try {
            // A 2xx body that is not valid JSON is reported as a transport error.
            return MAPPER.readTree(response.body());
        } catch (JacksonException e) {
            throw LlmErrors.transport(e);
        }
    }
}
