package fr.zalritia.diggo.core.cleaning;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.OptionalDouble;

/**
 * The library quality grade shown on the Cleaning page: a letter grade (A–E)
 * colour-coded from the open issues, plus the breakdown of the problems that
 * dragged it down.
 *
 * <p>Only <em>settled</em> issues penalise the grade: issues whose probe is
 * still being measured ({@link CleaningIssue#countPending()}) mark the score
 * incomplete and are listed by label instead of being guessed.
 *
 * The penalty maths power the letter grade.
 */
public record LibraryQualityScore(Grade grade,
                                  double value,
                                  boolean complete,
                                  List<Factor> factors,
                                  List<String> pendingLabels) {

    /** The best possible score; the penalty total is subtracted from it. */
    static final double PERFECT = 10.0;

    /** Grade buckets by penalty total: &lt; 0.4 → A, &lt; 1.2 → B, &lt; 2.0 → C, &lt; 3.5 → D. */
    static final double A_MAX = 0.4;
    static final double B_MAX = 1.2;
    static final double C_MAX = 2.0;
    static final double D_MAX = 3.5;

    private static final int MAX_FACTORS = 5;

    /**
     * One line of the breakdown: an issue, how many entities it affects out of
     * {@code total}, and the penalty it contributed.
     */
    public record Factor(String label, int count, int total, double contribution, boolean noPercent) {

        /** Share of the total, in percent (0 when the total is unknown). */
        public int percent() {
            // A non-positive total gives 0 rather than dividing by zero, and a negative count
            // reads as 0, so 3 of 40 shows 8 (7.5 rounded half up).
            return total <= 0 ? 0 : (int) Math.round(100.0 * Math.max(0, count) / total);
        }
    }

    /** The five letter grades, best to worst, with their colour bucket. */
    public enum Grade {
        A, B, C, D, E;

        /** The CSS class carrying this grade's colours (see the grade styles). */
        public String cssClass() {
            // The class name is derived from the enum constant, so renaming a constant changes the
            // CSS class; Grade.C gives "diggoscore-c".
            return "diggoscore-" + name().toLowerCase();
        }

        /** The lower bound (inclusive) of the 0–10 score window this grade covers. */
        public double minInclusive() {
            // These bounds mirror gradeFor on the score scale: a penalty under 0.4 is A, so A
            // covers 9.6 to 10.0 and B covers 8.8 up to 9.6.
            return switch (this) {
                case A -> PERFECT - A_MAX;
                case B -> PERFECT - B_MAX;
                case C -> PERFECT - C_MAX;
                case D -> PERFECT - D_MAX;
                case E -> 0.0;
            };
        }

        /** The 0–10 window's exclusive top (empty for A, whose window tops at the 10.0 maximum). */
        public java.util.OptionalDouble maxExclusive() {
            // Each grade's top is the next better grade's bottom, so the windows tile 0–10 with no
            // gap or overlap.
            return switch (this) {
                case A -> java.util.OptionalDouble.empty();
                case B -> java.util.OptionalDouble.of(PERFECT - A_MAX);
                case C -> java.util.OptionalDouble.of(PERFECT - B_MAX);
                case D -> java.util.OptionalDouble.of(PERFECT - C_MAX);
                case E -> java.util.OptionalDouble.of(PERFECT - D_MAX);
            };
        }
    }

    public LibraryQualityScore {
        // Defensive copies keep the record immutable; a null list becomes empty, so callers never
        // see null.
        factors = factors == null ? List.of() : List.copyOf(factors);
        pendingLabels = pendingLabels == null ? List.of() : List.copyOf(pendingLabels);
    }

    /**
     * Builds the score with every family included (config defaults). Prefer
     * the {@link DiggoscoreInclusion}-aware overload at call sites that have
     * the configuration at hand.
     */
    public static LibraryQualityScore of(CleaningDashboard dashboard, int totalTracks) {
        return of(dashboard, totalTracks, DiggoscoreInclusion.ALL);
    }

    /**
     * Builds the score from an assembled dashboard. {@code totalTracks} is the
     * exact library size (denominator); a zero or negative total yields a
     * zero-penalty A. A pending issue with a positive
     * {@link #expectedWeight(CleaningIssue, DiggoscoreInclusion) expected weight}
     * marks the score incomplete; a family excluded by {@code inclusion}
     * contributes nothing. Only the largest factors are kept.
     */
    public static LibraryQualityScore of(CleaningDashboard dashboard, int totalTracks,
                                         DiggoscoreInclusion inclusion) {
        DiggoscoreInclusion inc = inclusion != null ? inclusion : DiggoscoreInclusion.ALL;
        double value = 0;
        boolean complete = true;
        List<Factor> factors = new ArrayList<>();
        List<String> pendingLabels = new ArrayList<>();
        // With no dashboard or a non-positive library size the loop is skipped, the penalty stays
        // 0 and the result is an A scoring 10.0 with no factors.
        if (dashboard != null && totalTracks > 0) {
            for (CleaningDashboard.Section section : dashboard.sections()) {
                for (CleaningIssue issue : section.issues()) {
                    if (issue == null) {
                        continue;
                    }
                    // A pending issue whose family would weigh nothing does not block
                    // completeness; it falls through and contributes 0 because contribution
                    // ignores pending issues.
                    if (issue.countPending() && expectedWeight(issue, inc) > 0) {
                        complete = false;
                        pendingLabels.add(issue.label());
                        continue;
                    }
                    double contributed = contribution(issue, totalTracks, inc);
                    value += contributed;
                    if (contributed > 0) {
                        // The factor's denominator prefers the issue's own total and falls back to
                        // the library size only when that total is not positive.
                        int total = issue.total() > 0 ? issue.total() : totalTracks;
                        factors.add(new Factor(issue.label(), scoredCount(issue), total,
                                contributed, issue.noPercent()));
                    }
                }
            }
        }
        // Sorting before truncating keeps the biggest contributors; the penalty total already
        // includes every factor, even those cut from the list.
        factors.sort(Comparator.comparingDouble(Factor::contribution).reversed());
        if (factors.size() > MAX_FACTORS) {
            factors = new ArrayList<>(factors.subList(0, MAX_FACTORS));
        }
        return new LibraryQualityScore(gradeFor(value), scoreFromPenalty(value), complete, factors, pendingLabels);
    }

    /** The issue's expected weight with every family included. */
    static int expectedWeight(CleaningIssue issue) {
        return expectedWeight(issue, DiggoscoreInclusion.ALL);
    }

    /**
     * The issue's expected weight as seen by the families {@code inclusion}
     * allows: a pending artwork or duplicates scan gets its own weight, any
     * other issue its {@link #weight(CleaningIssue)}; 0 when the issue or
     * inclusion is null or its family is excluded.
     */
    static int expectedWeight(CleaningIssue issue, DiggoscoreInclusion inclusion) {
        if (issue == null) {
            return 0;
        }
        if (inclusion == null || !inclusion.includes(DiggoscoreFamily.of(issue))) {
            return 0;
        }
        if (issue.countPending()) {
            // A pending scan has not measured anything yet, so it is given a provisional weight
            // instead of its settled weight of 0.
            return switch (issue.action()) {
                case SCAN_ARTWORK -> 2;
                case SCAN_DUPLICATES -> 6;
                default -> weight(issue);
            };
        }
        return weight(issue);
    }

    /** Penalty contributed by one settled issue: its weight times the affected share. */
    static double contribution(CleaningIssue issue, int totalTracks) {
        return contribution(issue, totalTracks, DiggoscoreInclusion.ALL);
    }

    /**
     * Penalty contributed by one settled issue: its {@link #weight(CleaningIssue)}
     * times the affected share of the library, capped at the full weight.
     * A pending issue, a null inclusion, an excluded family or a zero weight
     * contributes nothing.
     */
    static double contribution(CleaningIssue issue, int totalTracks,
                               DiggoscoreInclusion inclusion) {
        if (issue == null || issue.countPending() || totalTracks <= 0) {
            return 0;
        }
        if (inclusion == null || !inclusion.includes(DiggoscoreFamily.of(issue))) {
            return 0;
        }
        int weight = weight(issue);
        if (weight <= 0) {
            return 0;
        }
        // The share is clamped to 0..1, so a count above the library size still costs at most the
        // full weight; 50 of 200 tracks at weight 4 contributes 1.0.
        double rate = Math.min(1.0, (double) Math.max(0, scoredCount(issue)) / totalTracks);
        return rate * weight;
    }

    /**
     * The count the score weighs. For {@link CleaningActionKind#LOW_BITRATE_PAGE}
     * this is the total carried by {@code actionArg} when it parses; otherwise
     * the issue's own count. Never negative.
     */
    static int scoredCount(CleaningIssue issue) {
        if (issue == null) {
            return 0;
        }
        // For this action the count to weigh may be carried in actionArg rather than in count(),
        // so that text is tried first.
        if (issue.action() == CleaningActionKind.LOW_BITRATE_PAGE) {
            String arg = issue.actionArg();
            if (arg != null && !arg.isBlank()) {
                try {
                    return Math.max(0, Integer.parseInt(arg.strip()));
                } catch (NumberFormatException ignored) {
                    // A malformed value falls back to the issue count below.
                }
            }
        }
        return Math.max(0, issue.count());
    }

    /**
     * Impact points per family (0-10 score): the project's balancing table.
     * Scan triggers and tag-sync checks weigh 0 here; pending scans get their
     * weight from {@link #expectedWeight(CleaningIssue, DiggoscoreInclusion)}.
     */
    static int weight(CleaningIssue issue) {
        // The switch has no default, so a new CleaningActionKind constant will not compile here
        // until it is given a weight.
        return switch (issue.action()) {
            // Metadata gaps — highest impact.
            case ENRICH_NO_TITLE, ENRICH_NO_ARTIST -> 6;
            // Broken links.
            case MISSING_FILES_PAGE -> 10;
            // Naming — files outside the root weigh more than other renames.
            case RENAME -> "/cleanup/outside-root".equals(issue.linkPath()) ? 4 : 1;
            // Metadata gaps — medium impact.
            case ENRICH_NO_GENRE, ENRICH_NO_BPM, ANALYZE_NO_KEY, NORMALIZE_KEYS, ENRICH_RENAME_BLOCKED -> 4;
            case ENRICH_NO_ARTWORK -> 2;
            case ENRICH_NO_YEAR -> 1;
            case MERGE_DUPLICATES -> 6;
            case FIX_ARTISTS -> 2;
            case NO_RATING -> 1;
            case PENDING_FILE_EDITS, MANAGE_GENRES, NORMALIZE_GENRES -> 2;
            case ORPHAN_FILES_PAGE -> 2;
            // Low bitrate.
            case LOW_BITRATE_PAGE -> 4;
            // Scan triggers — no grade impact once settled.
            case SCAN_DUPLICATES -> 0;
            case SCAN_ARTWORK -> 0;
            // Housekeeping.
            case DELETE_EMPTY_FOLDERS, DELETE_EMPTY_PLAYLISTS, DELETE_ORPHAN_ARTISTS,
                 SOFT_DELETED_ENTITY, DELETED_TRACKS_PAGE -> 1;
            case SCAN_TAGS, TAGS_OUT_OF_SYNC -> 0;
            case NONE -> 1; // An unknown family still counts, cautiously — never silent.
        };
    }

    /** The grade bucket for a penalty total. */
    static Grade gradeFor(double penalty) {
        // Buckets use strict less-than, so a penalty of exactly 0.4 is already a B.
        if (penalty < A_MAX) {
            return Grade.A;
        }
        if (penalty < B_MAX) {
            return Grade.B;
        }
        if (penalty < C_MAX) {
            return Grade.C;
        }
        if (penalty < D_MAX) {
            return Grade.D;
        }
        return Grade.E;
    }

    /** The 0–10 score shown by the dial: {@link #PERFECT} minus the penalty, floored at 0. */
    static double scoreFromPenalty(double penalty) {
        // The penalty total has no upper bound (one missing-files issue alone can add 10), so the
        // score is floored to stay within 0–10.
        return Math.max(0, PERFECT - penalty);
    }
}
