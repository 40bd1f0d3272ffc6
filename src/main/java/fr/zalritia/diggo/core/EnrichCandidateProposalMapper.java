package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.enrich.source.EnrichCandidate;
import fr.zalritia.diggo.lib.proposal.ProposalSource;
import fr.zalritia.diggo.lib.proposal.TrackProposal;
import fr.zalritia.diggo.lib.util.DurationFormat;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps an {@link EnrichCandidate} (raw genres, raw mood/theme, duration in millis) onto a
 * {@link TrackProposal} whose fields are keyed by plain field names.
 */
public final class EnrichCandidateProposalMapper {

    private EnrichCandidateProposalMapper() {
    }

    public static TrackProposal toProposal(EnrichCandidate c) {
        return toProposal(c, null);
    }

    /**
     * Overload that additionally passes the id of the source this candidate came from
     * (e.g. {@code "deezer"}) to the {@link ProposalSource}; {@code null} when there is none.
     */
    public static TrackProposal toProposal(EnrichCandidate c, String sourceId) {
        Map<String, String> fields = new LinkedHashMap<>();
        putIfPresent(fields, "title", c.title());
        putIfPresent(fields, "artist", c.artist());
        putIfPresent(fields, "album", c.album());
        // A year of zero or below is treated as unknown and left out.
        if (c.year() != null && c.year() > 0) {
            fields.put("year", String.valueOf(c.year()));
        }
        if (c.genres() != null && !c.genres().isEmpty()) {
            // The first genre is the primary one. genresAll holds the full list.
            fields.put("genre", c.genres().get(0));
            // All genres, newline-joined.
            fields.put("genresAll", String.join("\n", c.genres()));
        }
        if (c.labels() != null && !c.labels().isEmpty()) {
            // Only the first label is kept.
            fields.put("label", c.labels().get(0));
        }
        // The "duration" field is added only when formatMs returns non-blank text.
        putIfPresent(fields, "duration", DurationFormat.formatMs(c.durationMs()));
        // A bpm of zero or below is treated as unknown.
        if (c.bpm() != null && c.bpm() > 0) {
            fields.put("bpm", String.valueOf(c.bpm()));
        }
        putIfPresent(fields, "key", c.key());
        String comment = formatComment(c.mood(), c.theme());
        putIfPresent(fields, "comment", comment);

        String sourceName = c.sourceName() != null ? c.sourceName() : "Unknown";
        String iconClass = c.iconClass() != null ? c.iconClass() : "fa-solid fa-cloud";
        // Missing source details fall back to defaults: "Unknown" for the name, a cloud icon, and
        // "" for the source track id.
        return new TrackProposal(
                new ProposalSource(sourceName, iconClass, c.pageUrl(),
                        /* sourceTrackId */ c.externalId() != null ? c.externalId() : "", sourceId),
                c.artworkUrl(),
                c.previewUrl(),
                c.durationMs(),
                Map.copyOf(fields),
                /* distance */ 0.0);
    }

    private static void putIfPresent(Map<String, String> fields, String key, String value) {
        if (value != null && !value.isBlank()) {
            fields.put(key, value);
        }
    }

    /** {@code [Mood: …] [Theme: …]} merged into one comment line; null when both are blank. */
    private static String formatComment(String mood, String theme) {
        StringBuilder sb = new StringBuilder();
        if (mood != null && !mood.isBlank()) {
            sb.append("[Mood: ").append(mood.trim()).append("]");
        }
        if (theme != null && !theme.isBlank()) {
            // A space separates the tags only when both are present: "[Mood: calm] [Theme:
            // night]".
            if (!sb.isEmpty()) sb.append(' ');
            sb.append("[Theme: ").append(theme.trim()).append("]");
        }
        return sb.isEmpty() ? null : sb.toString();
    }
}
