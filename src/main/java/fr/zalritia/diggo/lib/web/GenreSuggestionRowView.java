package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.mir.GenrePreselect;
import fr.zalritia.diggo.core.mir.GenreSuggestionReview;
import fr.zalritia.diggo.lib.genre.MirGenreChip;
import fr.zalritia.diggo.lib.model.Track;

import java.util.List;

/**
 * View projection of one genre review row: the {@link GenreSuggestionReview.Row} plus its
 * playability in this browser and the current preselect level.
 */
public record GenreSuggestionRowView(GenreSuggestionReview.Row row, boolean playable, GenrePreselect level) {

    public Track track() {
        return row.track();
    }

    public List<MirGenreChip> chips() {
        return row.chips();
    }

    public String titleDisplay() {
        String title = track().title();
        // A blank title shows as an empty cell rather than whitespace.
        return (title == null || title.isBlank()) ? "" : title;
    }

    public String artistDisplay() {
        // Either a missing artist or a missing artist name shows as empty.
        return track().artist() != null && track().artist().name() != null ? track().artist().name() : "";
    }

    public String yearDisplay() {
        // Zero or a negative year counts as unknown and renders empty.
        return track().year() > 0 ? String.valueOf(track().year()) : "";
    }

    /** Rank of the best chip (0 when the track has no MIR genre at all). */
    public int bestRank() {
        return row.best().map(c -> GenrePreselect.rankOf(c.confidence())).orElse(0);
    }

    /** Term of the best chip, or empty. */
    public String bestGenre() {
        return row.best().map(MirGenreChip::label).orElse("");
    }

    /** Term of the best chip only when it clears the current preselect level — else empty cell. */
    public String autoGenre() {
        // With no best chip, or one under the current level, the cell stays empty, so the user
        // types the genre instead of getting a preselected one.
        return row.best()
                .filter(c -> level.includes(c.confidence()))
                .map(MirGenreChip::label)
                .orElse("");
    }
}
