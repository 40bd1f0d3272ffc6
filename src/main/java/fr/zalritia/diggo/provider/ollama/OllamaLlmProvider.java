/*
 * Implements the LlmProvider contract against an Ollama server over HTTP. complete turns the
 * messages and tool specs into a non-streamed /api/chat JSON body, send posts it and parses the
 * JSON reply, and parse maps that reply to tool calls or plain text. ping and listModels share
 * tagsRequest, which uses the short five-second timeout. The base URL, model and client are fixed
 * at construction, and the only per-call state is local to each call. Transport, interrupt and
 * non-2xx failures are turned into LlmErrors exceptions.
 */
package fr.zalritia.diggo.provider.ollama;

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
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Local {@link LlmProvider} backed by an Ollama server: {@code POST /api/chat} (non-streamed,
 * with function tools) and {@code GET /api/tags} for the installed models and the ping.
 */
public final class OllamaLlmProvider implements LlmProvider {

    /** Default model when none is configured. */
    public static final String DEFAULT_MODEL = "llama3.2";

    /** Ollama's own default listen address. */
    public static final String DEFAULT_BASE = "http://localhost:11434";

    /** Local models can be slow on first load. */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(300);
    private static final Duration PING_TIMEOUT = Duration.ofSeconds(5);
    /**
     * One shared mapper serves both the instance methods and the static parse and json helpers.
     */
    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    private final String baseUrl;
    private final String model;
    private final HttpClient http;

    /** Null or blank values fall back to {@link #DEFAULT_BASE} and {@link #DEFAULT_MODEL}. */
    public OllamaLlmProvider(String baseUrl, String model) {
        this(baseUrl, model, LlmHttp.defaultHttp());
    }

    OllamaLlmProvider(String baseUrl, String model, HttpClient http) {
        String base = (baseUrl == null || baseUrl.isBlank()) ? DEFAULT_BASE : baseUrl.strip();
        this.baseUrl = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        this.model = (model == null || model.isBlank()) ? DEFAULT_MODEL : model;
        this.http = Objects.requireNonNull(http, "http");
    }

    @Override
    public LlmResponse complete(List<LlmMessage> messages, List<LlmToolSpec> tools) {
        ObjectNode body = MAPPER.createObjectNode();
        body.put("model", model);
        body.put("stream", false);
        ArrayNode out = body.putArray("messages");
        // Ollama's tool results carry no call id, only the tool name: remember which name each
        // call id stands for.
        Map<String, String> toolNames = new HashMap<>();
        // toolNames is filled while the messages are walked in order, so a tool result finds its
        // name only when the assistant call with that id comes earlier in the list; otherwise
        // tool_name is left out.
        for (LlmMessage m : messages) {
            ObjectNode n = out.addObject();
            switch (m.role()) {
                // System and assistant content that is null is sent as an empty string, while user
                // and tool content is passed as it stands.
                case SYSTEM -> n.put("role", "system").put("content", m.content() == null ? "" : m.content());
                case USER -> n.put("role", "user").put("content", m.content());
                case ASSISTANT -> {
                    n.put("role", "assistant").put("content", m.content() == null ? "" : m.content());
                    if (!m.toolCalls().isEmpty()) {
                        ArrayNode calls = n.putArray("tool_calls");
                        for (LlmToolCall call : m.toolCalls()) {
                            toolNames.put(call.id(), call.name());
                            ObjectNode fn = calls.addObject().putObject("function");
                            fn.put("name", call.name());
                            // Ollama takes the arguments as an object, not a JSON string.
                            fn.set("arguments", json(call.argumentsJson()));
                        }
                    }
                }
                case TOOL -> {
                    n.put("role", "tool").put("content", m.content());
                    String name = toolNames.get(m.toolCallId());
                    if (name != null) {
                        n.put("tool_name", name);
                    }
                }
            }
        }
        // The tools key is omitted entirely when the list is null or empty.
        if (tools != null && !tools.isEmpty()) {
            ArrayNode specs = body.putArray("tools");
            for (LlmToolSpec spec : tools) {
                ObjectNode fn = specs.addObject().put("type", "function").putObject("function");
                fn.put("name", spec.name());
                fn.put("description", spec.description() == null ? "" : spec.description());
                // json returns an empty object for null or blank text, so parameters and arguments
                // are always JSON values; malformed text throws IllegalArgumentException before
                // any request is sent.
                fn.set("parameters", json(spec.parametersJsonSchema()));
            }
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/api/chat"))
                .timeout(REQUEST_TIMEOUT)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body), StandardCharsets.UTF_8))
                .build();
        return parse(send(request));
    }

    /** The server answers its model list; a stopped server fails with a transport error. */
    @Override
    public void ping() {
        // The parsed model list is discarded; success means only that the server answered with a
        // 2xx status and valid JSON.
        send(tagsRequest());
    }

    /** Installed models from {@code /api/tags}, sorted by name. */
    @Override
    public Optional<List<LlmModel>> listModels() {
        List<LlmModel> models = new ArrayList<>();
        for (JsonNode entry : send(tagsRequest()).path("models")) {
            // name is preferred, with model as the fallback; an entry that has neither is skipped.
            String id = entry.path("name").asText(entry.path("model").asText(""));
            if (id.isBlank()) {
                continue;
            }
            // The listing names the parameter size (e.g. "8.0B"); it is the only useful hint.
            String size = entry.path("details").path("parameter_size").asText("");
            // Only the id, the display name (the same id) and the size are filled, and a blank
            // size is stored as null.
            models.add(new LlmModel(id, id, size.isBlank() ? null : size, null, null, null, null, false, null));
        }
        // Sorting is by plain string order, so "llama3.2" comes before "qwen2".
        models.sort(Comparator.comparing(LlmModel::id));
        return Optional.of(models);
    }

    private HttpRequest tagsRequest() {
        return HttpRequest.newBuilder(URI.create(baseUrl + "/api/tags")).timeout(PING_TIMEOUT).GET().build();
    }

    /** Reads {@code message}: its tool calls if any (ids made up, Ollama sends none), otherwise its text. */
    static LlmResponse parse(JsonNode root) {
        JsonNode message = root.path("message");
        List<LlmToolCall> calls = new ArrayList<>();
        int index = 0;
        for (JsonNode call : message.path("tool_calls")) {
            JsonNode fn = call.path("function");
            JsonNode args = fn.path("arguments");
            // Text arguments are kept as they are, missing or null arguments become "{}", and an
            // object is written back out as a JSON string.
            String argumentsJson = args.isTextual() ? args.asText()
                    : args.isMissingNode() || args.isNull() ? "{}" : MAPPER.writeValueAsString(args);
            String id = call.path("id").asText("");
            // index counts every call, so calls without ids get "ollama_call_0", "ollama_call_1"
            // and so on, by position.
            calls.add(new LlmToolCall(id.isBlank() ? "ollama_call_" + index : id, fn.path("name").asText(""), argumentsJson));
            index++;
        }
        if (!calls.isEmpty()) {
            return LlmResponse.toolCalls(calls);
        }
        // Tool calls win over text; with neither, the response is an empty text.
        return LlmResponse.text(message.path("content").asText(""));
    }

    private static JsonNode json(String raw) {
        if (raw == null || raw.isBlank()) {
            return MAPPER.createObjectNode();
        }
        try {
            return MAPPER.readTree(raw);
        } catch (JacksonException e) {
            throw new IllegalArgumentException("invalid JSON for Ollama request", e);
        }
    }

    private JsonNode send(HttpRequest request) {
        HttpResponse<String> response;
        try {
            response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw LlmErrors.transport(e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the error is thrown, so callers can still see
            // it.
            Thread.currentThread().interrupt();
            throw LlmErrors.interrupted(e);
        }
        // Any status outside 200 to 299, for example 404 for an unknown model, becomes an HTTP
        // error carrying the response body.
        if (response.statusCode() / 100 != 2) {
            throw LlmErrors.http(response.statusCode(), response.body(), null);
        }
        try {
            // A 2xx reply whose body is not valid JSON is reported as a transport error.
            return MAPPER.readTree(response.body());
        } catch (JacksonException e) {
            throw LlmErrors.transport(e);
        }
    }
}
