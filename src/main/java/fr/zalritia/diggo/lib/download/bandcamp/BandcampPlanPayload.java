package fr.zalritia.diggo.lib.download.bandcamp;

import java.util.Optional;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * JSON payload describing a planned Bandcamp track: album, duration and art URL. Blank album and
 * art values are left out when encoding; a payload without a numeric duration does not decode.
 */
record BandcampPlanPayload(String album, int durationSeconds, String artUrl) {

    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    /**
     * Album and art keys are written only when non-blank, so decode reads a missing key back as
     * null rather than an empty string; duration is always written.
     */
    String encode() {
        ObjectNode node = MAPPER.createObjectNode();
        if (album != null && !album.isBlank()) {
            node.put("album", album);
        }
        if (artUrl != null && !artUrl.isBlank()) {
            node.put("art", artUrl);
        }
        node.put("duration", durationSeconds);
        return MAPPER.writeValueAsString(node);
    }

    static Optional<BandcampPlanPayload> decode(String payload) {
        if (payload == null || payload.isBlank()) {
            return Optional.empty();
        }
        try {
            JsonNode node = MAPPER.readTree(payload);
            // A missing or non-numeric duration rejects the whole payload, so a payload whose
            // duration is text such as "180" decodes to empty.
            if (!node.path("duration").isNumber()) {
                return Optional.empty();
            }
            return Optional.of(new BandcampPlanPayload(
                    node.path("album").asString(null),
                    node.path("duration").asInt(),
                    node.path("art").asString(null)));
        } catch (JacksonException e) {
            // Malformed JSON is treated like an absent payload instead of failing the caller.
            return Optional.empty();
        }
    }
}
