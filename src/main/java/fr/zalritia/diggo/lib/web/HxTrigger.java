package fr.zalritia.diggo.lib.web;

import io.javalin.http.Context;

/**
 * Appends a JSON object to the {@code HX-Trigger} response header without clobbering
 * what another handler already wrote.
 */
final class HxTrigger {

    private static final String HEADER = "HX-Trigger";

    private HxTrigger() {
    }

    /**
     * Merge {@code json} (a JSON object literal) into {@code ctx}'s response
     * {@code HX-Trigger} header:
     *
     * <ul>
     *   <li>No existing {@code HX-Trigger} header: the new JSON is set verbatim.</li>
     *   <li>Existing header was a JSON object: the new pairs are appended to it.</li>
     *   <li>Existing header was a plain event name: it is wrapped in a JSON object
     *       first, then merged.</li>
     * </ul>
     *
     * <p>Does nothing when {@code ctx} is null or {@code json} is null or blank.</p>
     */
    static void add(final Context ctx, final String json) {
        if (ctx == null || json == null || json.isBlank()) {
            return;
        }
        // The header is read from the raw response, because earlier handlers may already have set
        // it there.
        String existing = ctx.res().getHeader(HEADER);
        if (existing == null || existing.isBlank()) {
            ctx.header(HEADER, json);
            return;
        }
        String base = existing.strip();
        if (!base.startsWith("{")) {
            // A plain event name is wrapped as an object key with an empty value, with its quotes
            // escaped; "saved" becomes {"saved":{}}.
            base = "{\"" + base.replace("\"", "\\\"") + "\":{}}";
        }
        // base ends with '}'; strip it, then append the new json without its leading '{'.
        String body = base.substring(0, base.length() - 1);
        // This assumes json is an object literal starting with '{'; that character is dropped so
        // its pairs join the existing object.
        String addition = json.strip().substring(1);
        // A comma is added only when the existing object had pairs; for "{}" the body is just "{",
        // so none is needed.
        String merged = body + (body.length() > 1 ? "," : "") + addition;
        ctx.header(HEADER, merged);
    }
}
