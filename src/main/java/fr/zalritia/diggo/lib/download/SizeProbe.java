package fr.zalritia.diggo.lib.download;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.OptionalLong;

/**
 * Shared cheap Content-Length probe usable by {@link Downloader#probeSize}:
 * a HEAD request reports the size without downloading a byte.
 * Best-effort by contract — any failure (network, non-2xx, missing or unusable
 * header) collapses to {@link OptionalLong#empty()}, never a thrown exception.
 */
public final class SizeProbe {

    private SizeProbe() {
    }

    /**
     * A best-effort {@code Content-Length} of {@code uri}.
     *
     * @param http the HTTP client to use
     * @param uri the file URI to probe
     * @param headers request headers to send, null for none
     * @return the size in bytes, or empty when it cannot be determined reliably
     */
    public static OptionalLong headContentLength(HttpClient http, URI uri, Map<String, String> headers) {
        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder(uri)
                    .method("HEAD", HttpRequest.BodyPublishers.noBody())
                    // Bounded wait so a hung server cannot stall the caller.
                    .timeout(Duration.ofSeconds(15));
            if (headers != null) {
                headers.forEach(builder::header);
            }
            HttpResponse<Void> response = http.send(builder.build(),
                    HttpResponse.BodyHandlers.discarding());
            int code = response.statusCode();
            if (code < 200 || code >= 300) {
                return OptionalLong.empty();
            }
            long length = response.headers().firstValueAsLong("Content-Length").orElse(-1);
            // A zero length is treated as unknown too, so an empty or unreported size never counts
            // as trusted.
            return length > 0 ? OptionalLong.of(length) : OptionalLong.empty();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller's cancellation still sees it.
            Thread.currentThread().interrupt();
            return OptionalLong.empty();
        } catch (IOException | RuntimeException e) {
            // Covers I/O errors, invalid redirect targets and timeouts:
            // a probe must never throw.
            return OptionalLong.empty();
        }
    }
}
