package fr.zalritia.diggo.lib.externalsource;

import java.util.Objects;

/**
 * One HTTP endpoint a provider contributes: {@code method} is {@code "GET"} or {@code "POST"}
 * (others are not mounted), {@code path} a Javalin path.
 */
public record ProviderRoute(String method, String path, ProviderHttpHandler handler) {

    public ProviderRoute {
        Objects.requireNonNull(method, "method");
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(handler, "handler");
    }
}
