package fr.zalritia.diggo.lib.download.bandcamp;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

/**
 * NewPipe {@link Downloader} transport over a JDK {@link HttpClient}.
 */
public final class JdkNewPipeDownloader extends Downloader {

    private static final String USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0";

    private final HttpClient http;

    public JdkNewPipeDownloader(HttpClient http) {
        this.http = Objects.requireNonNull(http);
    }

    @Override
    public Response execute(Request request) throws IOException, ReCaptchaException {
        byte[] data = request.dataToSend();
        HttpRequest.BodyPublisher body = data == null
                ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofByteArray(data);
        HttpRequest.Builder builder;
        try {
            builder = HttpRequest.newBuilder(URI.create(request.url()))
                    .timeout(Duration.ofSeconds(30))
                    .method(request.httpMethod(), body);
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid URL: " + request.url(), e);
        }
        boolean userAgentSet = false;
        for (Map.Entry<String, List<String>> header : request.headers().entrySet()) {
            userAgentSet |= "User-Agent".equalsIgnoreCase(header.getKey());
            for (String value : header.getValue()) {
                builder.header(header.getKey(), value);
            }
        }
        if (!userAgentSet) {
            builder.header("User-Agent", USER_AGENT);
        }
        HttpResponse<String> response;
        try {
            response = http.send(builder.build(), HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            // The interrupt flag is restored; NewPipe only knows IOException for a broken fetch.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while fetching " + request.url(), e);
        }
        // A rate limit is reported the way NewPipe expects it, as a challenge.
        if (response.statusCode() == 429) {
            throw new ReCaptchaException("HTTP 429 (rate limited)", request.url());
        }
        return new Response(response.statusCode(), null, response.headers().map(), response.body(),
                response.uri().toString());
    }
}
