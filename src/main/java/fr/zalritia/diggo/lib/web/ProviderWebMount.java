/*
 * Collects the HTTP routes, static resource roots and player backends that external providers
 * offer, and mounts them on a Javalin router. The constructor builds a provider-id-keyed map of
 * web contributions once, and every later method reads only that map plus the provider list.
 * `registerRoutes` binds each GET or POST route to `dispatch`, which gates settings pages on
 * plugin entitlements before handing the request to the provider. It also binds one wildcard route
 * to `serveStatic`, which loads files from the provider's own class loader first.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.externalsource.ExternalProvider;
import fr.zalritia.diggo.lib.externalsource.ExternalProviders;
import fr.zalritia.diggo.lib.externalsource.ProviderRoute;
import fr.zalritia.diggo.lib.externalsource.ProviderWebContribution;
import fr.zalritia.diggo.lib.settings.PluginEntitlements;

import io.javalin.config.RoutesConfig;
import io.javalin.http.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Mounts provider-contributed HTTP endpoints into the Diggo application. */
public final class ProviderWebMount {
    /**
     * Used for skipped route methods and for failures while serving static files.
     */
    private static final Logger log = LoggerFactory.getLogger(ProviderWebMount.class);

    /**
     * Kept alongside the map because `serveStatic` needs the provider object itself to reach its
     * class loader.
     */
    private final List<ExternalProvider> providers;
    /**
     * Keyed by provider id in provider order; a repeated id keeps its first position but takes the
     * later contribution.
     */
    private final Map<String, ProviderWebContribution> contributions = new LinkedHashMap<>();

    public ProviderWebMount() {
        // Uses the providers found by `ExternalProviders.load()`.
        this(ExternalProviders.load());
    }

    public ProviderWebMount(List<ExternalProvider> providers) {
        // A null list becomes empty; `List.copyOf` throws on a null element.
        this.providers = List.copyOf(providers != null ? providers : List.of());
        for (ExternalProvider provider : this.providers) {
            // Providers without a web contribution are left out of the map, so later lookups for
            // them return null.
            provider.web().ifPresent(web -> contributions.put(provider.id(), web));
        }
    }

    /**
     * Flattens every contribution's routes in provider order into one unmodifiable list.
     */
    public List<ProviderRoute> routes() {
        List<ProviderRoute> all = new ArrayList<>();
        for (ProviderWebContribution web : contributions.values()) {
            all.addAll(web.routes());
        }
        return List.copyOf(all);
    }

    /** Returns the web contribution for the given provider, if any. */
    public Optional<ProviderWebContribution> contribution(String providerId) {
        return Optional.ofNullable(contributions.get(providerId));
    }

    public boolean hasPlayerBackend(String providerId) {
        ProviderWebContribution web = contributions.get(providerId);
        // False both for an unknown provider and for one with no player backend id.
        return web != null && web.playerBackendId().isPresent();
    }

    public List<String> playerScriptUrls() {
        List<String> urls = new ArrayList<>();
        for (Map.Entry<String, ProviderWebContribution> e : contributions.entrySet()) {
            // A script URL needs both a player backend and a static root to serve the file from.
            if (e.getValue().playerBackendId().isEmpty() || e.getValue().staticRoot().isEmpty()) {
                continue;
            }
            // Only one fixed provider id yields a script URL; other qualifying providers add
            // nothing.
            if ("spotify".equals(e.getKey())) {
                urls.add("/static/plugins/spotify/spotify-sdk-backend.js?v=4");
            }
        }
        return List.copyOf(urls);
    }

    public void registerRoutes(RoutesConfig routes) {
        for (Map.Entry<String, ProviderWebContribution> e : contributions.entrySet()) {
            String providerId = e.getKey();
            for (ProviderRoute route : e.getValue().routes()) {
                String method = route.method();
                String path = route.path();
                if ("GET".equals(method)) {
                    // Each lambda captures its own provider id and route, so every handler
                    // dispatches to the contribution that declared it.
                    routes.get(path, ctx -> dispatch(ctx, providerId, route));
                } else if ("POST".equals(method)) {
                    routes.post(path, ctx -> dispatch(ctx, providerId, route));
                } else {
                    // Method names match exactly and case-sensitively, so anything but "GET" or
                    // "POST" is logged and skipped.
                    log.warn("Unsupported provider route method {} {}", method, path);
                }
            }
        }
        // Registered even when no provider contributes, and answered by `serveStatic` for any
        // provider id.
        routes.get("/static/plugins/{providerId}/*", this::serveStatic);
    }

    private void dispatch(Context ctx, String providerId, ProviderRoute route) {
        // Settings pages answer 404 while the entitlements list no available feature for this
        // provider; other routes are never gated.
        if (route.path().startsWith("/settings/plugins/")
                && PluginEntitlements.availableFeatures(providerId).isEmpty()) {
            ctx.status(404).result(Messages.t("error.not_found"));
            return;
        }
        route.handler().handle(new ProviderHttpExchangeAdapter(ctx, providerId));
    }

    private void serveStatic(Context ctx) {
        String providerId = ctx.pathParam("providerId");
        ProviderWebContribution web = contributions.get(providerId);
        if (web == null || web.staticRoot().isEmpty()) {
            ctx.status(404);
            return;
        }
        String root = web.staticRoot().get();
        String prefix = "/static/plugins/" + providerId + "/";
        String path = ctx.path();
        // Guards the substring below, which assumes the request path begins with this provider's
        // prefix.
        if (!path.startsWith(prefix)) {
            ctx.status(404);
            return;
        }
        String wildcard = path.substring(prefix.length());
        // Any ".." in the remaining path is refused with 404 before a resource name is built.
        if (wildcard.contains("..")) {
            ctx.status(404);
            return;
        }
        // Example: root "web" and path "/static/plugins/abc/js/app.js" give wildcard "js/app.js"
        // and resource "web/js/app.js".
        String resource = root.endsWith("/") ? root + wildcard : root + "/" + wildcard;
        InputStream stream = null;
        for (ExternalProvider p : providers) {
            if (p.id().equals(providerId)) {
                // The provider's own class loader is tried first so resources packaged with it are
                // found.
                stream = p.getClass().getClassLoader().getResourceAsStream(resource);
                break;
            }
        }
        if (stream == null) {
            // Fallback when no provider matches the id or its loader lacks the resource.
            stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
        }
        if (stream == null) {
            ctx.status(404);
            return;
        }
        try (InputStream in = stream) {
            // Reads the whole resource into memory; try-with-resources closes the stream on both
            // paths.
            ctx.contentType(contentType(wildcard)).result(in.readAllBytes());
        } catch (Exception e) {
            log.warn("Failed to serve provider static {}: {}", resource, e.toString());
            ctx.status(500);
        }
    }

    /**
     * Chooses by suffix, case-sensitively, so "app.JS" is sent as application/octet-stream.
     */
    private static String contentType(String path) {
        if (path.endsWith(".js")) {
            return "application/javascript";
        }
        if (path.endsWith(".css")) {
            return "text/css";
        }
        if (path.endsWith(".svg")) {
            return "image/svg+xml";
        }
        if (path.endsWith(".png")) {
            return "image/png";
        }
        return "application/octet-stream";
    }
}
