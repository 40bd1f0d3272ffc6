package fr.zalritia.diggo.lib.search;

/**
 * Field boosts (relative weights) for full-text search:
 * title &gt; artist &gt; genre &gt; album &gt; label &gt; comment.
 */
public final class SearchFieldBoosts {

    /** Title match — highest weight. */
    public static final float TITLE = 4.0f;

    /** Artist match. */
    public static final float ARTIST = 3.0f;

    /** Genre match. */
    public static final float GENRE = 2.0f;

    /** Album match. */
    public static final float ALBUM = 1.5f;

    /** Label match. */
    public static final float LABEL = 1.0f;

    /** Comment match — lowest full-field weight. */
    public static final float COMMENT = 0.5f;

    /** Boost for prefix matches, kept below every full-term weight. */
    public static final float PREFIX = 0.25f;

    private SearchFieldBoosts() {
    }
}
