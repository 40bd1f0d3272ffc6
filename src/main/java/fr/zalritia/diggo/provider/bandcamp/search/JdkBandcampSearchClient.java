package fr.zalritia.diggo.provider.bandcamp.search;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Objects;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * The {@link BandcampSearchClient} on {@link HttpClient}: one POST to the site search autocomplete
 * API, limited to tracks, whose {@code {"auto":{"results":[…]}}} answer
 * {@link BandcampSearchParser} reads. No retry: the caller decides what to do with a failed or
 * saturated answer.
 */
public final class JdkBandcampSearchClient implements BandcampSearchClient {

    /**
     * This is appended to baseUrl as is, so a baseUrl ending in a slash yields a double slash.
     */
    static final String SEARCH_PATH = "/api/bcsearch_public_api/1/autocomplete_elastic";

    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    private final HttpClient http;
    private final String baseUrl;

    public JdkBandcampSearchClient(HttpClient http, String baseUrl) {
        this.http = Objects.requireNonNull(http);
        this.baseUrl = Objects.requireNonNull(baseUrl);
    }

    @Override
    public SearchResponse search(String query) throws IOException, InterruptedException {
        ObjectNode payload = MAPPER.createObjectNode();
        // A null query is sent as an empty search text.
        payload.put("search_text", query == null ? "" : query);
        // "t" is the filter that limits results to tracks.
        payload.put("search_filter", "t");
        payload.put("full_page", false);
        // fan_id is sent as an explicit JSON null rather than omitted.
        payload.putNull("fan_id");
        // Built through the mapper so the query is JSON-escaped.
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + SEARCH_PATH))
                .timeout(Duration.ofSeconds(20))
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0")
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(payload)))
                .build();
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        // Non-200 answers are returned, not thrown; the parser and caller judge the status and
        // Retry-After.
        return new SearchResponse(response.statusCode(), response.body() == null ? "" : response.body(),
                response.headers().firstValue("Retry-After").orElse(null));
    }
}
