package fr.zalritia.diggo.http;

import fr.zalritia.diggo.lib.logging.ApacheHttpLogging;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.core5.util.Timeout;

/**
 * Factory for the Apache HttpClient instances Diggo uses when calling
 * metadata enrichment HTTP APIs.
 *
 * <p>Clients honour the JVM system properties (including proxy settings applied by
 * {@link ProxyEnvironment}) and have HttpClient's automatic retries disabled.</p>
 */
public final class EnrichHttpClients {

    /**
     * Used for both TCP connect and waiting for a pooled connection.
     */
    public static final Timeout CONNECT_TIMEOUT = Timeout.ofSeconds(10);
    /**
     * Used for both the socket read timeout and the per-request response timeout.
     */
    public static final Timeout RESPONSE_TIMEOUT = Timeout.ofSeconds(15);

    private EnrichHttpClients() {
    }

    /** Default client with standard 10s connect / 15s response timeouts. */
    public static HttpClient noRetry() {
        return noRetry(CONNECT_TIMEOUT, RESPONSE_TIMEOUT);
    }

    public static HttpClient noRetry(Timeout connectTimeout, Timeout responseTimeout) {
        // Connection-level config sets timeouts on the socket itself, per pooled connection.
        ConnectionConfig cc = ConnectionConfig.custom()
                .setConnectTimeout(connectTimeout)
                .setSocketTimeout(responseTimeout)
                .build();
        // Request-level config bounds how long a request waits for a connection from the pool and
        // for the response.
        RequestConfig rc = RequestConfig.custom()
                .setConnectionRequestTimeout(connectTimeout)
                .setResponseTimeout(responseTimeout)
                .build();
        return ApacheHttpLogging.install(HttpClientBuilder.create())
                .useSystemProperties()
                .disableAutomaticRetries()
                .setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
                        .setDefaultConnectionConfig(cc)
                        .build())
                .setDefaultRequestConfig(rc)
                .build();
    }
}
