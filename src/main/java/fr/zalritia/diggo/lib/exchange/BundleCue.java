package fr.zalritia.diggo.lib.exchange;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A cue point in a bundle track (serialised in {@link BundleManifest}).
 *
 * <p>Time units are {@code int} milliseconds (matching {@code Cue.position().toMillis()}).
 */
public record BundleCue(
    @JsonProperty("inMsec") int inMsec,
    @JsonProperty("kind") int kind,
    @JsonProperty("color") Integer color,
    @JsonProperty("outMsec") Integer outMsec,
    @JsonProperty("name") String name
) {}
