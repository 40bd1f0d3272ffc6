/*
 * Splits request values on commas into trimmed, deduplicated ids in first-seen order. On an empty
 * or oversized result it writes a 400 plain-text response and returns null, so the caller must
 * stop on null.
 */
package fr.zalritia.diggo.lib.web;

import io.javalin.http.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static fr.zalritia.diggo.lib.web.Messages.t;

final class TrackIdList {
    static final int MAX_IDS = 500;
    private TrackIdList() {}

    static List<String> parse(Context ctx, List<String> raw, String requiredKey, String tooManyKey) {
        Set<String> ids = new LinkedHashSet<>();
        for (String value : raw) {
            // For example, "a, b,,a" gives [a, b].
            for (String part : value.split(",")) {
                String id = part.trim();
                if (!id.isEmpty()) ids.add(id);
            }
        }
        if (ids.isEmpty()) {
            ctx.status(400).contentType("text/plain").result(t(requiredKey));
            return null;
        }
        // The limit is checked after deduplication, so repeated ids don't count against it.
        if (ids.size() > MAX_IDS) {
            ctx.status(400).contentType("text/plain").result(t(tooManyKey, MAX_IDS));
            return null;
        }
        return new ArrayList<>(ids);
    }
}
