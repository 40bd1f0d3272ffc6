/*
 * Compares a catalog candidate with a track's current metadata and emits a CUSTOM decision for
 * each field that would change. suggest checks title, artist, genre, album, year, label and
 * comment in that fixed order, so the order of the decisions is stable. Mood and theme reach the
 * track only through the merged comment.
 */
package fr.zalritia.diggo.lib.enrich;

import fr.zalritia.diggo.lib.enrich.source.EnrichCandidate;
import fr.zalritia.diggo.lib.metadata.MetadataDecision;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.model.Track;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Builds metadata decisions for enrichment candidates. Always emits CUSTOM decisions.
 *
 * <p>Mood and theme are merged into the track comment.
 */
public final class EnrichPlanner {

    private EnrichPlanner() {}

    public static List<MetadataDecision> suggest(Track track, EnrichCandidate candidate) {
        List<MetadataDecision> decisions = new ArrayList<>();
        // A blank candidate title is not skipped here, unlike the other text fields; a null
        // current title counts as different.
        if (candidate.title() != null && !candidate.title().equalsIgnoreCase(track.title())) {
            decisions.add(custom(MetadataField.TITLE, candidate.title()));
        }
        if (candidate.artist() != null && !candidate.artist().isBlank()) {
            // A missing artist gives null, which equalsIgnoreCase treats as different, so any
            // non-blank candidate artist is proposed; genre, album and label follow the same rule.
            String currentArtist = track.artist() != null ? track.artist().name() : null;
            if (!candidate.artist().equalsIgnoreCase(currentArtist)) {
                decisions.add(custom(MetadataField.ARTIST, candidate.artist()));
            }
        }
        if (candidate.genres() != null && !candidate.genres().isEmpty()) {
            // Only the first genre is used, and a blank one is not filtered out.
            String candidateGenre = candidate.genres().get(0);
            String currentGenre = track.genre() != null ? track.genre().name() : null;
            if (!candidateGenre.equalsIgnoreCase(currentGenre)) {
                decisions.add(custom(MetadataField.GENRE, candidateGenre));
            }
        }
        if (candidate.album() != null && !candidate.album().isBlank()) {
            String currentAlbum = track.album() != null ? track.album().name() : null;
            if (!candidate.album().equalsIgnoreCase(currentAlbum)) {
                decisions.add(custom(MetadataField.ALBUM, candidate.album()));
            }
        }
        // Integer.equals copes with a null track year: candidate 1999 against a null year gives a
        // YEAR decision of "1999".
        if (candidate.year() != null && candidate.year() > 0 && !Integer.valueOf(candidate.year()).equals(track.year())) {
            decisions.add(custom(MetadataField.YEAR, String.valueOf(candidate.year())));
        }

        // Use the candidate's first label.
        if (candidate.labels() != null && !candidate.labels().isEmpty()) {
            String candidateLabel = candidate.labels().get(0);
            String currentLabel = track.label() != null ? track.label().name() : null;
            if (!candidateLabel.equalsIgnoreCase(currentLabel)) {
                decisions.add(custom(MetadataField.LABEL, candidateLabel));
            }
        }

        // Merge mood/theme into comment.
        String newComment = mergeMoodThemeIntoComment(track.comment(), candidate.mood(), candidate.theme());
        // Null means neither mood nor theme was supplied, so the comment is left untouched.
        if (newComment != null && !newComment.equals(track.comment())) {
            decisions.add(custom(MetadataField.COMMENT, newComment));
        }

        return List.copyOf(decisions);
    }

    /**
     * Merges mood and theme into a comment string in a deterministic, non-destructive way.
     * Existing {@code [Mood: ...]} and {@code [Theme: ...]} blocks are stripped first; then
     * new blocks are appended in canonical order. Returns {@code null} if there is nothing to add.
     */
    static String mergeMoodThemeIntoComment(String existing, String mood, String theme) {
        // Example: existing "Nice [Mood: sad]", mood "happy ", theme null gives "Nice [Mood:
        // happy]". Both tag kinds are always stripped, so a lone mood also drops an old Theme tag.
        boolean hasMood = mood != null && !mood.isBlank();
        boolean hasTheme = theme != null && !theme.isBlank();
        if (!hasMood && !hasTheme) return null;

        // Strip existing mood/theme tags to keep the merge deterministic.
        String base = existing != null
                ? MOOD_THEME_PATTERN.matcher(existing).replaceAll("").trim()
                : "";
        StringBuilder sb = new StringBuilder(base);
        if (hasMood) sb.append(" [Mood: ").append(mood.trim()).append("]");
        if (hasTheme) sb.append(" [Theme: ").append(theme.trim()).append("]");
        // The final trim removes the leading space when base is empty: a null comment with theme
        // "rain" gives "[Theme: rain]".
        return sb.toString().trim();
    }

    /**
     * Matches a case-sensitive Mood or Theme tag together with the whitespace before it.
     */
    private static final Pattern MOOD_THEME_PATTERN =
            Pattern.compile("\\s*\\[(Mood|Theme):[^\\]]*\\]");

    private static MetadataDecision custom(MetadataField field, String value) {
        return new MetadataDecision(field, MetadataDecision.Resolution.CUSTOM, value, value);
    }
}
