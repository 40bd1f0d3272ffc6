package fr.zalritia.diggo.lib.genre;

import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared, process-wide holder for the live {@link GenreMappingResolver}, read through
 * {@link #current()}. When no source is {@linkplain #bind bound}, the empty table is used.
 */
public final class GenreResolvers {

    private static final Logger log = LoggerFactory.getLogger(GenreResolvers.class);

    /** The empty table used when no source is bound. Allocated once. */
    private static final GenreMappingResolver EMPTY = new GenreMappingResolver(List.of());

    private static volatile Supplier<GenreMappingResolver> source = () -> EMPTY;

    private GenreResolvers() {}

    /**
     * Bind the genre-table supplier; passing {@code null} rebinds the empty table.
     */
    public static void bind(Supplier<GenreMappingResolver> supplier) {
        // Null is never stored, so current() can call source.get() directly.
        source = supplier == null ? () -> EMPTY : supplier;
    }

    /**
     * The currently bound resolver, never {@code null}: unbound, a null answer, or a throwing
     * supplier all yield the empty table.
     */
    public static GenreMappingResolver current() {
        try {
            GenreMappingResolver resolver = source.get();
            // A supplier that answers null gets the shared empty table instead.
            return resolver == null ? EMPTY : resolver;
        } catch (RuntimeException e) {
            log.debug("Genre table unavailable, using the empty table: {}", e.toString());
            return EMPTY;
        }
    }
}
