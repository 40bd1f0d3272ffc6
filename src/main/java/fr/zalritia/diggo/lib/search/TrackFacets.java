package fr.zalritia.diggo.lib.search;

import org.apache.lucene.facet.FacetsConfig;

/**
 * Facet configuration of the track index. The keyword dimensions (genre, artist, album, key,
 * artwork) are sorted-set doc-values facets with one value per track; the numeric dimensions
 * (bpm, rating, year, added) are counted straight from their numeric doc values and need no
 * entry here.
 */
public final class TrackFacets {

    /**
     * One instance builds documents and counts facets. FacetsConfig treats dimensions as
     * single-valued unless configured otherwise, so build rejects a second value for the same
     * dimension.
     */
    private static final FacetsConfig CONFIG = new FacetsConfig();

    private TrackFacets() {
    }

    /** The shared configuration used both to build documents and to count facets. */
    public static FacetsConfig config() {
        return CONFIG;
    }
}
