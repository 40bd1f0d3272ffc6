package fr.zalritia.diggo.lib.mir;

/**
 * A genre suggestion produced by a MIR model. The {@link #model} says who produced it, the
 * {@link #rawClass} is the label as emitted by the model (e.g. a Discogs-EffNet class),
 * and the {@link #probability} is the model's confidence.
 */
public record MirGenreSuggestion(String model, String rawClass, double probability) {

    /** Model id of Discogs-EffNet suggestions. */
    public static final String MODEL_DISCOGS_EFFNET = "discogs-effnet";

    /** Convenience: turns a {@link StyleSuggestion} into a MIR genre suggestion. */
    public static MirGenreSuggestion ofStyle(StyleSuggestion s) {
        // The raw class is the display label "Parent / Style", not the Discogs "Parent---Style"
        // form, so it cannot be fed back to fromDiscogsClass.
        return new MirGenreSuggestion(MODEL_DISCOGS_EFFNET, s.label(), s.activation());
    }
}
