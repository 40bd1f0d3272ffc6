package fr.zalritia.diggo.lib.exchange;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A track of a DIGGO exchange bundle.
 *
 * @param bundleTrackId identifier within the bundle
 * @param sha256        identity key of the track
 * @param audioFile     path of the audio file in the bundle
 * @param metadata      the sender's metadata
 * @param cues          the sender's cue points
 */
public record BundleTrack(
        @JsonProperty("bundleTrackId") String bundleTrackId,
        @JsonProperty("sha256") String sha256,
        @JsonProperty("audioFile") String audioFile,
        @JsonProperty("metadata") BundleTrackMetadata metadata,
        @JsonProperty("cues") List<BundleCue> cues) {
}
