package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.model.Track;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * The library's known artist, genre, album and label names, offered as suggestions when a field
 * is edited. Each list holds the distinct non-blank names (trimmed; the first spelling met wins
 * among names differing only by case), sorted case-insensitively.
 */
public final class MetadataSuggestions {

    private MetadataSuggestions() {
    }

    public static List<String> validArtistNames(List<Track> tracks) {
        return names(tracks, t -> t.artist() != null ? t.artist().name() : null);
    }

    public static List<String> validGenreNames(List<Track> tracks) {
        return names(tracks, t -> t.genre() != null ? t.genre().name() : null);
    }

    public static List<String> validAlbumNames(List<Track> tracks) {
        return names(tracks, t -> t.album() != null ? t.album().name() : null);
    }

    public static List<String> validLabelNames(List<Track> tracks) {
        return names(tracks, t -> t.label() != null ? t.label().name() : null);
    }

    private static List<String> names(List<Track> tracks, Function<Track, String> name) {
        if (tracks == null) {
            return List.of();
        }
        Map<String, String> byFold = new LinkedHashMap<>();
        for (Track track : tracks) {
            // Null tracks and blank names are skipped rather than failing the whole list.
            if (track == null) {
                continue;
            }
            String value = name.apply(track);
            if (value == null || value.isBlank()) {
                continue;
            }
            String trimmed = value.trim();
            // The key is the lower-cased trimmed name. putIfAbsent keeps the first spelling met,
            // so "Rock" then "rock" offers "Rock".
            byFold.putIfAbsent(trimmed.toLowerCase(Locale.ROOT), trimmed);
        }
        List<String> out = new ArrayList<>(byFold.values());
        // Sorting happens after de-duplication, so the output order does not depend on track
        // order.
        out.sort(String.CASE_INSENSITIVE_ORDER);
        // The result is unmodifiable.
        return List.copyOf(out);
    }
}
