package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.DemoLibraryException;
import fr.zalritia.diggo.lib.DiggoException;

import io.javalin.http.Context;

import org.slf4j.Logger;

/**
 * Single entry point for the route boilerplate around writes: write coordination,
 * uniform {@link DiggoException} handling, and the generic fallback.
 */
final class WebWriteSupport {

    /** What to do with a {@link DiggoException} the {@link WriteResponse} policy does not answer. */
    enum UnhandledDiggo {
        /** Fall back to the policy's generic response; do not propagate. */
        GENERIC,
        /** Rethrow so an outer handler owns the response. */
        RETHROW
    }

    private final WriteCoordinator coordinator;

    WebWriteSupport(final WriteCoordinator coordinator) {
        this.coordinator = coordinator;
    }

    /**
     * Refuses a write while the bundled demo library is active, answering with the
     * plain-text demo response.
     *
     * @return {@code true} when the request was rejected and the handler should return
     */
    boolean refuseIfDemo(final Context ctx) {
        if (!coordinator.isDemoLibrary()) {
            return false;
        }
        // Goes through the plain policy directly, so demo refusals look the same as those raised
        // inside execute.
        WriteResponse.PLAIN.onDiggo(ctx, new DemoLibraryException());
        return true;
    }

    boolean demoLibrary() {
        return coordinator.isDemoLibrary();
    }

    /**
     * Runs {@code op} under the shared write coordinator with a standard response policy.
     * {@link WriteResponse#PLAIN} renders plain-text errors;
     * {@link WriteResponse#wizard(java.util.function.BiConsumer)} re-renders the wizard page.
     *
     * @return {@code true} when the operation completed; {@code false} when the response
     *         is already final and the handler should return
     */
    boolean run(
        final Context ctx,
        final WriteResponse policy,
        final Logger handlerLog,
        final WriteCoordinator.WriteOperation op
    ) {
        return run(ctx, policy, handlerLog, op, UnhandledDiggo.GENERIC);
    }

    boolean run(
        final Context ctx,
        final WriteResponse policy,
        final Logger handlerLog,
        final WriteCoordinator.WriteOperation op,
        final UnhandledDiggo unhandledDiggo
    ) {
        try {
            // Demo mode is checked inside execute too, so a write is refused even when
            // refuseIfDemo was skipped.
            coordinator.execute(op);
            return true;
        } catch (final DiggoException e) {
            // A handled Diggo exception already wrote the response, so false tells the handler to
            // return.
            if (policy.onDiggo(ctx, e)) {
                return false;
            }
            // RETHROW lets an outer handler own Diggo types the policy did not answer; GENERIC
            // turns them into the generic response.
            if (unhandledDiggo == UnhandledDiggo.RETHROW) {
                throw e;
            }
            policy.onGeneric(ctx, handlerLog, e);
            return false;
        } catch (final IllegalArgumentException e) {
            // Validation failures propagate to the caller instead of the generic response.
            throw e;
        } catch (final Exception e) {
            policy.onGeneric(ctx, handlerLog, e);
            return false;
        }
    }
}
