package fr.zalritia.diggo.lib.genre;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * One row of the genre mapping table: a <em>source</em> genre label and the <em>diggo</em>
 * genre it resolves to, with its {@linkplain GenreMappingOrigin origin} and an optional
 * <strong>source scope</strong>.
 *
 * <p><strong>Source-scoped form.</strong> A row with an empty {@link #sources()} set applies
 * everywhere. A <em>scoped</em> row carries a non-empty set of library source ids and overrides
 * the plain mapping for tracks originating from those sources only.
 *
 * @param sourceLabel raw classifier label
 * @param diggoGenre diggo genre name for this source label
 * @param origin where the row comes from
 * @param sources source ids this mapping is scoped to; empty = applies to every source
 */
public record GenreMappingEntry(String sourceLabel, String diggoGenre, GenreMappingOrigin origin, Set<String> sources) {

    /** Compact constructor: unmodifiable, lower-cased {@link #sources()} set. */
    public GenreMappingEntry {
        // Runs for every constructor and for withSources, so sources is never null or mixed case.
        sources = normalizeSources(sources);
    }

    /** An unscoped (plain / global) mapping row. */
    public GenreMappingEntry(String sourceLabel, String diggoGenre, GenreMappingOrigin origin) {
        // Creates a row that applies everywhere, because the scope is empty.
        this(sourceLabel, diggoGenre, origin, Set.of());
    }

    /**
     * @return {@code true} when this is the plain (global) mapping that applies to every source.
     *         Scoped rows return {@code false}.
     */
    public boolean everywhere() {
        // An all-blank scope normalises to empty, so the row becomes global.
        return sources.isEmpty();
    }

    /**
     * A canonical string identifying this row's {@linkplain #sources() scope}: the ids sorted and
     * joined with {@code ','}. The empty scope keys to {@code ""}.
     *
     * @return the canonical scope key
     */
    public String scopeKey() {
        // Scope key example: {"b","a"} gives "a,b". A sorted copy is used because Set.copyOf has
        // no order.
        return String.join(",", new TreeSet<>(sources));
    }

    /**
     * Normalises a raw source-id collection to a lower-cased, de-duplicated immutable set: ids
     * are trimmed and lower-cased, and null or blank entries are dropped.
     *
     * @param raw the source ids to normalise, possibly {@code null}
     * @return the unmodifiable normalised set (empty when {@code raw} is {@code null} or all blank)
     */
    public static Set<String> normalizeSources(Collection<String> raw) {
        if (raw == null) {
            return Set.of();
        }
        // The TreeSet drops duplicates left after lower-casing, so "A" and "a" collapse to one id.
        TreeSet<String> normalised = new TreeSet<>();
        for (String id : raw) {
            if (id == null) {
                continue;
            }
            String trimmed = id.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            normalised.add(trimmed.toLowerCase(Locale.ROOT));
        }
        return Set.copyOf(normalised);
    }

    /** @return a copy of this row carrying the given scope, preserving label, genre and origin. */
    public GenreMappingEntry withSources(Set<String> sources) {
        return new GenreMappingEntry(sourceLabel, diggoGenre, origin, sources);
    }
}
