package fr.zalritia.diggo.provider.bandcamp.search;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Objects;

/**
 * The {@link BandcampPageClient} on {@link HttpClient}: one anonymous GET of an album or track
 * page, whose HTML {@link BandcampPageParser} reads. No retry.
 */
public final class JdkBandcampPageClient implements BandcampPageClient {

    private final HttpClient http;

    public JdkBandcampPageClient(HttpClient http) {
        this.http = Objects.requireNonNull(http);
    }

    @Override
    public PageResponse fetch(String url) throws IOException, InterruptedException {
        HttpRequest request;
        try {
            // Both URI.create and the builder throw IllegalArgumentException on a bad URL or
            // scheme, which the catch below converts.
            request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(20))
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0")
                    .header("Accept", "text/html")
                    .GET()
                    .build();
        } catch (IllegalArgumentException e) {
            // A malformed page URL is an I/O failure for the caller, like an unreachable host.
            throw new IOException("Invalid Bandcamp page URL: " + url, e);
        }
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        // The status is returned as is, without throwing on non-200; a null body becomes "".
        // Retry-After is passed raw, or null when absent.
        return new PageResponse(response.statusCode(), response.body() == null ? "" : response.body(),
                response.headers().firstValue("Retry-After").orElse(null));
    }
}
