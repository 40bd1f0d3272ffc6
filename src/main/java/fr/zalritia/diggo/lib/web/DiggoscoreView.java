package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.cleaning.LibraryQualityScore;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalDouble;
import java.util.stream.Collectors;

/**
 * Shared tooltip copy and player-facing score-correspondence sentences for the
 * library quality score.
 */
public final class DiggoscoreView {

    private DiggoscoreView() {
        // Utility class.
    }

    /**
     * The running-letter {@code title} of a tile: the current letter's note and
     * factors (identical to {@link #letterTooltip}), or the generic quality
     * intro for a {@code null} score.
     */
    public static String tooltip(LibraryQualityScore score) {
        if (score == null) {
            // A null score gets the generic intro rather than an empty tooltip.
            return Messages.t("home.quality");
        }
        return letterTooltip(score, score.grade());
    }

    /**
     * A {@code title} sentence for one grade tile: the current letter's tile
     * explains the live note and its factors, and every other letter's tile
     * explains its own range ({@link
     * fr.zalritia.diggo.core.cleaning.LibraryQualityScore.Grade#minInclusive()}
     * and {@link fr.zalritia.diggo.core.cleaning.LibraryQualityScore.Grade#maxExclusive()},
     * rounded at 2 decimals). A {@code null} score or letter falls back
     * to the generic quality intro.
     */
    public static String letterTooltip(LibraryQualityScore score, LibraryQualityScore.Grade letter) {
        if (score == null || letter == null) {
            return Messages.t("home.quality");
        }
        // Only the current grade's tile shows the live note and factors; every other letter shows
        // its band.
        if (letter != score.grade()) {
            return rangeTooltip(letter);
        }
        return currentLetterTooltip(score);
    }

    /**
     * The hint when the score is provisional, naming the pending labels
     * translated as display sentences. {@code null} for a complete score.
     */
    public static String provisionalHint(LibraryQualityScore score) {
        // A complete score has no hint, so templates can test for null.
        if (score == null || score.complete()) {
            return null;
        }
        String pending = score.pendingLabels().stream()
                .map(CleaningViewMapper::translateIssueLabel)
                .collect(Collectors.joining(", "));
        return Messages.t("home.diggoscore.provisional", pending);
    }

    private static String currentLetterTooltip(LibraryQualityScore score) {
        List<String> lines = new ArrayList<>();
        lines.add(Messages.t("home.diggoscore.quality_line", score.grade().name()));
        lines.add(Messages.t("home.diggoscore.note", formatScore(score.value())));
        // With no factors a single "clean" line stands in, so the tooltip never ends after the
        // note.
        if (score.factors().isEmpty()) {
            lines.add(Messages.t("home.diggoscore.clean"));
        } else {
            for (LibraryQualityScore.Factor factor : score.factors()) {
                lines.add(formatFactor(factor));
            }
        }
        // Lines are newline-joined for a multi-line title attribute.
        return String.join("\n", lines);
    }

    /** Another letter's tile: its band, as a range sentence (open-ended when it has no upper bound). */
    private static String rangeTooltip(LibraryQualityScore.Grade letter) {
        OptionalDouble max = letter.maxExclusive();
        // The top band has no upper bound, so it reads as "above its minimum".
        if (max.isEmpty()) {
            return Messages.t("home.diggoscore.range.above", letter.name(),
                    formatScore(letter.minInclusive()));
        }
        return Messages.t("home.diggoscore.range.between", letter.name(),
                formatScore(letter.minInclusive()), formatScore(max.getAsDouble()));
    }

    private static String formatFactor(LibraryQualityScore.Factor factor) {
        String label = CleaningViewMapper.translateIssueLabel(factor.label());
        // Factors flagged noPercent show only their label.
        if (factor.noPercent()) {
            return label;
        }
        return Messages.t("home.diggoscore.factor", label, factor.percent());
    }

    /** Locale-aware score formatting with 2 decimals. */
    private static String formatScore(double value) {
        return DisplayFormats.current().number(value, 2);
    }
}
