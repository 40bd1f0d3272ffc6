package fr.zalritia.diggo.core.firststeps;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Reads the server's successful writes and says which lesson got done, so the
 * "Your first steps" card completes itself while the student works.
 *
 * @see FirstStepsTracker
 */
public final class FirstStepsDetector {

    private static final String EDITOR_SAVE = "/tracks/editor/save";

    /** Relocating a missing file, or the automatic passes over missing files. */
    private static final Pattern RELOCATE = Pattern.compile(
            "^/cleanup/missing-files/(?:[^/]+/relocate|relocate-unique|auto-reconcile)$");

    /** Fixing a track path, applying renames, or merging duplicates. */
    private static final Pattern MAINTAIN = Pattern.compile(
            "^(?:/tracks/[^/]+/fix-path|/cleanup/rename/apply|/duplicates/merge/apply)$");

    private FirstStepsDetector() {
    }

    /**
     * The lesson a successful request completed, if it is one.
     *
     * @param method the HTTP method
     * @param path the request path, without host or query
     * @param status the response status (only 2xx and 3xx actions count)
     * @param wizardTitles how many tracks the better-tags save covered (so a
     *            one-track save teaches {@link FirstStepsLesson#IMPROVE_ONE})
     * @return the completed lesson, empty when the request is not one
     */
    public static Optional<FirstStepsLesson> lessonFor(String method, String path, int status, int wizardTitles) {
        // Failed and informational responses never count; only 200 to 399 pass.
        if (method == null || path == null || status < 200 || status >= 400) {
            return Optional.empty();
        }
        // Method is compared case-insensitively, so "post" counts too.
        if (!"POST".equals(method.toUpperCase(Locale.ROOT))) {
            return Optional.empty();
        }
        if (EDITOR_SAVE.equals(path)) {
            // Zero or one title both count as a single-track save; two or more is the group
            // lesson.
            return Optional.of(wizardTitles >= 2 ? FirstStepsLesson.IMPROVE_MANY : FirstStepsLesson.IMPROVE_ONE);
        }
        // Each pattern is anchored and [^/]+ matches one segment only, so a nested path such as an
        // extra segment before relocate does not match.
        if (RELOCATE.matcher(path).matches() || MAINTAIN.matcher(path).matches()) {
            return Optional.of(FirstStepsLesson.MAINTENANCE);
        }
        // Paths are exact matches: a trailing slash or query string means no lesson.
        if ("/soirees".equals(path)) {
            return Optional.of(FirstStepsLesson.FIRST_SOIREE);
        }
        if ("/rekordbox/open".equals(path)) {
            return Optional.of(FirstStepsLesson.SOIREE_ON_USB);
        }
        return Optional.empty();
    }
}
