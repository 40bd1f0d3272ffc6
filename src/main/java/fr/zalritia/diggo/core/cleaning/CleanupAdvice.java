package fr.zalritia.diggo.core.cleaning;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Picks which dashboard issues to highlight, as a pure function of (dashboard, score).
 * <ul>
 *   <li>{@link #drag} — up to 2 cards for the issues matching the score's factors, in factor
 *       order.</li>
 *   <li>{@link #easyWin} — the first action on a fixed ladder that has a live issue.</li>
 * </ul>
 */
public record CleanupAdvice(List<Card> drag, Optional<Card> easyWin, boolean showCleanMessage) {

    /**
     * Upper bound on drag cards; dragCards stops collecting once it is reached.
     */
    private static final int MAX_DRAG = 2;

    public enum Effort { REVIEW, ONE_CLICK, PREVIEW }

    /** One highlighted issue. */
    public record Card(CleaningActionKind action, String actionArg, String label,
                       int count, int total, boolean noPercent, String linkPath, String query,
                       Effort effort) {
        public int percent() {
            if (total <= 0) return 0;
            // Negative counts clamp to 0 and the result is rounded, e.g. 1 of 3 gives 33, 2 of 3
            // gives 67.
            return (int) Math.round(100.0 * Math.max(0, count) / total);
        }
    }

    /** Easy-win ladder: tried in order, the first action with a live issue wins. */
    private static final List<CleaningActionKind> EASY_LADDER = List.of(
            CleaningActionKind.MISSING_FILES_PAGE,
            CleaningActionKind.DELETE_EMPTY_PLAYLISTS,
            CleaningActionKind.DELETE_EMPTY_FOLDERS,
            CleaningActionKind.DELETE_ORPHAN_ARTISTS,
            CleaningActionKind.SOFT_DELETED_ENTITY,
            CleaningActionKind.DELETED_TRACKS_PAGE,
            CleaningActionKind.NORMALIZE_KEYS);

    public CleanupAdvice {
        // Normalizes null to empty and takes an unmodifiable copy so callers cannot change the
        // advice afterwards.
        drag = drag == null ? List.of() : List.copyOf(drag);
        easyWin = easyWin == null ? Optional.empty() : easyWin;
    }

    public static CleanupAdvice of(CleaningDashboard dashboard, LibraryQualityScore score) {
        if (dashboard == null || score == null) {
            // With no input there is nothing to advise, so the clean message is shown.
            return new CleanupAdvice(List.of(), Optional.empty(), true);
        }
        List<CleaningIssue> issues = flatten(dashboard);
        // Grade A shows the clean message with no drag cards but can still offer an easy win.
        if (score.grade() == LibraryQualityScore.Grade.A) {
            return new CleanupAdvice(List.of(), pickEasyWin(issues, null), true);
        }
        List<Card> ranked = dragCards(score, issues);
        Card top = ranked.isEmpty() ? null : ranked.getFirst();
        // The top drag card is excluded so the easy win never repeats it.
        Optional<Card> easy = pickEasyWin(issues, top);
        List<Card> drag = new ArrayList<>();
        if (top != null) {
            drag.add(top);
        }
        // Second drag card only when the easy win isn't that same card.
        if (ranked.size() > 1 && (easy.isEmpty() || !sameCard(easy.get(), ranked.get(1)))) {
            drag.add(ranked.get(1));
        }
        return new CleanupAdvice(drag, easy, false);
    }

    /**
     * One card per score factor whose issue has a known, positive count, up to {@link #MAX_DRAG},
     * in factor order.
     */
    private static List<Card> dragCards(LibraryQualityScore score, List<CleaningIssue> issues) {
        List<Card> drag = new ArrayList<>();
        for (LibraryQualityScore.Factor factor : score.factors()) {
            CleaningIssue issue = findByLabel(issues, factor.label());
            // Pending rows hold a placeholder 0 and are skipped along with rows that have nothing
            // to fix.
            if (issue == null || issue.countPending() || issue.count() <= 0) {
                continue;
            }
            drag.add(toCard(issue));
            if (drag.size() == MAX_DRAG) {
                break;
            }
        }
        return drag;
    }

    private static Optional<Card> pickEasyWin(List<CleaningIssue> issues, Card skip) {
        for (CleaningActionKind kind : EASY_LADDER) {
            CleaningIssue best = null;
            // Strict > keeps the first max in issue order.
            for (CleaningIssue issue : issues) {
                // Only live issues of the current ladder action qualify.
                if (issue.action() != kind || issue.countPending() || issue.count() <= 0) {
                    continue;
                }
                // Skip the card already offered as the top drag card.
                if (sameIssue(skip, issue)) {
                    continue;
                }
                // Among several rows of one action, such as the soft-deleted tables, the largest
                // count wins.
                if (best == null || issue.count() > best.count()) {
                    best = issue;
                }
            }
            if (best != null) {
                return Optional.of(toCard(best));
            }
        }
        return Optional.empty();
    }

    /**
     * Effort estimate for an action: {@link Effort#REVIEW} for missing files,
     * {@link Effort#PREVIEW} for key normalization, {@link Effort#ONE_CLICK} otherwise.
     */
    static Effort effortOf(CleaningActionKind action) {
        // A row with no action is treated as a one-click fix.
        if (action == null) {
            return Effort.ONE_CLICK;
        }
        return switch (action) {
            case MISSING_FILES_PAGE -> Effort.REVIEW;
            case NORMALIZE_KEYS -> Effort.PREVIEW;
            default -> Effort.ONE_CLICK;
        };
    }

    private static Card toCard(CleaningIssue issue) {
        return new Card(issue.action(), issue.actionArg(), issue.label(),
                issue.count(), issue.total(), issue.noPercent(), issue.linkPath(),
                issue.query(), effortOf(issue.action()));
    }

    /** Identity used to avoid drawing the same card in both lanes. */
    private static boolean sameIssue(Card skip, CleaningIssue issue) {
        if (skip == null || issue == null || skip.action() != issue.action()) {
            return false;
        }
        // Each soft-deleted table is its own card, told apart by its table key.
        if (skip.action() == CleaningActionKind.SOFT_DELETED_ENTITY) {
            return Objects.equals(skip.actionArg(), issue.actionArg());
        }
        if (skip.action() == CleaningActionKind.RENAME) {
            // RENAME issues are told apart by their page link.
            return Objects.equals(skip.linkPath(), issue.linkPath());
        }
        return true; // otherwise same action = same card
    }

    /** Same identity as {@link #sameIssue} but between two {@link Card}s. */
    private static boolean sameCard(Card a, Card b) {
        // Must stay in step with sameIssue or a card can show up in both lanes.
        if (a == null || b == null || a.action() != b.action()) {
            return false;
        }
        if (a.action() == CleaningActionKind.SOFT_DELETED_ENTITY) {
            return Objects.equals(a.actionArg(), b.actionArg());
        }
        if (a.action() == CleaningActionKind.RENAME) {
            return Objects.equals(a.linkPath(), b.linkPath());
        }
        return true;
    }

    private static CleaningIssue findByLabel(List<CleaningIssue> issues, String label) {
        if (label == null) {
            return null;
        }
        for (CleaningIssue issue : issues) {
            // Matching uses the exact display label, so a renamed row stops matching its score
            // factor.
            if (label.equals(issue.label())) {
                return issue;
            }
        }
        return null;
    }

    /**
     * Flattening keeps section order, then row order within each section.
     */
    private static List<CleaningIssue> flatten(CleaningDashboard dashboard) {
        List<CleaningIssue> out = new ArrayList<>();
        for (CleaningDashboard.Section section : dashboard.sections()) {
            out.addAll(section.issues());
        }
        return out;
    }
}
