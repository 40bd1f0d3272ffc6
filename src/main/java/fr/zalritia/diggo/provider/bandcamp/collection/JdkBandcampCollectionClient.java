package fr.zalritia.diggo.provider.bandcamp.collection;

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
 * The {@link BandcampCollectionClient} on {@link HttpClient}: the two calls of
 * the collection API, sent with the session cookie, one bounded request each
 * (this class has no retry policy: the service decides what to do with a
 * saturated or failed answer). The session cookie is supplied per call so a
 * rotated value is picked up without rebuilding the client.
 */
public final class JdkBandcampCollectionClient implements BandcampCollectionClient {

    static final String SUMMARY_PATH = "/api/fan/2/collection_summary";
    static final String ITEMS_PATH = "/api/fancollection/1/collection_items";

    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    private final HttpClient http;
    private final String baseUrl;

    public JdkBandcampCollectionClient(HttpClient http, String baseUrl) {
        this.http = Objects.requireNonNull(http);
        this.baseUrl = Objects.requireNonNull(baseUrl);
    }

    @Override
    public Response summary(String cookie) throws IOException, InterruptedException {
        return send(request(SUMMARY_PATH, cookie).GET().build());
    }

    @Override
    public Response items(String cookie, long fanId, String olderThanToken, int count) throws IOException, InterruptedException {
        ObjectNode payload = MAPPER.createObjectNode();
        payload.put("fan_id", fanId);
        payload.put("older_than_token", olderThanToken);
        payload.put("count", count);
        // Built through the mapper so the token is JSON-escaped and fan_id is sent as a number.
        return send(request(ITEMS_PATH, cookie).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(payload))).build());
    }

    private HttpRequest.Builder request(String path, String cookie) throws BandcampAuthException {
        // Checked here too because the client is usable without the service's own cookie check.
        if (cookie == null || cookie.isBlank()) {
            throw new BandcampAuthException("No Bandcamp session cookie is configured");
        }
        // Every request is capped at 30 seconds; the cookie header is sent exactly as supplied.
        return HttpRequest.newBuilder(URI.create(baseUrl + path)).timeout(Duration.ofSeconds(30)).header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0").header("Accept", "application/json").header("Cookie", cookie);
    }

    private Response send(HttpRequest request) throws IOException, InterruptedException {
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        // A null body becomes empty so the parser reports an empty answer rather than failing on
        // null.
        return new Response(response.statusCode(), response.body() == null ? "" : response.body(), response.headers().firstValue("Retry-After").orElse(null));
    }
}
