package fr.zalritia.diggo.provider.openai;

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
 * Cloud {@link LlmProvider} backed by the OpenAI API through {@link OpenAiCompatibleClient}.
 */
public final class OpenAiLlmProvider implements LlmProvider {

    /** Default chat model when the caller does not pick one. */
    public static final String DEFAULT_MODEL = "gpt-4.1-mini";

    private static final String DEFAULT_BASE = "https://api.openai.com/v1";

    private final OpenAiCompatibleClient client;

    public OpenAiLlmProvider(String apiKey, String model) {
        this(apiKey, model, DEFAULT_BASE, LlmHttp.defaultHttp());
    }

    /** Base URL from {@code plugins.<id>.options.baseUrl}; null keeps {@link #DEFAULT_BASE}. */
    public OpenAiLlmProvider(String apiKey, String model, String baseUrl) {
        this(apiKey, model, baseUrl == null ? DEFAULT_BASE : baseUrl, LlmHttp.defaultHttp());
    }

    /** Package-private constructor taking an explicit base URL and HTTP client. */
    OpenAiLlmProvider(String apiKey, String model, String baseUrl, HttpClient http) {
        // The key is checked before anything else: null throws NullPointerException and blank
        // throws IllegalArgumentException. So no client is ever built without a non-blank key.
        Objects.requireNonNull(apiKey, "apiKey");
        if (apiKey.isBlank()) {
            throw new IllegalArgumentException("OpenAI API key is required");
        }
        // A null or blank model falls back to the default, e.g. "  " becomes "gpt-4.1-mini".
        String m = (model == null || model.isBlank()) ? DEFAULT_MODEL : model;
        this.client = new OpenAiCompatibleClient(baseUrl, apiKey, m, http);
    }

    @Override
    public LlmResponse complete(List<LlmMessage> messages, List<LlmToolSpec> tools) {
        return client.complete(messages, tools);
    }

    @Override
    public void ping() {
        client.ping();
    }

    @Override
    public Optional<List<LlmModel>> listModels() {
        // The listing is always present, and it is filtered through OpenAiModelList, so only chat
        // models reach the settings form.
        return Optional.of(OpenAiModelList.parse(client.listModelsJson()));
    }
}
