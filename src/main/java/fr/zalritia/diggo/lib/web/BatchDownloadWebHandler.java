/*
 * Drives a batch download over HTTP in stages. Prepare resolves a pasted URL into an ImportPlan
 * through the import service, stores it in BatchPlanStore under a random plan id, and returns
 * preview rows. Start turns that stored plan and the form's checked track ids into BatchItems and
 * hands them to BatchRunner, which returns a batch id. Snapshot, cancel, retry and complete then
 * address the runner by that batch id, so start needs an id from prepare and the batch endpoints
 * need one from start or retry. rowsOf and buildItems apply the same downloadable filter, so
 * preview rows and batch items describe the same tracks.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.download.DownloadImportException;
import fr.zalritia.diggo.core.download.DownloadImportService;
import fr.zalritia.diggo.core.download.batch.BatchChoice;
import fr.zalritia.diggo.core.download.batch.BatchFailure;
import fr.zalritia.diggo.core.download.batch.BatchItem;
import fr.zalritia.diggo.core.download.batch.BatchMode;
import fr.zalritia.diggo.core.download.batch.BatchSnapshot;
import fr.zalritia.diggo.core.download.batch.BatchStage;
import fr.zalritia.diggo.core.download.batch.LibraryStatus;
import fr.zalritia.diggo.lib.download.DownloadItem;
import fr.zalritia.diggo.lib.download.Downloader;
import fr.zalritia.diggo.lib.download.importplan.ImportAction;
import fr.zalritia.diggo.lib.download.importplan.ImportEntry;
import fr.zalritia.diggo.lib.download.importplan.ImportPlan;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.model.Track;

import io.javalin.http.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The batch download wizard's REST endpoints: plan resolution & preview, batch
 * launch, progress snapshots, cancellation, failure retry, and completion
 * (enrichment wizard). Resolution goes through {@code DownloadImportService}.
 */
public final class BatchDownloadWebHandler {

    private static final Logger log = LoggerFactory.getLogger(BatchDownloadWebHandler.class);

    /**
     * Resolved plans keyed by the UUID returned from prepare; start reads them back by its planId
     * path parameter.
     */
    private final BatchPlanStore plans;
    private final BatchRunner runner;
    /**
     * Both the resolver and the downloader list are suppliers, read on each request rather than
     * captured at construction.
     */
    private final Supplier<DownloadImportService> resolver;
    private final Supplier<List<Downloader>> downloaders;

    BatchDownloadWebHandler(BatchPlanStore plans, BatchRunner runner,
                            Supplier<DownloadImportService> resolver,
                            Supplier<List<Downloader>> downloaders) {
        this.plans = plans;
        this.runner = runner;
        this.resolver = resolver;
        this.downloaders = downloaders;
    }

    /**
     * The preview rows of a resolved plan: every downloadable track with its
     * library status and default choice.
     */
    static List<Map<String, Object>> rowsOf(ImportPlan plan) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (ImportEntry entry : plan.entries()) {
            // Entries failing isDownloadable produce no row, matching the filter buildItems
            // applies at start.
            if (!isDownloadable(entry)) {
                continue;
            }
            LibraryStatus status = statusOf(entry.action());
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("trackId", entry.externalId());
            row.put("title", titleOf(entry));
            // A null artist becomes an empty string, so the JSON field is always a string.
            row.put("artist", entry.artist() == null ? "" : entry.artist());
            row.put("status", status.name());
            // For example, a NEEDS_CONFIRMATION entry gets status PROBABLE, the default choice
            // BatchChoice.defaultFor(PROBABLE), and the comparison fields added below.
            row.put("defaultChoice", BatchChoice.defaultFor(status).name());
            if (status == LibraryStatus.PROBABLE) {
                putProbableFields(row, entry);
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * The PROBABLE comparison: the source duration, and the first matched
     * library track when there is one.
     */
    private static void putProbableFields(Map<String, Object> row, ImportEntry entry) {
        // sourceDuration is written before the candidate check, so every PROBABLE row carries the
        // key, even when its value is null.
        row.put("sourceDuration", sourceDurationOf(entry));
        if (entry.candidates().isEmpty()) {
            return;
        }
        // Only the first candidate is compared; any further matches are not shown.
        Track candidate = entry.candidates().get(0);
        Map<String, Object> match = new LinkedHashMap<>();
        match.put("trackId", candidate.id());
        match.put("title", candidate.title() == null ? "" : candidate.title());
        match.put("artist", candidate.artist() == null || candidate.artist().name() == null
                ? "" : candidate.artist().name());
        // Duration.getSeconds truncates, so a library track of 3 min 5.9 s reports 185; an unknown
        // length reports null.
        match.put("durationSeconds", candidate.length() == null
                ? null : candidate.length().getSeconds());
        row.put("libraryMatch", match);
    }

    /**
     * The enrichment's duration when known, otherwise the origin's declared one.
     */
    private static Integer sourceDurationOf(ImportEntry entry) {
        // The enrichment wins only when both it and its duration are non-null; for example,
        // enrichment 212 and origin 210 gives 212, and enrichment with a null duration falls back
        // to the origin's value.
        if (entry.enrichment() != null && entry.enrichment().durationSeconds() != null) {
            return entry.enrichment().durationSeconds();
        }
        return entry.origin() == null ? null : entry.origin().durationSeconds();
    }

    /**
     * The batch status a plan entry's resolver action maps to: PROBABLE when
     * confirmation is needed, PRESENT when reused or already on disk, ABSENT
     * otherwise.
     */
    static LibraryStatus statusOf(ImportAction action) {
        return switch (action) {
            case NEEDS_CONFIRMATION -> LibraryStatus.PROBABLE;
            case REUSE, ALREADY_ON_DISK -> LibraryStatus.PRESENT;
            // The default arm also covers UNRESOLVED, although isDownloadable already drops those
            // entries before this is reached from rowsOf or buildItems.
            default -> LibraryStatus.ABSENT;
        };
    }

    /**
     * The batch items for a plan: every downloadable track that has a download
     * source — the first downloader claiming its URL.
     *
     * @param downloadIds the selected track ids ({@code download} checkboxes);
     *                    every other downloadable track is a skip
     */
    static List<BatchItem> buildItems(ImportPlan plan, Set<String> downloadIds,
                                      List<Downloader> downloaders) {
        List<BatchItem> items = new ArrayList<>();
        for (ImportEntry entry : plan.entries()) {
            if (!isDownloadable(entry)) {
                continue;
            }
            String url = entry.sourceItem().sourceUrl();
            // The order of the downloader list decides the source: the first one whose
            // supports(url) is true supplies its name as sourceId, and a null URL matches none.
            Optional<String> sourceId = downloaders.stream()
                    .filter(d -> url != null && d.supports(url))
                    .map(Downloader::name)
                    .findFirst();
            // Tracks with no supporting downloader are dropped from the batch entirely, even when
            // checked, rather than recorded as skips.
            if (sourceId.isEmpty()) {
                continue;
            }
            LibraryStatus status = statusOf(entry.action());
            // Downloadable ids absent from downloadIds become SKIP; ids in downloadIds that match
            // no entry are simply never looked at.
            BatchChoice choice = downloadIds.contains(entry.externalId())
                    ? BatchChoice.DOWNLOAD : BatchChoice.SKIP;
            items.add(new BatchItem(entry.externalId(), titleOf(entry), entry.artist(),
                    sourceId.get(), status, choice, false));
        }
        return items;
    }

    private static boolean isDownloadable(ImportEntry entry) {
        // A track is downloadable only when it has an external id, a source item, and a resolved
        // action.
        return entry.externalId() != null
                && entry.sourceItem() != null
                && entry.action() != ImportAction.UNRESOLVED;
    }

    private static String titleOf(ImportEntry entry) {
        // The title falls back from the entry title to the source item's title to the external id,
        // treating blank titles as missing.
        if (entry.title() != null && !entry.title().isBlank()) {
            return entry.title();
        }
        DownloadItem source = entry.sourceItem();
        if (source != null && source.title() != null && !source.title().isBlank()) {
            return source.title();
        }
        return entry.externalId();
    }

    // ----- HTTP handlers --------------------------------------------------------

    /** Resolve the pasted URL into a plan and return its preview rows. */
    public void handlePrepare(Context ctx) {
        String url = ctx.formParam("url");
        // A missing or whitespace-only URL is rejected with 400 before any resolution starts.
        String stripped = url == null ? "" : url.strip();
        if (stripped.isBlank()) {
            ctx.status(400).json(Map.of("error", Messages.t("download.batch.error.url_required")));
            return;
        }
        DownloadResolveProgress progress = DownloadResolveProgress.get();
        // begin and finish bracket the resolution, and resolve reports into progress through the
        // callback; the finally block runs finish on success and on both error paths.
        progress.begin();
        try {
            ImportPlan plan = resolver.get().resolve(stripped, progress::report);
            // Each prepare call stores a fresh plan under a new UUID, even for a URL resolved
            // before.
            String planId = UUID.randomUUID().toString();
            plans.put(planId, plan);
            ctx.json(Map.of("planId", planId,
                    "title", plan.playlistName() == null ? "" : plan.playlistName(),
                    "rows", rowsOf(plan)));
        } catch (DownloadImportException e) {
            // Import errors become a localized 400; any other exception becomes a 500 carrying its
            // message.
            ctx.status(400).json(Map.of("error", DownloadWebHandler.localizeImportError(e)));
        } catch (Exception e) {
            ctx.status(500).json(Map.of("error", Messages.t("download.error", e.getMessage())));
        } finally {
            progress.finish();
        }
    }

    /** Start a batch from a resolved plan and the form's download selections. */
    public void handleStart(Context ctx) {
        Optional<ImportPlan> plan = plans.get(ctx.pathParam("planId"));
        if (plan.isEmpty()) {
            ctx.status(404).json(Map.of("error",
                    Messages.t("download.batch.error.unknown_plan")));
            return;
        }
        // The mode must equal a BatchMode constant name exactly; a missing or unknown value yields
        // 400.
        BatchMode mode = parseMode(ctx.formParam("mode"));
        if (mode == null) {
            ctx.status(400).json(Map.of("error",
                    Messages.t("download.batch.error.bad_mode")));
            return;
        }
        Set<String> selected = new LinkedHashSet<>();
        // Blank ids are discarded, and the LinkedHashSet removes duplicates while keeping form
        // order.
        for (String id : ctx.formParams("download")) {
            if (id != null && !id.isBlank()) {
                selected.add(id);
            }
        }
        List<BatchItem> items = buildItems(plan.get(), selected, downloaders.get());
        boolean anyToDownload = items.stream().anyMatch(i -> i.choice() == BatchChoice.DOWNLOAD);
        // Rejects a request when nothing is checked, and also when every checked id falls out in
        // buildItems; for example, checking only a track no downloader supports gives 400.
        if (selected.isEmpty() || !anyToDownload) {
            ctx.status(400).json(Map.of("error",
                    Messages.t("download.batch.error.nothing_selected")));
            return;
        }
        // The plan's playlist name is handed to the runner and comes back through labelOf as the
        // snapshot's title.
        String batchId = runner.start(ctx.pathParam("planId"),
                plan.get().playlistName(), items, mode);
        ctx.json(Map.of("batchId", batchId));
    }

    /** The batch's progress snapshot. */
    public void handleSnapshot(Context ctx) {
        Optional<BatchSnapshot> snapshot = runner.snapshot(ctx.pathParam("batchId"));
        if (snapshot.isEmpty()) {
            ctx.status(404).json(Map.of("error",
                    Messages.t("download.batch.error.unknown_batch")));
            return;
        }
        // The payload is copied so title and mode can be added; title falls back to an empty
        // string and mode to null.
        Map<String, Object> body = new LinkedHashMap<>(payload(snapshot.get()));
        body.put("title", runner.labelOf(ctx.pathParam("batchId")).orElse(""));
        body.put("mode", runner.modeOf(ctx.pathParam("batchId"))
                .map(Enum::name).orElse(null));
        ctx.json(body);
    }

    /** Cancel the batch. */
    public void handleCancel(Context ctx) {
        if (runner.cancel(ctx.pathParam("batchId"))) {
            // A successful cancel answers 204 with no body, and an unknown batch answers 404.
            ctx.status(204);
        } else {
            ctx.status(404).json(Map.of("error",
                    Messages.t("download.batch.error.unknown_batch")));
        }
    }

    /**
     * Retry the batch's failed tracks: the runner re-runs them as a fresh batch
     * whose id is returned.
     */
    public void handleRetryFailures(Context ctx) {
        String batchId = ctx.pathParam("batchId");
        // Existence is checked first, so an unknown batch gets 404 while a known batch with
        // nothing to retry gets 400.
        if (runner.snapshot(batchId).isEmpty()) {
            ctx.status(404).json(Map.of("error",
                    Messages.t("download.batch.error.unknown_batch")));
            return;
        }
        Optional<String> retried = runner.retryFailures(batchId);
        if (retried.isEmpty()) {
            ctx.status(400).json(Map.of("error",
                    Messages.t("download.batch.error.no_failures")));
            return;
        }
        ctx.json(Map.of("batchId", retried.get()));
    }

    /**
     * Complete the batch: open an enrichment wizard session over the batch's
     * completion tracks and redirect into its session list.
     */
    public void handleComplete(Context ctx) {
        String batchId = ctx.pathParam("batchId");
        var snapshot = runner.snapshot(batchId);
        if (snapshot.isEmpty()) {
            ctx.status(404).json(Map.of("error",
                    Messages.t("download.batch.error.unknown_batch")));
            return;
        }
        // A batch with no completion ids, or one the runner reports none for, is refused with 400
        // rather than opening an empty session.
        List<String> ids = runner.completionIds(batchId).orElse(List.of());
        if (ids.isEmpty()) {
            ctx.status(400).json(Map.of("error",
                    Messages.t("download.batch.error.nothing_imported")));
            return;
        }
        String playlistTitle = runner.labelOf(batchId).orElse("");
        // The session label is the localized completion label with the batch's playlist title, and
        // the session covers exactly the completion ids.
        EnrichWizardSession session = EnrichWizardSessionStore.get().create(
                Messages.t("download.batch.completion_label", playlistTitle), "CUSTOM", ids);
        DiggoLog.info(log, DiggoLog.Kind.DOWNLOAD,
                "batch completion: {} title(s) opened in a completion session", ids.size());
        // The response redirects to the new session's list, positioned on its current track.
        Redirects.seeOther(ctx, completionLocation(session.id(), session.currentTrackId()));
    }

    // ----- helpers --------------------------------------------------------------

    /**
     * The items a retry batch re-runs: the failed tracks looked up in
     * {@code original} by id (source and status preserved), always with the
     * download choice.
     */
    static List<BatchItem> retryItems(List<BatchItem> original, Collection<String> failedTrackIds) {
        // Set.copyOf removes duplicates and throws on a null id. The result keeps the original
        // order and ignores ids not in it, so original [a, b, c] with failed [c, a] gives [a, c],
        // both set to DOWNLOAD.
        Set<String> failed = Set.copyOf(failedTrackIds);
        return original.stream()
                .filter(item -> failed.contains(item.trackId()))
                .map(item -> new BatchItem(item.trackId(), item.title(), item.artist(),
                        item.sourceId(), item.status(), BatchChoice.DOWNLOAD, false))
                .toList();
    }

    /** The session list the completion redirect lands on. */
    static String completionLocation(String sessionId, String currentTrackId) {
        // Delegates to EnrichWizardWebHandler so the completion redirect uses the same URL that
        // handler builds.
        return EnrichWizardWebHandler.sessionListUrl(sessionId, currentTrackId);
    }

    private static BatchMode parseMode(String value) {
        if (value == null) {
            return null;
        }
        try {
            // valueOf is case-sensitive and throws on unknown names, so any mismatch comes back as
            // null.
            return BatchMode.valueOf(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The JSON form of a snapshot. */
    static Map<String, Object> payload(BatchSnapshot snapshot) {
        Map<String, Object> counters = new LinkedHashMap<>();
        counters.put("downloaded", snapshot.counters().downloaded());
        counters.put("imported", snapshot.counters().imported());
        counters.put("analysed", snapshot.counters().analysed());
        counters.put("skipped", snapshot.counters().skipped());
        counters.put("cached", snapshot.counters().cached());
        counters.put("failed", snapshot.counters().failed());
        List<Map<String, Object>> failures = new ArrayList<>();
        for (BatchFailure failure : snapshot.failures()) {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("trackId", failure.trackId());
            f.put("title", failure.title());
            f.put("reason", failure.reason().name());
            f.put("detail", failure.detail());
            failures.add(f);
        }
        // Per-stage latest titles (null when absent) and in-progress values.
        Map<String, Object> latestTitles = new LinkedHashMap<>();
        Map<String, Object> inProgress = new LinkedHashMap<>();
        // Every stage gets a key in both maps, so the JSON shape does not depend on how far the
        // batch has progressed.
        for (BatchStage stage : BatchStage.values()) {
            latestTitles.put(stage.name(), snapshot.latestTitle(stage).orElse(null));
            inProgress.put(stage.name(), snapshot.inProgress(stage));
        }
        int remaining = snapshot.remainingCount();
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("itemCount", snapshot.itemCount());
        payload.put("counters", counters);
        payload.put("remainingCount", remaining);
        payload.put("progressPercent", snapshot.progressPercent());
        payload.put("failures", failures);
        payload.put("latestTitles", latestTitles);
        payload.put("inProgress", inProgress);
        // importedCount is the size of the snapshot's imported id list, reported alongside the
        // counters' imported value.
        payload.put("importedCount", snapshot.importedIds().size());
        // done is true exactly when remainingCount is 0, whatever the failed counter says.
        payload.put("done", remaining == 0);
        return payload;
    }
}
