/*
 * Builds chat-completion requests from provider-neutral messages and tool specs, sends them with a
 * bearer key over the supplied HttpClient, and turns the JSON reply back into either text or tool
 * calls. Every call goes through request(), which prefixes the normalized base URL and adds the
 * auth and accept headers, then through send(), which maps transport failures, interruption,
 * non-2xx statuses and unparseable bodies to exceptions built by LlmErrors. complete() is the only
 * method that sends a body. ping() and listModelsJson() issue the same GET and differ only in
 * whether the parsed listing is returned.
 */
package fr.zalritia.diggo.llm;

import fr.zalritia.diggo.lib.llm.LlmMessage;
import fr.zalritia.diggo.lib.llm.LlmResponse;
import fr.zalritia.diggo.lib.llm.LlmToolCall;
import fr.zalritia.diggo.lib.llm.LlmToolSpec;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Client for the OpenAI "chat completions" wire format, shared by every provider that speaks it
 * (OpenAI, Mistral): {@code POST <base>/chat/completions} with function tools, and
 * {@code GET <base>/models} for the catalogue and the reachability probe.
 */
public final class OpenAiCompatibleClient {

    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    /** Chat turns can run long on big contexts; the connect timeout lives on the HttpClient. */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(120);
    /**
     * Used for both GETs on /models, the reachability probe and the model listing.
     */
    private static final Duration PING_TIMEOUT = Duration.ofSeconds(15);

    private final String baseUrl;
    private final String apiKey;
    private final String model;
    private final HttpClient http;

    /**
     * @param baseUrl API root including the version segment, e.g. {@code https://api.openai.com/v1};
     *                a trailing slash is dropped
     */
    public OpenAiCompatibleClient(String baseUrl, String apiKey, String model, HttpClient http) {
        String base = Objects.requireNonNull(baseUrl, "baseUrl").strip();
        this.baseUrl = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        // A null argument fails here with a NullPointerException naming the parameter; an empty
        // key is accepted as given.
        this.apiKey = Objects.requireNonNull(apiKey, "apiKey");
        this.model = Objects.requireNonNull(model, "model");
        this.http = Objects.requireNonNull(http, "http");
    }

    public String model() {
        return model;
    }

    /** One non-streamed completion; tool calls come back as {@link LlmResponse#toolCalls}. */
    public LlmResponse complete(List<LlmMessage> messages, List<LlmToolSpec> tools) {
        // Messages are mapped in order by message(). A null or empty tool list leaves out the
        // tools key entirely instead of sending an empty array.
        ObjectNode body = MAPPER.createObjectNode();
        body.put("model", model);
        ArrayNode out = body.putArray("messages");
        for (LlmMessage m : messages) {
            out.add(message(m));
        }
        if (tools != null && !tools.isEmpty()) {
            ArrayNode specs = body.putArray("tools");
            for (LlmToolSpec spec : tools) {
                // addObject() appends the outer {"type":"function"} wrapper and putObject()
                // returns the nested object, so name, description and parameters land under
                // "function".
                ObjectNode fn = specs.addObject().put("type", "function").putObject("function");
                fn.put("name", spec.name());
                fn.put("description", spec.description() == null ? "" : spec.description());
                // A blank schema becomes {"type":"object"}; a malformed one throws
                // IllegalArgumentException before any request is sent.
                fn.set("parameters", schema(spec.parametersJsonSchema()));
            }
        }
        HttpRequest request = request("/chat/completions", REQUEST_TIMEOUT)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body), StandardCharsets.UTF_8))
                .build();
        // HTTP and parse failures have already been thrown by send(), so parseCompletion only ever
        // sees a parsed 2xx body.
        return parseCompletion(send(request));
    }

    /** Cheap authenticated call: the model listing. Throws {@link fr.zalritia.diggo.lib.llm.LlmException} on failure. */
    public void ping() {
        // The parsed listing is discarded; only the absence of an exception matters.
        send(request("/models", PING_TIMEOUT).GET().build());
    }

    /** Raw {@code GET /models} listing, parsed by each provider's model-list filter. */
    public JsonNode listModelsJson() {
        return send(request("/models", PING_TIMEOUT).GET().build());
    }

    private HttpRequest.Builder request(String path, Duration timeout) {
        // The path is appended verbatim, so callers pass it with its leading slash.
        return HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(timeout)
                .header("Authorization", "Bearer " + apiKey)
                .header("Accept", "application/json");
    }

    private JsonNode send(HttpRequest request) {
        HttpResponse<String> response;
        try {
            response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw LlmErrors.transport(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which catching InterruptedException clears, so callers
            // further up still see the interruption.
            Thread.currentThread().interrupt();
            throw LlmErrors.interrupted(e);
        }
        // Integer division buckets the status: 204 gives 2 and passes, while 301 gives 3 and 429
        // gives 4, and both of those throw. The Retry-After value, or null, is handed on with the
        // body.
        if (response.statusCode() / 100 != 2) {
            throw LlmErrors.http(response.statusCode(), response.body(),
                    response.headers().firstValue("Retry-After").orElse(null));
        }
        try {
            // A 2xx reply whose body is not valid JSON is reported as a transport error, the same
            // as a network failure.
            return MAPPER.readTree(response.body());
        } catch (JacksonException e) {
            throw LlmErrors.transport(e);
        }
    }

    private static ObjectNode message(LlmMessage m) {
        ObjectNode n = MAPPER.createObjectNode();
        switch (m.role()) {
            // System and assistant content default to "" when null. User and tool content are
            // written as given, so a null there goes out as JSON null.
            case SYSTEM -> n.put("role", "system").put("content", m.content() == null ? "" : m.content());
            case USER -> n.put("role", "user").put("content", m.content());
            case ASSISTANT -> {
                n.put("role", "assistant");
                n.put("content", m.content() == null ? "" : m.content());
                // tool_calls is written only when the assistant turn has calls, so a plain
                // assistant reply carries just role and content.
                if (!m.toolCalls().isEmpty()) {
                    ArrayNode calls = n.putArray("tool_calls");
                    for (LlmToolCall call : m.toolCalls()) {
                        ObjectNode c = calls.addObject();
                        c.put("id", call.id());
                        c.put("type", "function");
                        ObjectNode fn = c.putObject("function");
                        fn.put("name", call.name());
                        // The wire format carries the arguments as a JSON string, not an object.
                        fn.put("arguments", call.argumentsJson() == null || call.argumentsJson().isBlank()
                                ? "{}" : call.argumentsJson());
                    }
                }
            }
            // tool_call_id ties this result to the id of the assistant tool call it answers.
            case TOOL -> n.put("role", "tool").put("tool_call_id", m.toolCallId()).put("content", m.content());
        }
        return n;
    }

    private static JsonNode schema(String json) {
        if (json == null || json.isBlank()) {
            return MAPPER.createObjectNode().put("type", "object");
        }
        try {
            return MAPPER.readTree(json);
        } catch (JacksonException e) {
            throw new IllegalArgumentException("invalid tool parameter schema", e);
        }
    }

    /** Reads {@code choices[0].message}: its tool calls if any, otherwise its text. */
    static LlmResponse parseCompletion(JsonNode root) {
        // path() never returns null. A reply with no choices, an empty array or no message
        // therefore yields missing nodes: the loop below runs zero times and text() returns "".
        JsonNode message = root.path("choices").path(0).path("message");
        List<LlmToolCall> calls = new ArrayList<>();
        int index = 0;
        for (JsonNode call : message.path("tool_calls")) {
            JsonNode fn = call.path("function");
            JsonNode args = fn.path("arguments");
            // Most servers send a JSON string; some send the object itself.
            String argumentsJson = args.isTextual() ? args.asText() : args.isMissingNode() || args.isNull()
                    ? "{}" : MAPPER.writeValueAsString(args);
            String id = call.path("id").asText("");
            // A blank or absent id is replaced by the call's position, so the third call becomes
            // call_2. index counts every call, not only those that need a substitute.
            calls.add(new LlmToolCall(id.isBlank() ? "call_" + index : id, fn.path("name").asText(""), argumentsJson));
            index++;
        }
        // When any tool call is present, the message's text content is ignored.
        if (!calls.isEmpty()) {
            return LlmResponse.toolCalls(calls);
        }
        return LlmResponse.text(text(message.path("content")));
    }

    /** Content is a string, or (reasoning models) an array of typed chunks whose text parts are joined. */
    private static String text(JsonNode content) {
        if (content.isTextual()) {
            return content.asText();
        }
        StringBuilder sb = new StringBuilder();
        // Chunks that are neither strings nor typed "text" are skipped. Iterating a missing or
        // null content yields no chunks, so the result is "".
        for (JsonNode chunk : content) {
            if (chunk.isTextual()) {
                sb.append(chunk.asText());
            } else if ("text".equals(chunk.path("type").asText(""))) {
                sb.append(chunk.path("text").asText(""));
            }
        }
        return sb.toString();
    }
}
