package fr.zalritia.diggo.lib.mir;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The parsed content of a styles sidecar, schema 1. One file holds what an analysis
 * produced for one (track, backend) pair.
 *
 * @param heads reserved slot — always empty in schema 1
 */
public record StyleSidecar(int schema,
                           String modelSha256,
                           Instant analysedAt,
                           List<StyleSuggestion> styles,
                           Map<String, Object> heads) {

    /** Sidecar schema version this code reads and writes. */
    public static final int SCHEMA = 1;

    /** The number of suggestions a sidecar stores. */
    public static final int MAX_STYLES = 20;

    public StyleSidecar {
        Objects.requireNonNull(modelSha256, "modelSha256");
        Objects.requireNonNull(analysedAt, "analysedAt");
        styles = List.copyOf(Objects.requireNonNull(styles, "styles"));
        // A null heads map becomes empty, but Map.copyOf still throws on a null key or value.
        // Neither schema nor the style count is checked here; only of() caps the list.
        heads = Map.copyOf(heads == null ? Map.of() : heads);
    }

    /** A schema-1 sidecar of the first {@link #MAX_STYLES} suggestions, with no heads. */
    public static StyleSidecar of(String modelSha256,
                                  Instant analysedAt,
                                  List<StyleSuggestion> styles) {
        // The list keeps the caller's order, so "first" means top-ranked only if the analyzer
        // sorts by activation.
        List<StyleSuggestion> top = Objects.requireNonNull(styles, "styles").stream()
                .limit(MAX_STYLES)
                .toList();
        return new StyleSidecar(SCHEMA, modelSha256, analysedAt, top, Map.of());
    }
}
