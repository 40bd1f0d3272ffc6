package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.BuildInfo;
import fr.zalritia.diggo.core.HelpDocsService;
import fr.zalritia.diggo.core.HelpPage;
import fr.zalritia.diggo.core.WhatsNewService;
import fr.zalritia.diggo.core.WhatsNewStore;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.settings.SettingsHolder;

import io.javalin.http.Context;
import io.javalin.http.HttpStatus;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST handlers for the "What's new" release-notes overlay: a pending check,
 * the rendered notes for a minor, and an acknowledgement marker.
 *
 * <p>Notes come from the bundled help docs; an unknown minor yields {@code 404}.</p>
 */
public final class WhatsNewWebHandler {

    private static final Logger log = LoggerFactory.getLogger(WhatsNewWebHandler.class);

    private final HelpDocsService helpDocs;
    private final BooleanSupplier suppressed;
    private final Supplier<WhatsNewService> serviceSupplier;
    // Overridable for tests; defaults to the running build.
    private Supplier<String> version = () -> BuildInfo.getInstance().getVersion();

    /**
     * Builds the handler.
     *
     * @param helpDocs   the bundled help documentation (supplies the release notes)
     * @param suppressed live suppression signal — {@code true} while the pending check
     *                   should stand down
     */
    public WhatsNewWebHandler(final HelpDocsService helpDocs, final BooleanSupplier suppressed) {
        this.helpDocs = helpDocs;
        this.suppressed = suppressed;
        // Built per request so each call sees the current WhatsNewStore rather than one captured
        // at construction.
        this.serviceSupplier = () -> WhatsNewService.create(helpDocs, WhatsNewStore.get());
    }

    /** Test hook: pin the running version instead of reading the generated build info. */
    void setVersionForTests(final Supplier<String> version) {
        this.version = version;
    }

    /** Whether this build still owes the user the overlay. */
    public void handlePending(final Context ctx) {
        // Checked before reading settings or the store so a suppressed check does no further work.
        if (suppressed.getAsBoolean()) {
            ctx.json(Map.of("pending", false));
            return;
        }
        final boolean wizardDone = SettingsHolder.get().getSetup().isWizardCompleted();
        final Optional<String> minor = serviceSupplier.get().pendingMinor(version.get(), wizardDone);
        if (minor.isEmpty()) {
            ctx.json(Map.of("pending", false));
            return;
        }
        ctx.json(payload(minor.get(), true));
    }

    /**
     * The rendered notes for one minor (query parameter {@code minor}), or the latest
     * release page when no minor is given. Read-only.
     */
    public void handleContent(final Context ctx) {
        final WhatsNewService service = serviceSupplier.get();
        String minor = ctx.queryParam("minor");
        // A blank minor is treated like a missing one and falls back to the latest release notes.
        if (minor == null || minor.isBlank()) {
            minor = service.latestMinor().orElse(null);
        }
        // 404 with no body when there are no releases or the requested minor has no notes.
        if (minor == null || !service.hasNotesFor(minor)) {
            ctx.status(HttpStatus.NOT_FOUND);
            return;
        }
        ctx.json(payload(minor, false));
    }

    /**
     * Acknowledges the notes for a minor so the overlay stays silent for it.
     */
    public void handleSeen(final Context ctx) {
        final WhatsNewService service = serviceSupplier.get();
        final String minor = ctx.queryParam("minor");
        // Unknown or missing minors are silently ignored; the reply is 204 either way, so the
        // endpoint is idempotent.
        if (minor != null && service.hasNotesFor(minor)) {
            service.markSeen(minor);
            DiggoLog.info(log, DiggoLog.Kind.LIFECYCLE, "Release notes {} acknowledged", minor);
        }
        ctx.status(HttpStatus.NO_CONTENT);
    }

    /**
     * Developer-mode only: forgets the seen marker so the overlay replays.
     */
    public void handleReset(final Context ctx) {
        // Outside developer mode this answers 404 as though the route did not exist.
        if (!SettingsHolder.get().getDisplay().isDeveloperMode()) {
            ctx.status(HttpStatus.NOT_FOUND).result(Messages.t("error.not_found"));
            return;
        }
        serviceSupplier.get().reset();
        ctx.status(HttpStatus.NO_CONTENT);
    }

    private Map<String, Object> payload(final String minor, final boolean pending) {
        final String lang = HelpDocsService.normalizeLang(Messages.resolvedLanguage());
        // orElseThrow relies on callers having confirmed notes exist for the minor; handlePending
        // trusts pendingMinor for that.
        final HelpPage page = helpDocs.findPage(lang, HelpDocsService.releaseSlug(minor)).orElseThrow();
        // Linked map keeps the JSON keys in insertion order.
        final Map<String, Object> out = new LinkedHashMap<>();
        out.put("pending", pending);
        out.put("minor", minor);
        out.put("title", page.title());
        out.put("html", page.html());
        out.put("helpUrl", "/help/" + page.slug());
        return out;
    }
}
