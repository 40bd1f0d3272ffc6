/*
 * Maps each backend proposal for a track to a view whose rows set the track's displayed value
 * beside the proposal's value, in catalog display order, each tagged by classify. A proposal
 * counts as local when its source icon class is the file-audio one. Local proposals fill missing
 * fields from the track and fall back to the track's artwork route. libraryOnly builds a view with
 * library values, empty proposed values and a zero score for when there is no proposal.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.MergeFieldCatalog;
import fr.zalritia.diggo.core.TrackFieldDisplay;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.proposal.TrackProposal;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns backend {@link TrackProposal} into the display view. Field rows follow the
 * declarative {@link MergeFieldCatalog} order. Locally-sourced proposals mirror the track's
 * values for fields they do not provide.
 */
public final class TrackProposalViewMapper {

    private TrackProposalViewMapper() {}

    public static List<TrackProposalView> toViews(Track track, List<TrackProposal> proposals) {
        // Keeps the order of the proposals; an empty input gives an empty list.
        return proposals.stream().map(p -> toView(track, p)).toList();
    }

    /** Placeholder without a proposal: library values only, "no match". */
    public static TrackProposalView libraryOnly(Track track) {
        List<ProposalFieldView> fields = new ArrayList<>();
        for (MergeFieldCatalog.Entry def : MergeFieldCatalog.displayOrder()) {
            String left = TrackFieldDisplay.value(track, def.key());
            // Every row is SAME with an empty right side, since there is nothing to propose.
            fields.add(new ProposalFieldView(def.key(), Messages.t(def.labelKey()), left, "", ProposalFieldKind.SAME));
        }
        return new TrackProposalView(
                new ProposalSourceView(Messages.t("common.no_match"), "fa-solid fa-cloud", null, ""),
                null,
                null,
                List.copyOf(fields),
                0.0d);
    }

    private static TrackProposalView toView(Track track, TrackProposal proposal) {
        // The icon class is the only test for a local source here. A source with any other icon
        // gets no field mirroring and no artwork fallback.
        boolean isLocal = "fa-solid fa-file-audio".equals(proposal.source().iconClass());
        List<ProposalFieldView> fields = new ArrayList<>();
        for (MergeFieldCatalog.Entry def : MergeFieldCatalog.displayOrder()) {
            String left = TrackFieldDisplay.value(track, def.key());
            String right = proposal.fields().get(def.key());
            if (right == null && isLocal) {
                // A local candidate stands for the track itself, so a missing field mirrors the library value.
                right = left;
            }
            // A non-local proposal that lacks a field shows an empty right value, which classify
            // reads as SAME, so the library value is kept.
            if (right == null) {
                right = "";
            }
            fields.add(new ProposalFieldView(
                    def.key(),
                    Messages.t(def.labelKey()),
                    left,
                    right,
                    classify(left, right)));
        }

        String artworkUrl = resolveArtworkUrl(track, proposal, isLocal);

        // Builds the source view with five values, including the source id, while libraryOnly uses
        // the four-value form.
        return new TrackProposalView(
                new ProposalSourceView(
                        proposal.source().name(),
                        proposal.source().iconClass(),
                        proposal.source().pageUrl(),
                        proposal.source().externalId(),
                        proposal.source().id()),
                artworkUrl,
                proposal.previewUrl(),
                List.copyOf(fields),
                proposal.score());
    }

    /** The proposal's artwork URL when set; else the track's local artwork for local proposals; else null. */
    static String resolveArtworkUrl(Track track, TrackProposal proposal, boolean isLocal) {
        // A blank artwork URL counts as unset. For example, a local proposal with artwork "" on
        // track id t1 gives /artwork/t1.
        if (proposal.artworkUrl() != null && !proposal.artworkUrl().isBlank()) {
            return proposal.artworkUrl();
        }
        if (isLocal) {
            return "/artwork/" + track.id();
        }
        return null;
    }

    /**
     * Uses the same rules as the pair mapper: a blank right is SAME, a blank left is ADD, equal
     * text is SAME, and anything else is REPLACE.
     */
    private static ProposalFieldKind classify(String left, String right) {
        boolean lEmpty = left == null || left.isBlank();
        boolean rEmpty = right == null || right.isBlank();
        if (rEmpty) {
            return ProposalFieldKind.SAME;
        }
        if (lEmpty) {
            return ProposalFieldKind.ADD;
        }
        if (left.equals(right)) {
            return ProposalFieldKind.SAME;
        }
        return ProposalFieldKind.REPLACE;
    }
}
