package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.model.Album;
import fr.zalritia.diggo.lib.model.Artist;
import fr.zalritia.diggo.lib.model.Genre;
import fr.zalritia.diggo.lib.model.Label;
import fr.zalritia.diggo.lib.model.MusicalKey;
import fr.zalritia.diggo.lib.model.Track;

import java.util.Map;
import java.util.Set;

/**
 * Applies field edits to a {@link Track}. A field in {@code set} takes its
 * stripped value (blank → cleared), with BPM, Year and Rating parsed
 * (unparseable → unchanged); a field in {@code clear} takes its "cleared" value
 * ({@code null} for a referenced or text field, {@code 0} for BPM/Year/Rating);
 * anything else is copied unchanged from {@code base}.
 *
 * <p>Precondition: {@code set} and {@code clear} are disjoint (conflicts rejected
 * upstream in {@link TrackEditorService#toPatch}); if a field appeared in both,
 * {@code clear} would win.
 */
public final class TrackEdits {

    private TrackEdits() {}

    /** Placeholder id used when the base track has no id for the edited field. */
    private static final String PREVIEW_ID = "preview";

    /** The base id if present, otherwise the {@code "preview"} placeholder. */
    private static String idOf(String baseId) { return baseId == null ? PREVIEW_ID : baseId; }

    /** Blank → null. */
    private static String strip(String value) {
        if (value == null) return null;
        String stripped = value.strip();
        return stripped.isEmpty() ? null : stripped;
    }

    public static Track apply(Track base, Map<MetadataField, String> set,
                               Set<MetadataField> clear) {
        String title = base.title();
        // Only a non-blank typed title replaces the old one; title is never read from clear.
        String typedTitle = strip(set.get(MetadataField.TITLE));
        if (typedTitle != null) title = typedTitle; // title is never cleared

        Artist artist = base.artist();
        if (isCleared(MetadataField.ARTIST, set, clear)) {
            artist = null;
        } else if (set.containsKey(MetadataField.ARTIST)) {
            String name = strip(set.get(MetadataField.ARTIST));
            // An edited name keeps the base entity id, or gets the "preview" id when the base has
            // none.
            artist = name == null ? null : new Artist(
                    idOf(base.artist() == null ? null : base.artist().id()), name);
        }

        Genre genre = base.genre();
        if (isCleared(MetadataField.GENRE, set, clear)) {
            genre = null;
        } else if (set.containsKey(MetadataField.GENRE)) {
            String name = strip(set.get(MetadataField.GENRE));
            genre = name == null ? null : new Genre(
                    idOf(base.genre() == null ? null : base.genre().id()), name);
        }

        MusicalKey key = base.key();
        if (isCleared(MetadataField.KEY, set, clear)) {
            key = null;
        } else if (set.containsKey(MetadataField.KEY)) {
            String name = strip(set.get(MetadataField.KEY));
            key = name == null ? null : new MusicalKey(
                    idOf(base.key() == null ? null : base.key().id()), name);
        }

        Album album = base.album();
        if (isCleared(MetadataField.ALBUM, set, clear)) {
            album = null;
        } else if (set.containsKey(MetadataField.ALBUM)) {
            String name = strip(set.get(MetadataField.ALBUM));
            album = name == null ? null : new Album(
                    idOf(base.album() == null ? null : base.album().id()), name);
        }

        Label label = base.label();
        if (isCleared(MetadataField.LABEL, set, clear)) {
            label = null;
        } else if (set.containsKey(MetadataField.LABEL)) {
            String name = strip(set.get(MetadataField.LABEL));
            label = name == null ? null : new Label(
                    idOf(base.label() == null ? null : base.label().id()), name);
        }

        double bpm = base.bpm();
        if (isCleared(MetadataField.BPM, set, clear)) {
            bpm = 0.0;
        } else if (set.containsKey(MetadataField.BPM)) {
            String value = strip(set.get(MetadataField.BPM));
            if (value == null) {
                bpm = 0.0;
            } else {
                // A comma is read as a decimal point, so "120,5" gives 120.5.
                try { bpm = Double.parseDouble(value.replace(',', '.')); }
                catch (NumberFormatException e) { bpm = base.bpm(); } // unparseable → unchanged
            }
        }

        int rating = base.ratingStars();
        if (isCleared(MetadataField.RATING, set, clear)) {
            rating = 0;
        } else if (set.containsKey(MetadataField.RATING)) {
            String value = strip(set.get(MetadataField.RATING));
            // Une valeur vide efface la note ; sinon chiffre ou étoiles, borné 0–5.
            rating = value == null ? 0 : parseRating(value, base.ratingStars());
        }

        int year = base.year();
        if (isCleared(MetadataField.YEAR, set, clear)) {
            year = 0;
        } else if (set.containsKey(MetadataField.YEAR)) {
            String value = strip(set.get(MetadataField.YEAR));
            if (value == null) {
                year = 0;
            } else {
                // The year is taken as typed, with no range check here; values are expected to
                // come through toPatch validation.
                try { year = Integer.parseInt(value); }         // raw typed value
                catch (NumberFormatException e) { year = base.year(); } // unparseable → unchanged
            }
        }

        String comment = base.comment();
        if (isCleared(MetadataField.COMMENT, set, clear)) {
            comment = null;
        } else if (set.containsKey(MetadataField.COMMENT)) {
            comment = strip(set.get(MetadataField.COMMENT));
        }

        return new Track(
                base.id(),
                base.uuid(),
                title,
                base.filePath(),
                base.artworkPath(),

                artist,
                genre,
                key,
                bpm,
                rating,
                base.length(),
                base.bitRate(),
                base.sampleRate(),
                comment,
                base.dateAdded(),
                album,
                year,
                label,
                base.fileSize());
    }

    /** True si {@code field} doit être vidé : marqué dans {@code clear}. */
    private static boolean isCleared(MetadataField field,
                                      Map<MetadataField, String> set,
                                      Set<MetadataField> clear) {
        // The set parameter is not used; only membership in clear decides.
        return clear.contains(field);
    }

    /** Note de la saisie, bornée 0–5 : que des {@code '★'} = leur nombre ;
     *  un nombre = sa valeur ; défaut = note courante si non parsable. */
    private static int parseRating(String value, int fallbackStars) {
        int stars;
        // A string made only of '★' counts its characters: "★★★" gives 3.
        if (value.chars().allMatch(c -> c == '★')) {
            stars = value.length();
        } else {
            try { stars = Integer.parseInt(value); }
            catch (NumberFormatException e) { return fallbackStars; }
        }
        // Values are capped to 0–5: "9" gives 5 and "-2" gives 0.
        return Math.max(0, Math.min(5, stars));
    }
}
