/*
 * Turns a track and an exact, case-sensitive field key into the text shown for that field. Each
 * key reads one track property, and a missing reference, a null name or an unknown key gives an
 * empty string.
 */
package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.util.DurationFormat;

import java.util.Locale;

/**
 * Valeur d'affichage d'un champ métadonnée d'une {@link Track}, résolue par clé
 * ({@code "title"}, {@code "bpm"}…). Chaîne vide si absent ou clé inconnue.
 */
public final class TrackFieldDisplay {

    private TrackFieldDisplay() {}

    public static String value(Track t, String key) {
        return switch (key) {
            case "title"    -> nullToEmpty(t.title());
            case "artist"   -> t.artist() != null && t.artist().name() != null ? t.artist().name() : "";
            case "genre"    -> t.genre() != null && t.genre().name() != null ? t.genre().name() : "";
            // Locale.US keeps a dot decimal separator whatever the default locale, so 128 becomes
            // "128.0". Zero or negative BPM counts as unset and shows nothing.
            case "bpm"      -> t.bpm() > 0 ? String.format(Locale.US, "%.1f", t.bpm()) : "";
            case "duration" -> DurationFormat.format(t.length());
            case "key"      -> t.key() != null && t.key().name() != null ? t.key().name() : "";
            // A zero rating or year is treated as absent, like BPM, so it shows as empty.
            case "rating"   -> t.ratingStars() > 0 ? String.valueOf(t.ratingStars()) : "";
            case "year"     -> t.year() > 0 ? String.valueOf(t.year()) : "";
            case "album"    -> t.album() != null && t.album().name() != null ? t.album().name() : "";
            case "label"    -> t.label() != null && t.label().name() != null ? t.label().name() : "";
            case "comment"  -> nullToEmpty(t.comment());
            default         -> "";
        };
    }

    private static String nullToEmpty(String s) {
        return s != null ? s : "";
    }
}
