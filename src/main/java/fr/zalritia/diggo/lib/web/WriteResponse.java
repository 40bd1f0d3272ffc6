package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.DemoLibraryException;
import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.LibraryLockedException;
import fr.zalritia.diggo.lib.LibraryReadOnlyException;
import fr.zalritia.diggo.lib.SchemaDriftException;

import io.javalin.http.Context;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared HTTP response policy for {@link WebWriteSupport#run}.
 *
 * <p>Selects how a {@link DiggoException} or a generic {@link Exception} from a write
 * operation is rendered. Callers pick a factory for their surface and only handle the
 * {@code false} outcome (already responded).</p>
 */
sealed interface WriteResponse permits WriteResponse.Plain, WriteResponse.Redirect, WriteResponse.Wizard {

    /**
     * Plain-text responses: HTTP status plus body via {@link WebWriteExceptions};
     * generic failures log at WARN and return 500.
     */
    WriteResponse PLAIN = new Plain();

    /** @return {@code true} when the response is final; {@code false} on the unhandled path. */
    boolean onDiggo(Context ctx, DiggoException e);

    /**
     * @param handlerLog the calling handler's logger, so a generic failure is attributed
     *                   to its route; falls back to a default logger when {@code null}.
     */
    void onGeneric(Context ctx, Logger handlerLog, Exception e);

    /** Settings-style: demo-block exceptions stay plain-text, all else goes to {@code deliver}. */
    static WriteResponse redirect(final Consumer<Exception> onDemoFailure, final BiConsumer<Context, Exception> deliver) {
        // deliver is mandatory; onDemoFailure may be null and is then skipped.
        return new Redirect(onDemoFailure, Objects.requireNonNull(deliver, "deliver"));
    }

    /** Settings-style redirect with no extra demo-only hook. */
    static WriteResponse redirect(final BiConsumer<Context, Exception> deliver) {
        return redirect(null, deliver);
    }

    /** Wizard-style re-render with {@link #defaultWizardMessage}; demo paths stay plain-text. */
    static WriteResponse wizard(final BiConsumer<Context, String> renderError) {
        // demoUsesPlain defaults to true, so demo refusals bypass the wizard re-render.
        return wizard(renderError, WriteResponse::defaultWizardMessage, true);
    }

    /** Wizard-style re-render with a caller-supplied message function; demo paths stay plain-text. */
    static WriteResponse wizard(final BiConsumer<Context, String> renderError, final Function<Exception, String> messageFor) {
        return wizard(renderError, messageFor, true);
    }

    /**
     * @param demoUsesPlain when {@code true}, {@link DemoLibraryException} uses the
     *                      {@link WebWriteExceptions#handle} plain-text path; when {@code false},
     *                      it is rendered like any other error.
     */
    static WriteResponse wizard(
        final BiConsumer<Context, String> renderError,
        final Function<Exception, String> messageFor,
        final boolean demoUsesPlain
    ) {
        return new Wizard(Objects.requireNonNull(renderError, "renderError"),
            Objects.requireNonNull(messageFor, "messageFor"), demoUsesPlain);
    }

    /**
     * Maps a write-failure exception to localised prose: schema drift and a running
     * Rekordbox get a targeted message, anything else stays generic.
     */
    static String saveFailureMessage(final Exception e) {
        if (e instanceof SchemaDriftException) {
            return Messages.t("error.schema_drift");
        }
        if (e instanceof LibraryLockedException) {
            return Messages.t("error.rekordbox_running_save");
        }
        return Messages.t("error.generic");
    }

    /**
     * Default wizard message: schema drift, library lock, read-only licensing gate, else
     * the generic message. Uses its own library-lock wording, unlike
     * {@link WebWriteExceptions#messageFor}.
     */
    static String defaultWizardMessage(final Exception e) {
        if (e instanceof SchemaDriftException) {
            return Messages.t("error.schema_drift");
        }
        if (e instanceof LibraryLockedException) {
            // Deliberately distinct key from the save-time lock message used by the plain path.
            return Messages.t("error.rekordbox_running");
        }
        if (e instanceof LibraryReadOnlyException readOnly) {
            return WebWriteExceptions.readOnlyMessage(readOnly);
        }
        return Messages.t("error.generic");
    }

    /**
     * Plain-text answers via {@link WebWriteExceptions}; 500 on generic failures.
     */
    final class Plain implements WriteResponse {

        @Override
        public boolean onDiggo(final Context ctx, final DiggoException e) {
            return WebWriteExceptions.handle(ctx, e);
        }

        @Override
        public void onGeneric(final Context ctx, final Logger handlerLog, final Exception e) {
            WebWriteExceptions.generic(ctx, handlerLog, e);
        }
    }

    /**
     * Hands failures to the caller's {@code deliver} callback; demo writes stay plain-text.
     */
    final class Redirect implements WriteResponse {

        private final Consumer<Exception> onDemoFailure;
        private final BiConsumer<Context, Exception> deliver;

        Redirect(final Consumer<Exception> onDemoFailure, final BiConsumer<Context, Exception> deliver) {
            this.onDemoFailure = onDemoFailure;
            this.deliver = deliver;
        }

        @Override
        public boolean onDiggo(final Context ctx, final DiggoException e) {
            // The demo hook runs before the plain response, so it sees the failure even though the
            // reply is fixed.
            if (e instanceof DemoLibraryException) {
                if (onDemoFailure != null) {
                    onDemoFailure.accept(e);
                }
                return WebWriteExceptions.handle(ctx, e);
            }
            // Every other Diggo exception is delivered and counted as final, so the generic
            // fallback never runs for this policy.
            deliver.accept(ctx, e);
            return true;
        }

        @Override
        public void onGeneric(final Context ctx, final Logger handlerLog, final Exception e) {
            deliver.accept(ctx, e);
        }
    }

    /**
     * Re-renders the wizard page with a localised error message.
     */
    final class Wizard implements WriteResponse {

        private static final Logger log = LoggerFactory.getLogger(Wizard.class);

        private final BiConsumer<Context, String> renderError;
        private final Function<Exception, String> messageFor;
        private final boolean demoUsesPlain;

        Wizard(
            final BiConsumer<Context, String> renderError,
            final Function<Exception, String> messageFor,
            final boolean demoUsesPlain
        ) {
            this.renderError = renderError;
            this.messageFor = messageFor;
            this.demoUsesPlain = demoUsesPlain;
        }

        @Override
        public boolean onDiggo(final Context ctx, final DiggoException e) {
            // With demoUsesPlain false, demo refusals fall through and are rendered through
            // messageFor like any other error.
            if (demoUsesPlain && e instanceof DemoLibraryException) {
                return WebWriteExceptions.handle(ctx, e);
            }
            if (e instanceof SchemaDriftException) {
                log.warn("Schema drift: {}", e.getMessage());
            }
            // Always returns true, so a wizard never lets a Diggo exception reach RETHROW or the
            // generic path.
            renderError.accept(ctx, messageFor.apply(e));
            return true;
        }

        @Override
        public void onGeneric(final Context ctx, final Logger handlerLog, final Exception e) {
            // Same fallback as WebWriteExceptions.generic, but attributed to the wizard logger.
            final Logger use = handlerLog != null ? handlerLog : log;
            use.warn("Request failed: {}", e.toString());
            renderError.accept(ctx, messageFor.apply(e));
        }
    }
}
