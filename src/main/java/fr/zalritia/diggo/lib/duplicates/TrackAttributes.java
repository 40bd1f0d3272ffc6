/*
 * Thin wrappers over PlaceholderResolver that parse placeholder templates and resolve them against
 * a track.
 */
package fr.zalritia.diggo.lib.duplicates;

import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.util.PlaceholderResolver;

import java.util.List;

/** Utilities for parsing and resolving track placeholder templates. */
public final class TrackAttributes {

    private TrackAttributes() {}

    public static List<String> parsePlaceholders(String template) {
        return PlaceholderResolver.parse(template);
    }

    public static String resolve(String placeholder, Track track) {
        return PlaceholderResolver.forAttribute(placeholder, track);
    }

    /**
     * Key order follows matchAttrs, and each value is stripped and lowercased, so " Foo" and "foo"
     * give equal keys and grouping ignores case and surrounding whitespace.
     */
    public static List<String> matchKey(Track track, List<String> matchAttrs) {
        return matchAttrs.stream()
                .map(attr -> resolve(attr, track).strip().toLowerCase())
                .toList();
    }
}
