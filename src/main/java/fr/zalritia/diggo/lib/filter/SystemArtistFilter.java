/*
 * Decides whether a track's artist name, once trimmed, NFC-normalized and lower-cased with the
 * root locale, equals the placeholder constant. The list filter drops tracks for which that
 * single-track check is true.
 */
package fr.zalritia.diggo.lib.filter;

import fr.zalritia.diggo.lib.model.Track;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

/** Hides Rekordbox placeholder artists ("Rekordbox") from track lists. */
public final class SystemArtistFilter {

    public static final String REKORDBOX_PLACEHOLDER_ARTIST = "rekordbox";

    private SystemArtistFilter() {}

    public static boolean isRekordboxPlaceholder(Track track) {
        if (track.artist() == null || track.artist().name() == null) {
            return false;
        }
        // For example, an artist name of "  REKORDBOX " becomes "rekordbox" and matches, but
        // "Rekordbox Live" does not.
        String normalized =
                Normalizer.normalize(track.artist().name().trim(), Normalizer.Form.NFC).toLowerCase(Locale.ROOT);
        return REKORDBOX_PLACEHOLDER_ARTIST.equals(normalized);
    }

    public static List<Track> excludePlaceholders(List<Track> tracks) {
        // The remaining tracks keep their order, and Stream.toList returns an unmodifiable list.
        return tracks.stream().filter(t -> !isRekordboxPlaceholder(t)).toList();
    }
}
