package fr.zalritia.diggo.provider.mistral;

import fr.zalritia.diggo.lib.llm.LlmMessage;
import fr.zalritia.diggo.lib.llm.LlmModel;
import fr.zalritia.diggo.lib.llm.LlmProvider;
import fr.zalritia.diggo.lib.llm.LlmResponse;
import fr.zalritia.diggo.lib.llm.LlmToolSpec;
import fr.zalritia.diggo.llm.LlmHttp;
import fr.zalritia.diggo.llm.OpenAiCompatibleClient;

import java.net.http.HttpClient;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Mistral chat provider — wraps the OpenAI-compatible client against Mistral's
 * endpoint ({@code https://api.mistral.ai/v1}).
 */
public final class MistralLlmProvider implements LlmProvider {

    /** Default model when none is configured. */
    public static final String DEFAULT_MODEL = "mistral-small-latest";

    private static final String DEFAULT_BASE = "https://api.mistral.ai/v1";

    private final OpenAiCompatibleClient client;

    public MistralLlmProvider(String apiKey, String model) {
        this(apiKey, model, DEFAULT_BASE, LlmHttp.defaultHttp());
    }

    /** Base URL from {@code plugins.<id>.options.baseUrl}; null keeps {@link #DEFAULT_BASE}. */
    public MistralLlmProvider(String apiKey, String model, String baseUrl) {
        this(apiKey, model, baseUrl == null ? DEFAULT_BASE : baseUrl, LlmHttp.defaultHttp());
    }

    /** Test/internal constructor: inject the base URL and HTTP client. */
    MistralLlmProvider(String apiKey, String model, String baseUrl, HttpClient http) {
        // A null key fails with NullPointerException, a blank one with IllegalArgumentException,
        // so no client is built without a usable key.
        Objects.requireNonNull(apiKey, "apiKey");
        if (apiKey.isBlank()) {
            throw new IllegalArgumentException("Mistral API key is required");
        }
        // Null or blank model falls back to DEFAULT_MODEL, e.g. "  " becomes
        // "mistral-small-latest".
        String m = (model == null || model.isBlank()) ? DEFAULT_MODEL : model;
        this.client = new OpenAiCompatibleClient(baseUrl, apiKey, m, http);
    }

    @Override public LlmResponse complete(List<LlmMessage> messages, List<LlmToolSpec> tools) {
        return client.complete(messages, tools);
    }

    /** Liveness probe. */
    @Override public void ping() {
        client.ping();
    }

    /** Live model listing, reduced to the selectable set. */
    @Override public Optional<List<LlmModel>> listModels() {
        // Each call fetches the listing again; any failure from the client propagates to the
        // caller.
        return Optional.of(MistralModelList.parse(client.listModelsJson()));
    }
}
