/*
 * Callback that reads a request and replies through one ProviderHttpExchange.
 */
package fr.zalritia.diggo.lib.externalsource;

@FunctionalInterface
public interface ProviderHttpHandler {
    void handle(ProviderHttpExchange exchange);
}
