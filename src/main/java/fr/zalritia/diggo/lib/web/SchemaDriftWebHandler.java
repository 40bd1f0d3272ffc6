/*
 * Handles the schema-drift gate over HTTP, and every path ends in a 303 redirect to the root. The
 * two POST handlers first check through ensureOnGate that the gate applies, and only then record
 * an acknowledgement on the guard. The database path, the guard and the demo flag are read through
 * suppliers on each request, so each check sees the values current at that moment rather than
 * those captured at construction.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.library.schema.LibrarySchemaGuard;

import io.javalin.http.Context;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * GET redirects to {@code /}; POST acknowledgements are recorded on the schema guard when the
 * opened library needs one, then redirect to {@code /}.
 */
public final class SchemaDriftWebHandler {

    private final Supplier<Path> dbPath;
    private final Supplier<Optional<LibrarySchemaGuard>> schemaGuard;
    private final BooleanSupplier demoLibrary;

    public SchemaDriftWebHandler(Supplier<Path> dbPath,
                                 Supplier<Optional<LibrarySchemaGuard>> schemaGuard,
                                 BooleanSupplier demoLibrary) {
        this.dbPath = dbPath;
        this.schemaGuard = schemaGuard;
        this.demoLibrary = demoLibrary;
    }

    public void handleGet(Context ctx) {
        ctx.status(303).header("Location", "/");
    }

    public void handleAcceptRisk(Context ctx) {
        // ensureOnGate has already written the redirect on the context when it returns false, so
        // nothing more is set here.
        if (!ensureOnGate(ctx)) {
            return;
        }
        // An absent guard at this point just skips the acknowledgement, and the redirect is still
        // sent.
        schemaGuard.get().ifPresent(LibrarySchemaGuard::acknowledgeIgnore);
        ctx.status(303).header("Location", "/");
    }

    public void handleReadOnly(Context ctx) {
        if (!ensureOnGate(ctx)) {
            return;
        }
        schemaGuard.get().ifPresent(LibrarySchemaGuard::acknowledgeReadOnly);
        ctx.status(303).header("Location", "/");
    }

    private boolean ensureOnGate(Context ctx) {
        // The gate applies only if the library capabilities allow showing the guard.
        if (!LibraryViewSupport.showSchemaGuard(WebLayoutInfo.libraryCapabilities())) {
            ctx.status(303).header("Location", "/");
            return false;
        }
        // Next, a present guard must report that acknowledgement is needed for the current
        // database path and demo flag, and an absent guard counts as not needed.
        boolean needs = schemaGuard.get()
                .map(g -> g.needsAcknowledgement(dbPath.get(), demoLibrary.getAsBoolean()))
                .orElse(false);
        if (!needs) {
            ctx.status(303).header("Location", "/");
            return false;
        }
        return true;
    }
}
