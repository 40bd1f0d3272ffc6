package fr.zalritia.diggo.lib.metadata;

import fr.zalritia.diggo.lib.model.Genre;
import fr.zalritia.diggo.lib.model.Track;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers to derive {@link GenreInfo} lists (with track counts) from raw
 * genres and tracks.
 */
public final class GenreInfos {

    private GenreInfos() {
    }

    /**
     * Build a {@code List<GenreInfo>} from a raw {@link Genre} list plus a
     * track list, computing each genre's track count.
     */
    public static List<GenreInfo> withTrackCounts(List<Genre> genres, List<Track> tracks) {
        Map<String, Integer> counts = new HashMap<>();
        if (tracks != null) {
            for (Track track : tracks) {
                // Tracks with no genre or no genre id are not counted. A genre id that is missing
                // from the genre list is counted but never emitted.
                if (track.genre() != null && track.genre().id() != null) {
                    counts.merge(track.genre().id(), 1, Integer::sum);
                }
            }
        }
        // The output follows the order of the genres list. A genre with no matching track gets a
        // count of 0, which marks it as an orphan.
        List<GenreInfo> out = new ArrayList<>(genres.size());
        for (Genre genre : genres) {
            out.add(new GenreInfo(genre.id(), genre.name(), counts.getOrDefault(genre.id(), 0)));
        }
        return List.copyOf(out);
    }
}
