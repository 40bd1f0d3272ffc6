package fr.zalritia.diggo.lib.web;

import java.util.List;

/**
 * Display view of a track proposal: its source, artwork, preview, field rows and score.
 */
public record TrackProposalView(
        ProposalSourceView source,
        String artworkUrl,
        String previewUrl,
        List<ProposalFieldView> fields,
        double score) {

    /** Proposed right-hand value for {@code key} (missing → empty string). */
    public String fieldRightValue(String key) {
        // Null fields, null key or no matching key all give an empty string, never null; the first
        // match by key wins.
        if (fields == null || key == null) return "";
        for (ProposalFieldView f : fields) {
            if (key.equals(f.key())) {
                String v = f.rightValue();
                return v != null ? v : "";
            }
        }
        return "";
    }
}
