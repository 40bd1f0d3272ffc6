package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.logging.HttpAccessLog;

import io.javalin.http.Context;

/**
 * Access-log wiring + path-skip predicate. Stores the start instant in a request attribute
 * before the request and records an inbound access line after it, except for
 * {@code /static/}, {@code /help/assets/} and {@code /dev/logs/fragment}. Stateless.
 */
final class HttpAccessLogging {

    private static final String T0 = "diggo.http.t0";

    private HttpAccessLogging() {
    }

    /** {@code before()} for every request: stamps the start instant used by {@link #finish}. */
    static void start(final Context ctx) {
        // The nanoTime stamp is only meaningful as a difference inside this JVM, never as
        // wall-clock time.
        ctx.attribute(T0, System.nanoTime());
    }

    /** {@code after()} for every request: records the inbound line unless {@link #skipped}. */
    static void finish(final Context ctx) {
        // The attribute can be absent when start() did not run for this request; such a request is
        // not logged.
        Long t0 = ctx.attribute(T0);
        if (t0 == null || skipped(ctx.path())) {
            return;
        }
        // The duration is passed in nanoseconds.
        HttpAccessLog.record(HttpAccessLog.Direction.IN,
                ctx.method().name(), ctx.path(),
                ctx.statusCode(), System.nanoTime() - t0);
    }

    /** Paths never worth an access-log line. */
    static boolean skipped(final String path) {
        return path.startsWith("/static/") || path.startsWith("/help/assets/")
                || path.equals("/dev/logs/fragment");
    }
}
