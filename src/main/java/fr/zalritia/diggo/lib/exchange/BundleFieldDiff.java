package fr.zalritia.diggo.lib.exchange;

import fr.zalritia.diggo.lib.model.Track;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Compares the metadata of a local {@link Track} and a bundle track on three fields:
 * genre, comment and rating.
 */
public final class BundleFieldDiff {

    public static final String GENRE = "genre";
    public static final String COMMENT = "comment";
    public static final String RATING = "rating";

    /** A field changed between the local track and the bundle. */
    public record FieldChange(String field, String mine, String theirs, boolean conflict) {}

    private BundleFieldDiff() {}

    /**
     * @return diff of the {@code mine} vs {@code theirs} track; empty when either is null or
     * when the bundle brings nothing different on the three fields.
     */
    public static List<FieldChange> of(Track mine, BundleTrackMetadata theirs) {
        List<FieldChange> out = new ArrayList<>();
        if (mine == null || theirs == null) return out;
        // Genre is compared by its name, since the bundle carries only the name string.
        add(out, GENRE, mine.genre() != null ? mine.genre().name() : null, theirs.genre());
        add(out, COMMENT, mine.comment(), theirs.comment());
        // A rating of 0 or below means unrated and is treated as absent on either side.
        add(out, RATING,
                mine.ratingStars() > 0 ? String.valueOf(mine.ratingStars()) : null,
                theirs.rating() > 0 ? String.valueOf(theirs.rating()) : null);
        return out;
    }

    private static void add(List<FieldChange> out, String field, String mine, String theirs) {
        // Blank values count as absent.
        String m = blankToNull(mine);
        String t = blankToNull(theirs);
        // Nothing is reported when the bundle has no value or the values are equal after
        // stripping.
        if (t == null || Objects.equals(m, t)) return;
        // Values differing only by case are not reported.
        if (m != null && m.equalsIgnoreCase(t)) return;
        // A change is a conflict when the local side already has a value.
        out.add(new FieldChange(field, m, t, m != null));
    }

    private static String blankToNull(String s) {
        // Non-blank values are stripped so surrounding whitespace never produces a change.
        return (s == null || s.isBlank()) ? null : s.strip();
    }
}
