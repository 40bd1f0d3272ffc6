/*
 * Wraps a JDK HttpClient so that each outgoing exchange is timed with System.nanoTime and reported
 * to HttpAccessLog under the OUT direction. A blocking send records the status or the failure
 * before returning or rethrowing. The async variants attach a completion callback to the wrapped
 * client's future. Configuration and lifecycle calls go straight to the wrapped client, which is
 * the only state held.
 */
package fr.zalritia.diggo.lib.logging;

import java.io.IOException;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.ProxySelector;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * A JDK {@link HttpClient} that writes every request it sends to the outgoing access log
 * ({@link HttpAccessLog.Direction#OUT}): status and duration on a response, the cause on a
 * failure. Everything else is delegated to the wrapped client.
 */
public final class LoggingHttpClient extends HttpClient {

    private final HttpClient delegate;

    private LoggingHttpClient(HttpClient delegate) {
        this.delegate = delegate;
    }

    /** Wraps {@code client}; a client that is already wrapped is returned as is. */
    public static HttpClient wrap(HttpClient client) {
        // Returning an already wrapped client keeps one access log line per request; wrapping it
        // again would record every exchange twice.
        if (client instanceof LoggingHttpClient) {
            return client;
        }
        return new LoggingHttpClient(client);
    }

    @Override
    public <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> handler)
            throws IOException, InterruptedException {
        // The start time is taken before delegating, and send only returns once the body handler
        // has finished, so the recorded duration covers the whole exchange.
        long t0 = System.nanoTime();
        try {
            HttpResponse<T> response = delegate.send(request, handler);
            record(request, response, t0);
            return response;
        } catch (IOException | InterruptedException | RuntimeException e) {
            recordFailure(request, t0, e);
            throw e;
        }
    }

    @Override
    public <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest request,
                                                            HttpResponse.BodyHandler<T> handler) {
        // The exchange runs exactly as the wrapped client runs it; logged only adds a callback to
        // the future it returns.
        return logged(request, delegate.sendAsync(request, handler), System.nanoTime());
    }

    @Override
    public <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest request,
                                                            HttpResponse.BodyHandler<T> handler,
                                                            HttpResponse.PushPromiseHandler<T> pushPromiseHandler) {
        return logged(request, delegate.sendAsync(request, handler, pushPromiseHandler), System.nanoTime());
    }

    private static <T> CompletableFuture<HttpResponse<T>> logged(HttpRequest request,
                                                                 CompletableFuture<HttpResponse<T>> future,
                                                                 long t0) {
        // The log line is written when the exchange completes; the caller's future is unchanged.
        future.whenComplete((response, error) -> {
            if (error != null) {
                // A failed future usually hands over a wrapper such as CompletionException, so its
                // cause is logged instead. That matches what the blocking send records for the
                // same error.
                recordFailure(request, t0, error.getCause() != null ? error.getCause() : error);
            } else {
                record(request, response, t0);
            }
        });
        // The future built by whenComplete is dropped, so an exception thrown while writing the
        // log line cannot reach the caller.
        return future;
    }

    private static void record(HttpRequest request, HttpResponse<?> response, long t0) {
        // The elapsed time is sent in nanoseconds, for example 250_000_000 when the exchange
        // finished 0.25 s after t0.
        HttpAccessLog.record(HttpAccessLog.Direction.OUT, request.method(), request.uri().toString(),
                response.statusCode(), System.nanoTime() - t0);
    }

    private static void recordFailure(HttpRequest request, long t0, Throwable cause) {
        HttpAccessLog.recordFailure(HttpAccessLog.Direction.OUT, request.method(), request.uri().toString(),
                System.nanoTime() - t0, cause);
    }

    @Override
    public Optional<CookieHandler> cookieHandler() {
        // Each accessor reports the wrapped client's own configuration, so code that inspects the
        // wrapper sees the same settings.
        return delegate.cookieHandler();
    }

    @Override
    public Optional<Duration> connectTimeout() {
        return delegate.connectTimeout();
    }

    @Override
    public Redirect followRedirects() {
        return delegate.followRedirects();
    }

    @Override
    public Optional<ProxySelector> proxy() {
        return delegate.proxy();
    }

    @Override
    public SSLContext sslContext() {
        return delegate.sslContext();
    }

    @Override
    public SSLParameters sslParameters() {
        return delegate.sslParameters();
    }

    @Override
    public Optional<Authenticator> authenticator() {
        return delegate.authenticator();
    }

    @Override
    public Version version() {
        return delegate.version();
    }

    @Override
    public Optional<Executor> executor() {
        return delegate.executor();
    }

    @Override
    public void shutdown() {
        // Lifecycle calls are forwarded, so shutting down or closing the wrapper stops the wrapped
        // client as well.
        delegate.shutdown();
    }

    @Override
    public boolean awaitTermination(Duration duration) throws InterruptedException {
        return delegate.awaitTermination(duration);
    }

    @Override
    public boolean isTerminated() {
        return delegate.isTerminated();
    }

    @Override
    public void shutdownNow() {
        delegate.shutdownNow();
    }

    @Override
    public void close() {
        delegate.close();
    }
}
