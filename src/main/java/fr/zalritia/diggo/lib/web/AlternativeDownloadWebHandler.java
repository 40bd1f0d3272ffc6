/*
 * Validates an alternative-download form post, resolves the URL into an import plan, imports the
 * default selection through a coordinated library writer, and reports the outcome. Both the HTTP
 * status with a plain-text body and toast payloads from AlternativeDownloadToastTrigger report it.
 * The Importer seam separates plan resolution from applying the plan, so tests can replace the
 * download service. On success, and when every entry is already present, renderMatrix re-renders
 * the view. Failures end early through fail and skip that render.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.cleaning.WriteEffects;
import fr.zalritia.diggo.core.download.DownloadImportException;
import fr.zalritia.diggo.core.download.DownloadImportService;
import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.SchemaDriftException;
import fr.zalritia.diggo.lib.download.importplan.ImportApplyReport;
import fr.zalritia.diggo.lib.download.importplan.ImportEntry;
import fr.zalritia.diggo.lib.download.importplan.ImportPlan;
import fr.zalritia.diggo.lib.library.LibraryWriter;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.util.DurationFormat;

import io.javalin.http.Context;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** HTTP-to-use-case adapter for the Web alternative download flow. */
final class AlternativeDownloadWebHandler {

    private static final Logger log = LoggerFactory.getLogger(AlternativeDownloadWebHandler.class);

    private final Supplier<TrackLibrary> library;
    private final Predicate<String> downloadable;
    private final WebWriteSupport webWrites;
    private final WriteCoordinator writeCoordinator;
    private final LibraryWriteRefresh writeRefresh;
    private final Importer importer;
    private final Consumer<Context> renderMatrix;

    AlternativeDownloadWebHandler(Supplier<TrackLibrary> library, Predicate<String> downloadable,
                                  WriteCoordinator writeCoordinator, LibraryWriteRefresh writeRefresh,
                                  Function<LibraryWriter, DownloadImportService> services,
                                  Consumer<Context> renderMatrix) {
        // Wraps the service factory in the default Importer, so this constructor and the one below
        // build the handler the same way.
        this(library, downloadable, writeCoordinator, writeRefresh, Importer.of(services), renderMatrix);
    }

    AlternativeDownloadWebHandler(Supplier<TrackLibrary> library, Predicate<String> downloadable,
                                  WriteCoordinator writeCoordinator, LibraryWriteRefresh writeRefresh,
                                  Importer importer, Consumer<Context> renderMatrix) {
        this.library = library;
        this.downloadable = downloadable;
        this.webWrites = new WebWriteSupport(writeCoordinator);
        this.writeCoordinator = writeCoordinator;
        this.writeRefresh = writeRefresh;
        this.importer = importer;
        this.renderMatrix = renderMatrix;
    }

    /**
     * Resolution takes no writer, and only apply receives the coordinated writer built per
     * request.
     */
    interface Importer {
        ImportPlan resolve(String url);

        ImportApplyReport apply(ImportPlan plan, LibraryWriter writer);

        static Importer of(Function<LibraryWriter, DownloadImportService> services) {
            return new Importer() {
                @Override
                public ImportPlan resolve(String url) {
                    // The factory gets a null writer here because resolving a URL only builds a
                    // plan and is given no writer.
                    return services.apply(null).resolve(url);
                }

                @Override
                public ImportApplyReport apply(ImportPlan plan, LibraryWriter writer) {
                    // The three trailing arguments of applyIncremental are always passed as null
                    // by this adapter.
                    return services.apply(writer).applyIncremental(plan, null, null, null);
                }
            };
        }
    }

    /**
     * The checks run cheapest first: source, track, URL, demo mode. Each check that fails sets the
     * status and an error toast and returns before any download work begins.
     */
    void handleDownload(Context ctx) {
        String source = ctx.formParam("source");
        if (source == null || !downloadable.test(source)) {
            fail(ctx, 404, Messages.t("alternatives.download.unavailable"));
            return;
        }
        String trackId = ctx.pathParam("id");
        if (library.get().trackById(trackId).isEmpty()) {
            fail(ctx, 404, Messages.t("error.track_not_found", trackId));
            return;
        }
        String url = ctx.formParam("url");
        if (!AlternativeDownloadPolicy.isDownloadUrl(source, url)) {
            fail(ctx, 400, Messages.t("alternatives.download.unavailable"));
            return;
        }
        // The demo refusal comes after the 404 and 400 checks, so an unknown track or a bad URL is
        // still reported as such in demo mode.
        if (webWrites.refuseIfDemo(ctx)) {
            AlternativeDownloadToastTrigger.error(ctx, Messages.t("error.demo_writes"));
            return;
        }

        // The start time covers resolve and apply, and the elapsed time is logged in milliseconds
        // as nanoseconds / 1_000_000.
        long started = System.nanoTime();
        try {
            ImportPlan plan = importer.resolve(url);
            if (plan.entries().isEmpty()) {
                fail(ctx, 422, Messages.t("alternatives.download.nothing"));
                return;
            }
            // If any entry needs a user choice, nothing is imported: the response is 409, and its
            // toast links to the full download page with the URL percent-encoded, so a space
            // becomes +.
            if (plan.entries().stream().anyMatch(e -> AlternativeDownloadPolicy.needsUserChoice(e.action()))) {
                String message = Messages.t("alternatives.download.needs_choice");
                ctx.status(409).result(message);
                AlternativeDownloadToastTrigger.trigger(ctx, List.of(new AlternativeDownloadToastTrigger.Toast(
                        AlternativeDownloadToastTrigger.DANGER,
                        message,
                        "/discover/download?url=" + URLEncoder.encode(url, StandardCharsets.UTF_8),
                        Messages.t("alternatives.download.needs_choice.action"))));
                return;
            }
            // The default selection can leave no entries, and the log below treats that case as
            // the track already being in the library, which gets an info toast naming the first
            // plan entry.
            ImportPlan selected = DownloadImportService.selectEntries(plan,
                    DownloadImportService.defaultSelection(plan));
            if (selected.entries().isEmpty()) {
                log.debug("Alternative {} of track {} is already in the library", source, trackId);
                AlternativeDownloadToastTrigger.trigger(ctx, List.of(new AlternativeDownloadToastTrigger.Toast(
                        AlternativeDownloadToastTrigger.INFO,
                        Messages.t("alternatives.download.already", plan.entries().getFirst().title()))));
                renderMatrix.accept(ctx);
                return;
            }
            // The library is fetched again here, and its writer is wrapped with the write
            // coordinator before any import writes happen.
            LibraryWriter writer = CoordinatedLibraryWriter.wrap(library.get().writer(), writeCoordinator);
            ImportApplyReport report = importer.apply(selected, writer);
            DiggoLog.info(log, DiggoLog.Kind.DOWNLOAD,
                    "Alternative from {} for track {}: {} imported, {} failed in {}",
                    source,
                    trackId,
                    report.imported().size(),
                    report.failed().size(),
                    DurationFormat.formatElapsed((System.nanoTime() - started) / 1_000_000L));
            List<AlternativeDownloadToastTrigger.Toast> toasts = toasts(report);
            // When nothing was imported, the status is 422 and the body is the first toast's
            // message, which is a failure message in this case. The body is empty if the report
            // lists no failures either.
            if (report.imported().isEmpty()) {
                ctx.status(422).result(toasts.isEmpty() ? "" : toasts.getFirst().message());
                AlternativeDownloadToastTrigger.trigger(ctx, toasts);
                return;
            }
            // Only a run that imported at least one entry reaches the refresh, and it then falls
            // through to renderMatrix after the catch blocks.
            writeRefresh.afterWrite(new WriteEffects(false, true, true));
            AlternativeDownloadToastTrigger.trigger(ctx, toasts);
        } catch (DownloadImportException e) {
            log.warn("Alternative download failed for track {}: {}", trackId, e.getMessage());
            fail(ctx, 422, DownloadWebHandler.localizeImportError(e));
            return;
        } catch (DiggoException e) {
            String message = WebWriteExceptions.messageFor(e);
            if (message != null) {
                log.warn("Alternative download refused for track {}: {}", trackId, e.getMessage());
                // A DiggoException with a user-facing message maps to 503 for schema drift and to
                // 409 otherwise. Without such a message it is treated like any other unexpected
                // error, with a 500 and the generic text.
                fail(ctx, e instanceof SchemaDriftException ? 503 : 409, message);
                return;
            }
            log.warn("Alternative download failed for track {}: {}", trackId, e.toString());
            fail(ctx, 500, Messages.t("error.generic"));
            return;
        } catch (RuntimeException e) {
            log.warn("Alternative download failed for track {}: {}", trackId, e.toString());
            // The stack trace goes only to debug, while the warn line keeps only the exception's
            // toString.
            log.debug("Alternative download failure", e);
            fail(ctx, 500, Messages.t("error.generic"));
            return;
        }
        renderMatrix.accept(ctx);
    }

    /**
     * The report becomes toasts: one success toast naming the title when one entry was imported,
     * or a count when there were several, then one danger toast per failure. For example, 3
     * imported and 1 failed gives 2 toasts. Null failure titles or messages become empty strings.
     */
    static List<AlternativeDownloadToastTrigger.Toast> toasts(ImportApplyReport report) {
        List<AlternativeDownloadToastTrigger.Toast> toasts = new ArrayList<>();
        List<ImportApplyReport.Imported> imported = report.imported();
        if (imported.size() == 1) {
            toasts.add(new AlternativeDownloadToastTrigger.Toast(
                    AlternativeDownloadToastTrigger.SUCCESS,
                    Messages.t("alternatives.download.done", imported.getFirst().title())));
        } else if (imported.size() > 1) {
            toasts.add(new AlternativeDownloadToastTrigger.Toast(
                    AlternativeDownloadToastTrigger.SUCCESS,
                    Messages.t("alternatives.download.done_many", imported.size())));
        }
        for (ImportApplyReport.Failure failure : report.failed()) {
            toasts.add(new AlternativeDownloadToastTrigger.Toast(
                    AlternativeDownloadToastTrigger.DANGER,
                    Messages.t("alternatives.download.failed",
                            failure.title() == null ? "" : failure.title(),
                            failure.message() == null ? "" : failure.message())));
        }
        return toasts;
    }

    /**
     * Every failure path sets the same text as both the response body and a danger toast.
     */
    private static void fail(Context ctx, int status, String message) {
        ctx.status(status).result(message);
        AlternativeDownloadToastTrigger.error(ctx, message);
    }
}
