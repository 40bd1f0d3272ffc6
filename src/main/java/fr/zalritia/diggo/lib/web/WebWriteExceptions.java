package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.DemoLibraryException;
import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.LibraryLockedException;
import fr.zalritia.diggo.lib.LibraryReadOnlyException;
import fr.zalritia.diggo.lib.SchemaDriftException;
import fr.zalritia.diggo.lib.library.WriteKind;

import io.javalin.http.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps {@link DiggoException}s raised by write paths to plain-text HTTP responses.
 * Returns {@code true} when the exception has been handled (the response is final);
 * returns {@code false} for unexpected exception types so the caller can decide.
 */
final class WebWriteExceptions {

    private static final Logger log = LoggerFactory.getLogger(WebWriteExceptions.class);

    private WebWriteExceptions() {
    }

    /**
     * Order matters only for readability here; each type is disjoint. Anything else returns false
     * and leaves the response untouched for the caller.
     */
    static boolean handle(final Context ctx, final DiggoException e) {
        if (e instanceof SchemaDriftException drift) {
            log.warn("Schema drift: {}", drift.getMessage());
            // 503 because schema drift needs an update rather than a retry of the same request;
            // the detail goes to the log, not the body.
            ctx.status(503)
               .contentType("text/plain")
               .result(Messages.t("error.schema_drift"));
            return true;
        }
        if (e instanceof LibraryReadOnlyException readOnly) {
            // 403 for licensing gates; the body depends on which write kind was refused.
            ctx.status(403)
               .contentType("text/plain")
               .result(readOnlyMessage(readOnly));
            return true;
        }
        if (e instanceof LibraryLockedException) {
            // Locked library and demo library both answer 409: the request is valid but conflicts
            // with the current library state.
            ctx.status(409)
               .contentType("text/plain")
               .result(Messages.t("error.rekordbox_running_save"));
            return true;
        }
        if (e instanceof DemoLibraryException) {
            ctx.status(409)
               .contentType("text/plain")
               .result(Messages.t("error.demo_writes"));
            return true;
        }
        return false;
    }

    /**
     * The human-facing message for a {@link DiggoException}. Returns {@code null} for
     * unexpected exception types so callers can fall back to a generic message.
     */
    static String messageFor(final DiggoException e) {
        // Mirrors the type order and messages of handle so plain and message-only callers stay
        // consistent.
        if (e instanceof SchemaDriftException) {
            return Messages.t("error.schema_drift");
        }
        if (e instanceof LibraryReadOnlyException readOnly) {
            return readOnlyMessage(readOnly);
        }
        if (e instanceof LibraryLockedException) {
            return Messages.t("error.rekordbox_running_save");
        }
        if (e instanceof DemoLibraryException) {
            return Messages.t("error.demo_writes");
        }
        return null;
    }

    static String readOnlyMessage(final LibraryReadOnlyException e) {
        // Title writes hit the sync quota; every other write kind is treated as club-only cleanup.
        return Messages.t(e.kind() == WriteKind.TITLE
            ? "error.sync_quota"
            : "error.cleanup_club_only");
    }

    static void generic(final Context ctx, final Logger handlerLog, final Exception e) {
        generic(ctx, handlerLog, e, 500);
    }

    /** {@code status} overrides the default 500. */
    static void generic(final Context ctx, final Logger handlerLog, final Exception e, final int status) {
        // A null handler logger falls back to this class's logger so failures are still recorded.
        final Logger use = handlerLog != null ? handlerLog : log;
        // Logs toString only, not the stack trace, and the body stays generic so exception text
        // never reaches the client.
        use.warn("Request failed: {}", e.toString());
        ctx.status(status).result(Messages.t("error.generic"));
    }
}
