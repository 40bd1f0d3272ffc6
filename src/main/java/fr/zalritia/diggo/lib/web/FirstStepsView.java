package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.cleaning.LibraryQualityScore;
import fr.zalritia.diggo.core.firststeps.FirstStepsCandidates;
import fr.zalritia.diggo.core.firststeps.FirstStepsLesson;
import fr.zalritia.diggo.core.firststeps.FirstStepsMaintenance;
import fr.zalritia.diggo.core.firststeps.FirstStepsProgress;
import fr.zalritia.diggo.core.firststeps.FirstStepsTracker;
import fr.zalritia.diggo.core.readiness.ReadinessCheck;
import fr.zalritia.diggo.lib.artwork.ArtworkLoader;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.stats.CamelotWheel;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * View model of the onboarding: the progress column, the bravo block, the intro empty state.
 * Bound statically, like {@link NavMenu}, so templates can read it.
 */
public final class FirstStepsView {

    /**
     * Null until bind runs; every reader copies it to a local first so one call sees a single
     * tracker, and a null tracker means no checklist and no intro.
     */
    private static volatile FirstStepsTracker TRACKER;
    /** The scored recommender candidates (most playable first). */
    private static volatile Supplier<List<FirstStepsCandidates.Candidate>> CANDIDATES = List::of;

    private FirstStepsView() {}

    /** Binds the tracker and the candidate source; a null source means no candidates. */
    static void bind(FirstStepsTracker tracker, Supplier<List<FirstStepsCandidates.Candidate>> candidates) {
        TRACKER = tracker;
        // Falls back to an empty source so bravo and intro never call get on null.
        CANDIDATES = candidates != null ? candidates : List::of;
    }

    /**
     * One checklist row for mustache. The glyph is resolved in Java: {@code &&} and {@code ?:}
     * are not available in jmustache. The URLs are prebuilt for the same reason.
     */
    public record LessonRow(
            String id, // "improve-one" — marks the row in the DOM
            String title,
            String gesture,
            boolean done,
            boolean current,
            String showHref, // where "Show me" goes
            String doneAction // where "Done" posts
    ) {
        /**
         * Done wins over current, so a lesson that is both shows the check mark.
         */
        public String icon() {
            return done
                    ? "fa-solid fa-circle-check"
                    : current ? "fa-solid fa-circle-dot" : "fa-regular fa-circle";
        }

        /** {@code is-done} / {@code is-current} / {@code is-todo}. */
        public String stateClass() {
            return done ? "is-done" : current ? "is-current" : "is-todo";
        }
    }

    /**
     * The bravo shown after "Improve one track": a recommended track to open next, plus whether
     * the soirée steps follow.
     */
    public record Bravo(String nextHref, String nextTitle, boolean soirees) {}

    /** The checklist column's view, or null when nothing is due on the current page. */
    public record Column(
            int done,
            int total,
            List<LessonRow> lessons,
            boolean rail, // open by default — i.e. on a tracks page
            // Titles of the lessons completed since the last page render. Empty on plain page loads.
            List<String> justDone,
            Bravo bravo // non-null only when "Improve one track" was just completed
    ) {
        /** Template-safe: null instead of empty, so the attribute disappears entirely. */
        public String justDoneAttribute() {
            // Titles are joined with "|", so a title that itself contains "|" splits into two on
            // the reading side.
            return justDone.isEmpty() ? null : String.join("|", justDone);
        }

        public boolean allDone() {
            // Uses >= rather than ==, so a done count above the total still reads as all done.
            return done >= total;
        }

        public String countLabel() {
            return done + " / " + total;
        }

        public String railLabel() {
            return done + "/" + total;
        }
    }

    /** The intro empty state. */
    public record Intro(
            LibraryQualityScore.Grade grade,
            long totalTitles,
            Track candidate,
            List<String> issueLabels, // fixable gaps, already translated
            String startHref, // the search opened on the candidate, with its coach
            String rerollHref
    ) {
        /** The candidate's artist name — empty rather than "null" when unknown. */
        public String artist() {
            // Both the candidate and its artist may be null; either gives the empty string.
            return candidate != null && candidate.artist() != null ? candidate.artist().name() : "";
        }

        /** "· 124 BPM" — empty rather than "· 0 BPM" when unknown. */
        public String bpmLabel() {
            // A zero or negative BPM counts as unknown. A known value is rounded, so 123.6 shows
            // as 124.
            if (candidate == null || candidate.bpm() <= 0) {
                return "";
            }
            return Messages.t("onboarding.intro.bpm", Math.round(candidate.bpm()));
        }

        /** Whether the candidate has an image of its own. */
        public boolean hasArtwork() {
            // Checks candidate first, so ArtworkLoader is never asked about a null track.
            return candidate != null && ArtworkLoader.hasArtwork(candidate);
        }
    }

    public static FirstStepsProgress progress() {
        FirstStepsTracker tracker = TRACKER;
        return tracker == null ? null : tracker.progress();
    }

    /** Package-accessible so the input adapter can complete lessons. */
    static FirstStepsTracker tracker() {
        return TRACKER;
    }

    public static Column column() {
        FirstStepsTracker tracker = TRACKER;
        String path = NavMenu.currentPath();
        // Checked before the progress is read, so pages without the column neither query the
        // tracker nor drain its completions.
        if (tracker == null || !shownOn(path)) {
            return null;
        }
        FirstStepsProgress progress = tracker.progress();
        // The hidden check comes before the drain, so completions made while the column is hidden
        // stay queued for a later render.
        if (progress.hidden()) {
            return null;
        }
        // Drain once: only one render gets to read the just-finished lessons.
        List<FirstStepsLesson> just = tracker.drainJustCompleted();
        List<String> justDone = new ArrayList<>();
        for (FirstStepsLesson lesson : just) {
            justDone.add(title(lesson));
        }
        Bravo bravo = null;
        // The bravo appears only on the render that drains IMPROVE_ONE, not on later page loads.
        if (just.contains(FirstStepsLesson.IMPROVE_ONE)) {
            bravo = bravo(progress);
        }
        FirstStepsLesson current = progress.current().orElse(null);
        List<LessonRow> rows = new ArrayList<>();
        for (FirstStepsLesson lesson : progress.lessons()) {
            rows.add(new LessonRow(
                    lesson.id(),
                    rowTitle(lesson, progress),
                    rowGesture(lesson, progress),
                    progress.isDone(lesson),
                    lesson == current,
                    "/first-steps/lessons/" + lesson.id() + "/show",
                    "/first-steps/lessons/" + lesson.id() + "/done"));
        }
        // Copies the lists so the record handed to templates cannot be changed later.
        return new Column(progress.doneCount(), progress.total(), List.copyOf(rows), railByDefault(path),
                List.copyOf(justDone), bravo);
    }

    /** The reward is the first recommended track, opened on its fill tab. */
    private static Bravo bravo(FirstStepsProgress progress) {
        List<FirstStepsCandidates.Candidate> candidates = CANDIDATES.get();
        // Whether the soirée steps follow depends on FIRST_SOIREE being among this progress's
        // lessons.
        boolean soirees = progress.lessons().contains(FirstStepsLesson.FIRST_SOIREE);
        if (candidates.isEmpty()) {
            // No candidate: keep the bravo text, drop the card.
            return new Bravo(null, null, soirees);
        }
        // The first candidate is the most playable, because the source is ordered that way.
        Track next = candidates.getFirst().track();
        return new Bravo("/tracks/" + enc(next.id()) + "?tab=fill", next.title(), soirees);
    }

    /**
     * The intro view model, or null when there is nothing to show. {@code roll} selects the
     * candidate; {@code forceIntro} is the {@code /?intro=1} path.
     */
    static Intro intro(boolean forceIntro, int roll, LibraryQualityScore quality, long totalTitles) {
        FirstStepsTracker tracker = TRACKER;
        if (tracker == null) {
            return null;
        }
        FirstStepsProgress progress = tracker.progress();
        // forceIntro overrides showIntro but never hidden: a hidden checklist shows no intro even
        // on /?intro=1.
        if (progress.hidden() || (!forceIntro && !progress.showIntro())) {
            return null;
        }
        // An empty pick leaves track null, issues empty and startHref null, while rerollHref is
        // still built.
        Optional<FirstStepsCandidates.Candidate> pick = FirstStepsCandidates.pick(CANDIDATES.get(), roll);
        Track track = pick.map(FirstStepsCandidates.Candidate::track).orElse(null);
        List<String> issues = new ArrayList<>();
        pick.ifPresent(c -> c.fixable().forEach(check -> issues.add(Messages.t(issueKey(check, c.track())))));
        // roll+1: "another one" asks for a different candidate than the one displayed.
        String rerollHref = "/?" + (forceIntro ? "intro=1&" : "") + "fsPick=" + (roll + 1);
        return new Intro(
                quality.grade(),
                totalTitles,
                track,
                List.copyOf(issues),
                track == null ? null : coachHref(track.id(), track.title()),
                rerollHref);
    }

    /**
     * The lesson column shows on pages that belong to a navigation section, except the license
     * pages.
     */
    static boolean shownOn(String path) {
        // Matches "/license" exactly or with a slash after it, so a path like "/licenses" is not
        // excluded by this test.
        if (path == null || path.equals("/license") || path.startsWith("/license/")) {
            return false;
        }
        return NavMenu.sectionOf(path) != null;
    }

    /** Open on a tracks page; stowed elsewhere. */
    static boolean railByDefault(String path) {
        return "tracks".equals(NavMenu.sectionOf(path));
    }

    /** Where a lesson's "Show me" leads. */
    static String showTarget(
            FirstStepsLesson lesson, Optional<String> nextSoireeHref, FirstStepsMaintenance maintenance) {
        return switch (lesson) {
            case IMPROVE_ONE -> "/?intro=1";
            case IMPROVE_MANY -> "/tracks?genre=&firstSteps=improve-many";
            // With no maintenance kind given, the link goes to the missing-files page.
            case MAINTENANCE -> (maintenance != null ? maintenance : FirstStepsMaintenance.MISSING_FILES).page();
            case FIRST_SOIREE -> "/soirees?new=1";
            case SOIREE_ON_USB -> nextSoireeHref.orElse("/soirees?firstSteps=need-soiree");
        };
    }

    /** The tracks search for the exact (quote-stripped) title, with the coach on the track. */
    static String coachHref(String trackId, String title) {
        // Inner quotes are removed so the phrase stays one quoted string. For example, Say "Hi"
        // becomes "Say Hi".
        String phrase = "\"" + (title == null ? "" : title.replace("\"", "")) + "\"";
        return "/tracks?q=" + enc(phrase) + "&coach=" + enc(trackId);
    }

    /**
     * The return target of a form post, reduced to a LOCAL path so it never sends anyone off the
     * machine. An absolute URL is honored only when its authority matches the request's Host;
     * anything else degrades to the home page.
     */
    static String safeBack(String back, String host) {
        if (back == null || back.isBlank()) {
            return "/";
        }
        try {
            URI uri = new URI(back.strip());
            if (uri.getRawAuthority() != null) {
                // Absolute or protocol-relative: valid only against OUR authority. A missing Host
                // or missing scheme is no match — "//evil/x" must never pass for same-host.
                if (uri.getScheme() == null || host == null || !host.equals(uri.getRawAuthority())) {
                    return "/";
                }
            } else if (uri.getScheme() != null) {
                return "/"; // mailto:, javascript: and friends are not navigations back
            }
            String path = uri.getRawPath();
            // Rejects relative paths and paths starting with "//", which a browser would read as
            // another host.
            if (path == null || !path.startsWith("/") || path.startsWith("//")) {
                return "/";
            }
            // Keeps the raw query but drops any fragment.
            return uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
        } catch (Exception e) {
            return "/"; // a malformed Referer is not a reason to crash the page
        }
    }

    static String issueKey(ReadinessCheck check, Track track) {
        return switch (check) {
            case GENRE -> "onboarding.issue.genre";
            // A blank key or one already in Camelot form is reported as missing. Any other key
            // name gets the Camelot conversion message.
            case KEY -> (track == null
                            || track.key() == null
                            || track.key().name() == null
                            || track.key().name().isBlank()
                            || CamelotWheel.isCamelot(track.key().name()))
                    ? "onboarding.issue.key_missing"
                    : "onboarding.issue.key_camelot";
            case ARTWORK -> "onboarding.issue.artwork";
            case YEAR -> "onboarding.issue.year";
            default -> "onboarding.issue.other";
        };
    }

    static String title(FirstStepsLesson lesson) {
        // Maintenance has a single generic title key; the other lessons build the key from their
        // id.
        return lesson == FirstStepsLesson.MAINTENANCE
                ? Messages.t("onboarding.lesson.maintenance.title")
                : Messages.t("onboarding.lesson." + lesson.id() + ".title");
    }

    /**
     * An open maintenance lesson names its kind of repair; once done it falls back to the
     * generic title.
     */
    static String rowTitle(FirstStepsLesson lesson, FirstStepsProgress progress) {
        if (lesson == FirstStepsLesson.MAINTENANCE && !progress.isDone(lesson)) {
            // The open row's key is built from the maintenance kind's id, so each kind needs its
            // own title key.
            return Messages.t("onboarding.lesson.maintenance." + progress.maintenance().id() + ".title");
        }
        return title(lesson);
    }

    static String rowGesture(FirstStepsLesson lesson, FirstStepsProgress progress) {
        if (lesson != FirstStepsLesson.MAINTENANCE) {
            return Messages.t("onboarding.lesson." + lesson.id() + ".gesture");
        }
        // The nothing-to-do case is checked before the done case, so it wins even when the lesson
        // is done.
        if (progress.nothingToDo(lesson)) {
            return Messages.t("onboarding.lesson.maintenance.nothing.gesture");
        }
        return progress.isDone(lesson)
                ? Messages.t("onboarding.lesson.maintenance.gesture")
                : Messages.t("onboarding.lesson.maintenance." + progress.maintenance().id() + ".gesture");
    }

    private static String enc(String value) {
        // Null is encoded as an empty string instead of throwing.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
