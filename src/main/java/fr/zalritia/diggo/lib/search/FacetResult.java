/*
 * Holds facet buckets grouped by dimension in a map built once by the constructor as an
 * unmodifiable copy, so later edits to the caller's map or lists are not seen here.
 */
package fr.zalritia.diggo.lib.search;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Immutable container for facet buckets keyed by dimension.
 */
public final class FacetResult {
    private final Map<String, List<FacetBucket>> bucketsByDimension;

    public FacetResult(Map<String, List<FacetBucket>> bucketsByDimension) {
        Objects.requireNonNull(bucketsByDimension, "bucketsByDimension");
        // List.copyOf and toUnmodifiableMap throw NullPointerException on a null key, list or
        // bucket.
        Map<String, List<FacetBucket>> copied = bucketsByDimension.entrySet().stream()
                .collect(Collectors.toUnmodifiableMap(
                        Map.Entry::getKey,
                        entry -> List.copyOf(entry.getValue())
                ));
        this.bucketsByDimension = copied;
    }

    public List<FacetBucket> buckets(String dimension) {
        // An unknown dimension yields an empty list, never null.
        return bucketsByDimension.getOrDefault(dimension, List.of());
    }

    public Map<String, List<FacetBucket>> asMap() {
        return bucketsByDimension;
    }
}
