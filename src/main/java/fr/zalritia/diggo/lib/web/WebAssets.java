package fr.zalritia.diggo.lib.web;

/**
 * Version-pinned CDN URLs for the third-party web assets: the Font Awesome
 * icon set, the SortableJS library and the Oswald display font.
 */
public final class WebAssets {

    /**
     * Versions are fixed in the URLs, so changing a library version means editing its URL.
     */
    public static final String FONT_AWESOME_CSS = "https://cdn.jsdelivr.net/npm/@fortawesome/fontawesome-free@7.2.0/css/all.min.css";
    public static final String SORTABLE_JS = "https://cdn.jsdelivr.net/npm/sortablejs@1.15.7/Sortable.min.js";
    public static final String OSWALD_CSS = "https://cdn.jsdelivr.net/npm/@fontsource/oswald@5.3.0/600.css";

    private WebAssets() {}
}
