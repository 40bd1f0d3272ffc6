package fr.zalritia.diggo.lib.web;

import io.javalin.http.Context;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Redirects {

    /** Default redirect target after deleting tracks. */
    private static final String TRACKS_DELETED = "/tracks?deleted=1";

    private Redirects() {}

    /**
     * JSON is wanted for an Accept header mentioning application/json, or for busy=1 in the query.
     */
    static boolean wantsJson(Context ctx) {
        String accept = ctx.header("Accept");
        if (accept != null && accept.contains("application/json")) {
            return true;
        }
        return "1".equals(ctx.queryParam("busy"));
    }

    static void send(Context ctx, String location) {
        if (wantsJson(ctx)) {
            // JSON callers get 200 with the target, so client code can navigate itself instead of
            // the request following a redirect.
            ctx.status(200).json(Map.of("location", location));
            return;
        }
        ctx.redirect(location);
    }

    static void seeOther(Context ctx, String location) {
        if (wantsJson(ctx)) {
            ctx.status(200).json(Map.of("location", location));
            return;
        }
        ctx.status(303).header("Location", location);
    }

    /**
     * Safe, local target for a post-delete redirect derived from an in-page {@code return_to}.
     *
     * <p>Carries forward any non-{@code deleted}/{@code highlight} query params of a local
     * {@code /tracks} path and appends {@code deleted=1}. Anything that is not a safe local
     * {@code /tracks...} path collapses to the default so an unsanitized {@code return_to}
     * can never steer a redirect off-site.
     */
    static String tracksListAfterDelete(String returnTo) {
        if (returnTo == null || returnTo.isBlank()) {
            return TRACKS_DELETED;
        }
        // Rejects anything that is not a single-slash local path: protocol-relative //, schemes,
        // backslashes and CR/LF that could split headers.
        if (!returnTo.startsWith("/") || returnTo.startsWith("//")
                || returnTo.contains("://") || returnTo.contains("\\")
                || returnTo.indexOf('\r') >= 0 || returnTo.indexOf('\n') >= 0) {
            return TRACKS_DELETED;
        }
        int hash = returnTo.indexOf('#');
        if (hash >= 0) {
            returnTo = returnTo.substring(0, hash);
        }
        int qMark = returnTo.indexOf('?');
        String path;
        String query;
        if (qMark >= 0) {
            path = returnTo.substring(0, qMark);
            query = returnTo.substring(qMark + 1);
        } else {
            path = returnTo;
            query = "";
        }
        // Only exactly /tracks keeps its query; any other local path falls back to the default.
        if (!"/tracks".equals(path)) {
            return TRACKS_DELETED;
        }
        List<String> parts = new ArrayList<>();
        if (!query.isBlank()) {
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String rawKey = eq >= 0 ? pair.substring(0, eq) : pair;
                String key;
                try {
                    // Keys are decoded only to compare them; kept pairs pass through in their
                    // original raw form. Malformed encodings are dropped.
                    key = URLDecoder.decode(rawKey, StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    continue;
                }
                if ("deleted".equals(key) || "highlight".equals(key)) {
                    continue;
                }
                parts.add(pair);
            }
        }
        // For example, "/tracks?q=a&deleted=1&highlight=7#x" becomes "/tracks?q=a&deleted=1", and
        // "/tracks" becomes "/tracks?deleted=1".
        parts.add("deleted=1");
        return "/tracks?" + String.join("&", parts);
    }
}
