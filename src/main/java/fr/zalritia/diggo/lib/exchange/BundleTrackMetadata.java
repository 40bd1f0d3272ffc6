package fr.zalritia.diggo.lib.exchange;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Metadata carried by a bundle track, as the sender sees them.
 */
public record BundleTrackMetadata(
        @JsonProperty("title") String title,
        @JsonProperty("artist") String artist,
        @JsonProperty("genre") String genre,
        @JsonProperty("bpm") double bpm,
        @JsonProperty("key") String key,
        @JsonProperty("rating") int rating,
        @JsonProperty("comment") String comment,
        @JsonProperty("durationSeconds") int durationSeconds) {
}
