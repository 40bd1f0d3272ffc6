package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.cleaning.CleaningActionKind;
import fr.zalritia.diggo.core.cleaning.CleaningDashboard;
import fr.zalritia.diggo.core.cleaning.CleaningIssue;
import fr.zalritia.diggo.core.cleaning.CleanupAdvice;
import fr.zalritia.diggo.core.cleaning.LibraryQualityScore;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Pure view-building for the home page ({@code /}): the soirées block (upcoming and past
 * soirées), the "What to do next" coach, the greeting and the quick shortcuts.
 *
 * <p>All the decisions happen here on already-computed inputs, so they are unit-testable
 * without a web context.</p>
 */
public final class HomeView {

    /** Maximum quick-shortcut cards. */
    static final int MAX_SHORTCUTS = 3;

    /** Maximum upcoming soirées listed on the home page. */
    static final int MAX_UPCOMING = 5;

    /** Maximum past soirées listed on the home page. */
    static final int MAX_PAST = 3;

    private HomeView() {}

    /**
     * One upcoming soirée on the dashboard: the usual card plus the planned title count,
     * how many of them are ready, and whether the soirée has a date.
     */
    public record UpcomingSoiree(SoireesView.SoireeCardView card, int titles, int ready,
                                 boolean dated) {

        /** Convenience for dated soirées. */
        public UpcomingSoiree(final SoireesView.SoireeCardView card, final int titles,
                              final int ready) {
            this(card, titles, ready, true);
        }

        /** Titles not yet ready. */
        public int toComplete() {
            // Clamped at 0 so a soirée with more ready titles than planned never reports a
            // negative count.
            return Math.max(0, titles - ready);
        }

        /** A soirée with no planned titles yet. */
        public boolean empty() {
            return titles <= 0;
        }
    }

    /** View for the home "My soirées" panel (not shown when {@code shown} is false). */
    public record Soirees(boolean shown,
                          List<UpcomingSoiree> upcoming,
                          List<SoireesView.SoireeCardView> past,
                          int count) {

        public static final Soirees NONE = new Soirees(false, List.of(), List.of(), 0);

        public Soirees {
            // Null lists become empty and the rest are copied, so next() and callers never see
            // null or later changes.
            upcoming = upcoming == null ? List.of() : List.copyOf(upcoming);
            past = past == null ? List.of() : List.copyOf(past);
        }

        /** The next upcoming soirée (null when nothing is upcoming). */
        public UpcomingSoiree next() {
            // "Next" relies on upcoming being ordered nearest first.
            return upcoming.isEmpty() ? null : upcoming.getFirst();
        }
    }

    /**
     * The "What to do next" outcome.
     *
     * @param title next-action headline
     * @param sub explainer under the headline (may be empty)
     * @param cta CTA button label (empty → no CTA button)
     * @param href CTA target (empty → no CTA button)
     * @param writeUrl additional URL for the action (null → none)
     */
    public record NextAction(String title, String sub, String cta, String href, String writeUrl) {

        /** Whether the action renders a CTA button. */
        public boolean hasAction() {
            return cta != null && !cta.isBlank() && href != null && !href.isBlank();
        }
    }

    /**
     * One quick-shortcut card: a label, how many issues it covers, and the page it leads to.
     */
    public record Shortcut(String label, int count, String href) {}

    /**
     * Builds the next-action coach. When soirées are shown:
     *
     * <ol>
     *     <li>the first non-empty upcoming soirée with titles still to complete → complete it;</li>
     *     <li>the next soirée is empty → fill it;</li>
     *     <li>no upcoming soirée → create one via {@code /soirees?new=1};</li>
     * </ol>
     * then (or when soirées are not shown) missing files, then a non-A quality grade, and
     * finally the "all done" message.
     *
     * @param grade the library quality grade (null when unknown)
     * @param upcoming upcoming soirées, nearest first
     */
    public static NextAction nextAction(final boolean soireesShown,
                                        final List<UpcomingSoiree> upcoming,
                                        final int soireeCount,
                                        final int missingFiles,
                                        final LibraryQualityScore.Grade grade) {
        if (soireesShown) {
            List<UpcomingSoiree> list = upcoming == null ? List.of() : upcoming;
            // The first upcoming soirée that has titles and still some to complete;
            // an empty upcoming soirée is handled by the fill nudge below.
            for (UpcomingSoiree s : list) {
                if (!s.empty() && s.toComplete() > 0) {
                    return new NextAction(
                            Messages.t("home.dj.next.complete.title", s.toComplete(),
                                    s.card().title()),
                            Messages.t("home.dj.next.complete.sub", s.card().title()),
                            Messages.t("home.dj.next.complete.cta"),
                            s.card().href(), null);
                }
            }
            // Only the nearest soirée is checked for emptiness; an empty later one does not
            // trigger the fill nudge.
            if (!list.isEmpty() && list.getFirst().empty()) {
                final UpcomingSoiree first = list.getFirst();
                return new NextAction(
                        Messages.t("home.dj.next.fill.title", first.card().title()),
                        Messages.t("home.dj.next.fill.sub"),
                        Messages.t("home.dj.next.fill.cta"),
                        first.card().href(), null);
            }
            // When upcoming soirées exist but are all complete, this falls through to the library
            // checks below.
            if (list.isEmpty()) {
                // "first" title only when no soirée exists at all.
                return new NextAction(
                        Messages.t(soireeCount > 0
                                ? "home.dj.next.new.title" : "home.dj.next.first.title"),
                        Messages.t("home.dj.next.new.sub"),
                        Messages.t("home.dj.next.new.cta"),
                        "/soirees?new=1",
                        "/soirees");
            }
        }
        // Library nudges are ordered by priority: missing files outrank a poor quality grade.
        if (missingFiles > 0) {
            return new NextAction(
                    Messages.t("home.dj.next.missing.title", missingFiles),
                    Messages.t("home.dj.next.missing.sub"),
                    Messages.t("home.dj.next.see"),
                    "/cleanup/missing-files",
                    null);
        }
        // An unknown (null) grade is treated like A and never triggers the quality nudge.
        if (grade != null && grade != LibraryQualityScore.Grade.A) {
            return new NextAction(
                    Messages.t("home.dj.next.score.title"),
                    Messages.t("home.dj.next.score.sub"),
                    Messages.t("home.dj.next.see"),
                    "/cleanup",
                    null);
        }
        // Empty cta and href make hasAction() false, so the done message renders without a button.
        return new NextAction(Messages.t("home.dj.next.done.title"),
                Messages.t(soireesShown ? "home.dj.next.done.sub" : "home.dj.next.done.sub_library"),
                "", "", null);
    }

    /**
     * Returns the home greeting: the day template from 5:00 to 17:59, the evening one otherwise
     * (noon when {@code time} is null), with the default name.
     */
    public static String greeting(final LocalTime time) {
        String name = Messages.t("home.dj.default_name");
        // Hours 5 to 17 count as day, so 17:59 is day and 18:00 and 4:59 are evening.
        int hour = time == null ? 12 : time.getHour();
        boolean day = hour >= 5 && hour < 18;
        return Messages.t(day ? "home.dj.hello.day" : "home.dj.hello.evening", name);
    }

    /**
     * The missing-files count from the dashboard's missing-files issue. 0 when there is no
     * dashboard, no such issue, or its count is still pending.
     */
    public static int missingFiles(final CleaningDashboard dashboard) {
        if (dashboard == null) {
            return 0;
        }
        for (CleaningDashboard.Section section : dashboard.sections()) {
            for (CleaningIssue issue : section.issues()) {
                // Only the first missing-files issue with a settled count is used; a pending one
                // is skipped rather than reported as 0.
                if (issue.action() == CleaningActionKind.MISSING_FILES_PAGE
                        && !issue.countPending()) {
                    // Clamped so a negative count never reaches the coach.
                    return Math.max(0, issue.count());
                }
            }
        }
        return 0;
    }

    /**
     * Builds the quick-shortcut cards from the cleanup advice: the drag cards plus the easy
     * win, keeping those with a link and a positive count, deduplicated by destination, and
     * capped at {@link #MAX_SHORTCUTS}.
     */
    public static List<Shortcut> shortcuts(final CleanupAdvice advice) {
        if (advice == null) {
            return List.of();
        }
        final List<CleanupAdvice.Card> cards =
                new ArrayList<>(advice.drag());
        // The easy win goes after the drag cards, so it only shows when fewer than three drag
        // cards qualify.
        advice.easyWin().ifPresent(cards::add);
        final Set<String> seen = new LinkedHashSet<>();
        final List<Shortcut> out = new ArrayList<>();
        for (final CleanupAdvice.Card card : cards) {
            final String href = CleanupAdviceView.href(card);
            // seen.add returns false for a repeated destination, so only the first card per href
            // is kept.
            if (href == null || card.count() <= 0 || !seen.add(href)) {
                continue;
            }
            out.add(new Shortcut(
                    CleaningViewMapper.translateIssueLabel(card.label()), card.count(), href));
            // Stops once three shortcuts are collected; cards without a link or with a zero count
            // do not use up a slot.
            if (out.size() == MAX_SHORTCUTS) {
                break;
            }
        }
        return List.copyOf(out);
    }
}
