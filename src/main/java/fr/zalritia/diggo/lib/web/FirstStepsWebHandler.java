package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.firststeps.FirstStepsDetector;
import fr.zalritia.diggo.core.firststeps.FirstStepsLesson;
import fr.zalritia.diggo.core.firststeps.FirstStepsTracker;

import io.javalin.http.Context;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * The checklist routes (done, show, hide, visibility, skip intro) and the detection of lessons
 * completed by other POST routes.
 */
final class FirstStepsWebHandler {

    private final FirstStepsTracker tracker;
    /**
     * Read only for SOIREE_ON_USB, and only when that "Show me" is requested.
     */
    private final Supplier<Optional<String>> nextSoireeHref;

    FirstStepsWebHandler(FirstStepsTracker tracker, Supplier<Optional<String>> nextSoireeHref) {
        this.tracker = tracker;
        this.nextSoireeHref = nextSoireeHref;
    }

    void handleDone(Context ctx) {
        Optional<FirstStepsLesson> lesson = FirstStepsLesson.fromId(ctx.pathParam("id"));
        if (lesson.isEmpty()) {
            // An unknown id gets a 404 and leaves the tracker unchanged.
            ctx.status(404).result(Messages.t("onboarding.unknown_lesson"));
            return;
        }
        tracker.complete(lesson.get());
        back(ctx);
    }

    void handleShow(Context ctx) {
        Optional<FirstStepsLesson> lesson = FirstStepsLesson.fromId(ctx.pathParam("id"));
        if (lesson.isEmpty()) {
            ctx.status(404).result(Messages.t("onboarding.unknown_lesson"));
            return;
        }
        Optional<String> soiree =
                lesson.get() == FirstStepsLesson.SOIREE_ON_USB ? nextSoireeHref.get() : Optional.empty();
        // "Show me" is a navigation, not a state change.
        ctx.status(303).header("Location", FirstStepsView.showTarget(lesson.get(), soiree, tracker.progress().maintenance()));
    }

    void handleHide(Context ctx) {
        tracker.setHidden(true);
        // A JSON caller gets an empty 204 instead of a redirect.
        if (Redirects.wantsJson(ctx)) {
            ctx.status(204);
            return;
        }
        back(ctx);
    }

    void handleVisibility(Context ctx) {
        // Anything other than the exact string "true", absence included, hides the checklist.
        tracker.setHidden(!"true".equals(ctx.formParam("shown")));
        ctx.status(303).header("Location", "/settings");
    }

    /** "Skip": lands on the home page. */
    void handleSkipIntro(Context ctx) {
        tracker.skipIntro();
        ctx.status(303).header("Location", "/");
    }

    /**
     * Completes the lesson the detector maps the finished POST request to, if any.
     */
    void detect(Context ctx, Supplier<Integer> wizardTitles) {
        String method = ctx.method().name();
        if (!"POST".equals(method)) {
            // The method name comes from Javalin's HandlerType; only POST can complete a lesson.
            return; // cheap guard; the detector does the real matching
        }
        // The status is already set, so the detector can tell a failed POST from a successful one.
        int status = ctx.statusCode();
        // wizardTitles is evaluated only for POST requests.
        FirstStepsDetector.lessonFor(method, ctx.path(), status, wizardTitles.get())
                .ifPresent(tracker::complete);
    }

    /**
     * Redirects to the form's {@code back} target, else the Referer, reduced to a local path.
     */
    private void back(Context ctx) {
        String back = ctx.formParam("back");
        if (back == null || back.isBlank()) {
            // An explicit back field takes priority. The Referer is used only when that field is
            // missing or blank.
            back = ctx.header("Referer");
        }
        ctx.status(303).header("Location", FirstStepsView.safeBack(back, ctx.header("Host")));
    }
}
