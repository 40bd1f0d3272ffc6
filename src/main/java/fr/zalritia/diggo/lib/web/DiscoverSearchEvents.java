package fr.zalritia.diggo.lib.web;

import java.util.List;

import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * SSE event payload builder for the Discover streaming search. Every
 * payload is a JSON object serialized with jackson — building them by string
 * concatenation would let a quote or control character in a portal result break
 * the event payload (or worse, forge another). The event vocabulary is fixed:
 *
 * <ul>
 *   <li>{@code plan} — {@code {"sources":[{id,name,icon},...]}}: the sources
 *       to be queried.</li>
 *   <li>{@code source-start} — {@code {"source":id}}: that source began.</li>
 *   <li>{@code source-results} — {@code {"source":id,"html":...}}: that
 *       source's server-rendered results.</li>
 *   <li>{@code source-done} — {@code {"source":id,"count":n,"status":s,"ms":d}}</li>
 *   <li>{@code source-error} — {@code {"source":id,"status":"ERROR","ms":d,"message":m}}</li>
 *   <li>{@code done} — {@code {"sources":n,"hits":h,"ms":d}}: the summary.</li>
 * </ul>
 */
final class DiscoverSearchEvents {

    /**
     * The SSE payload JSON writer.
     */
    private static final JsonMapper MAPPER = JsonMapper.builder().build();

    private DiscoverSearchEvents() {
        // Utility class.
    }

    /**
     * One SSE event ready to write: the {@code event:} name and the pre-built
     * {@code data:} JSON payload.
     *
     * @param name the SSE {@code event:} field
     * @param data the JSON {@code data:} payload
     */
    record Event(String name, String data) {
    }

    /** The minimal source descriptor a {@code plan} event carries. */
    record SourceInfo(String id, String name, String icon) {
    }

    /**
     * The plan lists sources in the given order before any source event is sent.
     */
    static Event plan(List<SourceInfo> sources) {
        ObjectNode root = MAPPER.createObjectNode();
        ArrayNode array = root.putArray("sources");
        for (SourceInfo source : sources) {
            ObjectNode node = array.addObject();
            node.put("id", source.id());
            node.put("name", source.name());
            node.put("icon", source.icon());
        }
        return event("plan", root);
    }

    static Event sourceStart(String id) {
        ObjectNode root = MAPPER.createObjectNode();
        root.put("source", id);
        return event("source-start", root);
    }

    static Event sourceResults(String id, String html) {
        ObjectNode root = MAPPER.createObjectNode();
        root.put("source", id);
        root.put("html", html);
        return event("source-results", root);
    }

    static Event sourceDone(String id, int count, String status, long ms) {
        ObjectNode root = MAPPER.createObjectNode();
        root.put("source", id);
        root.put("count", count);
        root.put("status", status);
        root.put("ms", ms);
        return event("source-done", root);
    }

    static Event sourceError(String id, long ms, String message) {
        ObjectNode root = MAPPER.createObjectNode();
        root.put("source", id);
        root.put("status", "ERROR");
        root.put("ms", ms);
        root.put("message", message);
        return event("source-error", root);
    }

    static Event done(int sources, int hits, long ms) {
        ObjectNode root = MAPPER.createObjectNode();
        root.put("sources", sources);
        root.put("hits", hits);
        root.put("ms", ms);
        return event("done", root);
    }

    private static Event event(String name, ObjectNode root) {
        // Each payload is written to a single JSON string with jackson escaping, so free text
        // cannot break the event data.
        return new Event(name, MAPPER.writeValueAsString(root));
    }
}
