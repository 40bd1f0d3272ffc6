package fr.zalritia.diggo.llm;

import fr.zalritia.diggo.lib.logging.LoggingHttpClient;

import java.net.http.HttpClient;
import java.time.Duration;

/**
 * HTTP client factory for the LLM providers. Always builds a JDK
 * {@link HttpClient} wrapped in {@link LoggingHttpClient}.
 */
public final class LlmHttp {

    private LlmHttp() {
    }

    /** The default production client: JDK client with connect timeout, logging-wrapped. */
    public static HttpClient defaultHttp() {
        return LoggingHttpClient.wrap(HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .build());
    }
}
