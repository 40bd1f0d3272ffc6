package fr.zalritia.diggo.lib.web;

import java.util.Locale;

/**
 * One field row of the proposal merge view: left is the library value, right is
 * the source's proposal.
 *
 * <p>{@code leftValue} may be {@code null} for an empty library field;
 * {@code rightValue} may be {@code null} when the source has nothing for the field.
 * Special fields are recognized by {@link #key()} alone.
 */
public record ProposalFieldView(String key, String label, String leftValue,
                                String rightValue, ProposalFieldKind kind) {

    /** The arrow's hover hint, phrased for the delta between both sides. */
    public String arrowTooltip() {
        // The hint names the field, in the lowercased label.
        String field = label.toLowerCase(Locale.ROOT);
        // Blank counts as empty on both sides, matching hasCopyableProposal().
        boolean leftEmpty = leftValue == null || leftValue.isBlank();
        // Left empty and right present: the "add" hint with the proposed value.
        if (leftEmpty && rightValue != null && !rightValue.isBlank()) {
            return Messages.t("proposal.arrow.add", rightValue, field);
        }
        // Compared exactly, unlike the grid's normalized comparison, so a case-only difference
        // reads as replace.
        if (!leftEmpty && rightValue != null && !rightValue.isBlank() && !leftValue.equals(rightValue)) {
            return Messages.t("proposal.arrow.replace", leftValue, rightValue, field);
        }
        // Both blank, right blank, or equal values all fall through to the generic copy hint.
        return Messages.t("proposal.arrow.copy", field);
    }

    /** The right cell's class, including the kind's class. */
    public String rightCellClass() {
        // Exhaustive over the kind; a new kind fails compilation here.
        String kindClass = switch (kind) {
            case ADD -> "proposal-kind-add";
            case REPLACE -> "proposal-kind-replace";
            case SAME -> "proposal-kind-same";
        };
        return "merge-right-cell " + kindClass;
    }

    /** The duration field. */
    public boolean isDuration() {
        return "duration".equals(key);
    }

    /** The track title field. */
    public boolean isTitle() {
        return "title".equals(key);
    }

    /** The artist field. */
    public boolean isArtist() {
        return "artist".equals(key);
    }

    /** The music genre field. */
    public boolean isGenre() {
        return "genre".equals(key);
    }

    /** The rating field. */
    public boolean isRating() {
        return "rating".equals(key);
    }

    /** The musical key field. */
    public boolean isKey() {
        return "key".equals(key);
    }

    /** A free-text field with a library-backed combobox: the artist's or the genre's. */
    public boolean isComboField() {
        return isArtist() || isGenre();
    }

    /** The library-values endpoint backing this field's combobox, or {@code ""}. */
    public String comboSourceUrl() {
        if (isArtist()) {
            return "/metadata/artists";
        }
        if (isGenre()) {
            return "/metadata/genres";
        }
        return "";
    }

    /** Whether the source has a value that can be copied onto the library. */
    public boolean hasCopyableProposal() {
        return rightValue != null && !rightValue.isBlank();
    }

    /** The staged left field's class string — the title gets its detail-page input class. */
    public String leftInputClass() {
        // Only the title carries the detail-page input class.
        return isTitle() ? "field-input detail-title-input merge-staged-field merge-field-value"
                : "field-input merge-staged-field merge-field-value";
    }

    /** The {@code id} of the staged left field ({@code merge-left-<key>}). */
    public String leftInputId() {
        // The title branch gives the same id the general rule would.
        return isTitle() ? "merge-left-title" : "merge-left-" + key;
    }

    /** The left value for an input's {@code value=}: the current value, or empty when none. */
    public String leftValueOrEmpty() {
        return leftValue != null ? leftValue : "";
    }

    /** The left value for a muted display: the current value, or an em-dash when none. */
    public String leftDisplayOrDash() {
        // An empty string shows the dash, but a blank one shows its spaces.
        return leftValue != null && !leftValue.isEmpty() ? leftValue : "—";
    }

    /** The right value as an int (0 when none or unparsable). */
    public int rightValueAsInt() {
        // Null, blank and non-numeric all give 0, e.g. "4.5" gives 0 and " 4 " gives 4.
        if (rightValue == null || rightValue.isBlank()) {
            return 0;
        }
        try {
            return Integer.parseInt(rightValue.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
