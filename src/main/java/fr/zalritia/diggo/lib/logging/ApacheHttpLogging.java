/*
 * Hooks outgoing Apache HttpClient requests into HttpAccessLog. It adds an exec interceptor that
 * times each call and records either the response status or the failure.
 */
package fr.zalritia.diggo.lib.logging;

import java.io.IOException;

import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpException;

public final class ApacheHttpLogging {

    private static final String ID = "diggo-http-access-log";

    private ApacheHttpLogging() {
    }

    /**
     * Adds the access-log interceptor as the first exec interceptor: every outgoing
     * request is logged with its status and duration, failures are logged and rethrown.
     */
    public static HttpClientBuilder install(HttpClientBuilder builder) {
        return builder.addExecInterceptorFirst(ID, (request, scope, chain) -> {
            // Timing starts before the rest of the chain runs, so the duration covers any later
            // interceptors and the network call.
            long t0 = System.nanoTime();
            String host = scope.route.getTargetHost().toURI();
            // Target host URI plus request path; HttpAccessLog.target later strips the scheme,
            // query and fragment.
            String url = host + request.getPath();
            try {
                ClassicHttpResponse response = chain.proceed(request, scope);
                HttpAccessLog.record(HttpAccessLog.Direction.OUT, request.getMethod(), url,
                        response.getCode(), System.nanoTime() - t0);
                return response;
            } catch (IOException | HttpException | RuntimeException e) {
                HttpAccessLog.recordFailure(HttpAccessLog.Direction.OUT, request.getMethod(), url,
                        System.nanoTime() - t0, e);
                // Rethrown unchanged, so the caller still receives the original exception after it
                // is logged.
                throw e;
            }
        });
    }
}
