package fr.zalritia.diggo.lib.mir;

/**
 * One style suggestion: a position in the Discogs taxonomy — parent category
 * (e.g. {@code Electronic}) and style (e.g. {@code Deep House}) — with its model activation.
 *
 * @param parent the Discogs parent category (e.g. {@code Electronic})
 * @param style  the Discogs style (e.g. {@code Deep House})
 * @param activation the model's activation for this label
 */
public record StyleSuggestion(String parent, String style, double activation) {

    public StyleSuggestion {
        // These checks run before trimming, so "  X " is accepted and stored as "X", while "   "
        // is rejected.
        if (parent == null || parent.isBlank()) {
            throw new IllegalArgumentException("parent must not be blank");
        }
        if (style == null || style.isBlank()) {
            throw new IllegalArgumentException("style must not be blank");
        }
        // This throws on NaN or infinity; the sidecar reader catches it and drops the entry.
        if (!Double.isFinite(activation)) {
            throw new IllegalArgumentException("activation must be finite");
        }
        parent = parent.trim();
        style = style.trim();
    }

    /** {@code Parent / Style} — the display label of this suggestion. */
    public String label() {
        return parent + " / " + style;
    }

    /**
     * Parses a Discogs class — {@code "Parent---Style"} — into a suggestion. Fails fast on a
     * string that is not a Discogs class.
     */
    public static StyleSuggestion fromDiscogsClass(String discogsClass, double activation) {
        if (discogsClass == null) {
            throw new IllegalArgumentException("discogsClass must not be null");
        }
        // The first "---" is the split point, so "A---B---C" gives parent "A" and style "B---C".
        int sep = discogsClass.indexOf("---");
        if (sep < 0) {
            throw new IllegalArgumentException("Not a Discogs class (missing ---): " + discogsClass);
        }
        // An empty side such as "---Style" passes this check but then fails the blank check in the
        // constructor.
        return new StyleSuggestion(discogsClass.substring(0, sep), discogsClass.substring(sep + 3), activation);
    }
}
