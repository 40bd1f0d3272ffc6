/*
 * Lines up two library tracks field by field in the merge catalog's display order. Each row pairs
 * both tracks' displayed values with a localized label and a kind chosen by classify.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.MergeFieldCatalog;
import fr.zalritia.diggo.core.TrackFieldDisplay;
import fr.zalritia.diggo.lib.model.Track;

import java.util.ArrayList;
import java.util.List;

/** Builds a side-by-side field diff between two library tracks using {@link MergeFieldCatalog}. */
public final class TrackPairMergeViewMapper {

    private TrackPairMergeViewMapper() {}

    public static List<ProposalFieldView> toFields(Track left, Track right) {
        List<ProposalFieldView> fields = new ArrayList<>();
        for (MergeFieldCatalog.Entry def : MergeFieldCatalog.displayOrder()) {
            String l = TrackFieldDisplay.value(left, def.key());
            String r = TrackFieldDisplay.value(right, def.key());
            fields.add(new ProposalFieldView(def.key(), Messages.t(def.labelKey()), l, r, classify(l, r)));
        }
        // The returned list cannot be modified.
        return List.copyOf(fields);
    }

    /**
     * A blank right value counts as SAME even when the left has text, so nothing is proposed. A
     * blank left with a non-blank right is ADD, equal text is SAME, and anything else is REPLACE.
     * For example, "" against "128" gives ADD, and "120" against "128" gives REPLACE.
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
