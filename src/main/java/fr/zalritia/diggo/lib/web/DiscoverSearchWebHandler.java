package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.discover.DiscoverHistory;
import fr.zalritia.diggo.core.discover.DiscoverSearchService;
import fr.zalritia.diggo.lib.alternatives.AlternativeHit;
import fr.zalritia.diggo.lib.alternatives.AlternativesSource;
import fr.zalritia.diggo.lib.alternatives.AlternativesSourceOrder;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.model.Track;

import gg.jte.TemplateEngine;

import io.javalin.http.Context;
import io.javalin.http.sse.SseClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transport of the Discover search: the Server-Sent Events stream of a per-source fan-out, the
 * replay of a stored result and the listing of stored searches.
 *
 * <p>Nothing here searches: the searching and matching live in {@link DiscoverSearchService};
 * this class parses the parameters, owns the per-request executor and shapes the wire data.
 *
 * <p>The fan-out runs on a small pool created per request and shut down with it. Cancellation is
 * best-effort: a flag is wired through {@code SseClient.onClose}, and a dead client also surfaces
 * on the next heartbeat.
 */
final class DiscoverSearchWebHandler {

    private static final Logger log = LoggerFactory.getLogger(DiscoverSearchWebHandler.class);

    /** Upper bound on the sources searched in parallel. */
    private static final int MAX_PARALLEL_SOURCES = 4;

    /** Comment-line heartbeat while waiting, used to probe for a vanished client. */
    private static final long HEARTBEAT_MILLIS = 1_000L;

    private final DiscoverSearchService service;
    private final TemplateEngine templates;
    private final Function<String, String> sourceName;

    /** Last completed result per query; may be null. */
    private final DiscoverHistory history;

    DiscoverSearchWebHandler(DiscoverSearchService service,
                             TemplateEngine templates,
                             Function<String, String> sourceName) {
        this(service, templates, sourceName, null);
    }

    DiscoverSearchWebHandler(DiscoverSearchService service,
                             TemplateEngine templates,
                             Function<String, String> sourceName,
                             DiscoverHistory history) {
        this.service = service;
        this.templates = templates;
        this.sourceName = sourceName;
        this.history = history;
    }

    /** True when the request asks to replay the stored result of the query. */
    static boolean isReplay(Context ctx) {
        // Only the exact value "1" counts as a replay; "true" or "yes" start a fresh search.
        return "1".equals(ctx.queryParam("replay"));
    }

    /** True when the query has a stored result a replay could read. */
    boolean hasHistory(String q) {
        return history != null && history.load(q).isPresent();
    }

    /** A replay for a query that is not stored: a 404 instead of a fresh search. */
    void rejectUnknownReplay(Context ctx) {
        ctx.status(404).result(Messages.t("discover.search.history.gone"));
    }

    /** The stored searches for the query, as JSON. */
    void handleHistory(Context ctx) {
        DisplayFormats formats = DisplayFormats.current();
        List<DiscoverHistory.Entry> entries =
                history == null ? List.of() : history.list(ctx.queryParam("q"));
        ctx.contentType("application/json")
                .result(DiscoverHistoryJson.render(entries, at -> formats.dateTime(at)));
    }

    /** True when the query is long enough to search: the same normalisation the service applies. */
    static boolean validQuery(String q) {
        // Measured after normalisation, so a query of two spaces and one letter is too short.
        return DiscoverSearchService.normalize(q).length() >= 2;
    }

    /** The requested number of hits per source, clamped to 1..50; 5 when absent or malformed. */
    static int parseLimit(String raw) {
        if (raw == null) {
            return 5;
        }
        try {
            // Surrounding whitespace is accepted: " 7 " gives 7, "0" gives 1, "500" gives 50,
            // "abc" gives 5.
            int n = Integer.parseInt(raw.trim());
            return Math.max(1, Math.min(n, 50));
        } catch (NumberFormatException e) {
            return 5;
        }
    }

    /** A 400 carrying the localised too-short message. */
    void rejectInvalid(Context ctx) {
        ctx.status(400).result(Messages.t("discover.search.too_short"));
    }

    void handleStream(SseClient client) {
        if (isReplay(client.ctx())) {
            handleReplay(client, client.ctx().queryParam("q"));
            return;
        }
        DiggoLog.enter(log, "handleStream");
        long start = System.currentTimeMillis();
        String q = client.ctx().queryParam("q");
        log.debug("Discover search query of {} character(s)",
                DiscoverSearchService.normalize(q).length());
        client.keepAlive();

        AtomicBoolean cancelled = new AtomicBoolean();
        // onClose only flips the flag; workers notice it at their next stop check or when
        // searchSource returns.
        client.onClose(() -> cancelled.set(true));
        BooleanSupplier stop = () -> cancelled.get() || client.terminated();

        String onlySource = client.ctx().queryParam("source");
        int limit = parseLimit(client.ctx().queryParam("limit"));
        List<AlternativesSource> plan = service.plan();
        if (onlySource != null && !onlySource.isBlank()) {
            // An unknown source id leaves the plan empty: only plan and done are sent, with zero
            // sources.
            plan = plan.stream().filter(s -> s.id().equals(onlySource)).toList();
        }
        List<DiscoverSearchEvents.SourceInfo> infos = new ArrayList<>();
        for (AlternativesSource source : plan) {
            infos.add(new DiscoverSearchEvents.SourceInfo(source.id(), sourceName.apply(source.id()),
                    PluginViews.sourceIconClass(source.id())));
        }
        send(client, DiscoverSearchEvents.plan(infos));

        AtomicInteger hits = new AtomicInteger();
        // Results per source, kept for the history; each worker stores only its own entry.
        Map<String, DiscoverSearchService.SourceResult> results = new ConcurrentHashMap<>();
        if (!plan.isEmpty()) {
            for (AlternativesSource source : plan) {
                send(client, DiscoverSearchEvents.sourceStart(source.id()));
            }
            // At most four threads; a plan of two sources gets two, and an empty plan never
            // reaches here, so the pool is never sized zero.
            ExecutorService pool = newPool(Math.min(plan.size(), MAX_PARALLEL_SOURCES));
            try {
                List<CompletableFuture<Void>> searches = new ArrayList<>();
                for (DiscoverSearchEvents.SourceInfo info : infos) {
                    searches.add(CompletableFuture.runAsync(
                            () -> runSource(client, info, q, limit, stop, hits, results), pool));
                }
                // Blocks this thread until every source finishes or the client is found gone; the
                // finally then cancels whatever is left.
                awaitAll(CompletableFuture.allOf(searches.toArray(CompletableFuture[]::new)),
                        client, cancelled);
            } finally {
                // Set before the pool goes down so a worker still blocked in searchSource sees
                // stop and reports nothing once its call returns.
                cancelled.set(true);
                // Interrupts workers still running; their late sends are dropped by the terminated
                // check in send.
                pool.shutdownNow();
            }
        }

        long ms = System.currentTimeMillis() - start;
        if (client.terminated()) {
            log.debug("Discover search client closed early after {} ms", ms);
            DiggoLog.exit(log, "handleStream", "closed");
            return;
        }
        send(client, DiscoverSearchEvents.done(plan.size(), hits.get(), ms));
        DiggoLog.info(log, DiggoLog.Kind.INDEX,
                "Discover search: {} source(s), {} hit(s) in {} ms", plan.size(), hits.get(), ms);
        // Persisted only when the stream completed: a cancelled client leaves sources missing.
        if (history != null && !client.terminated()) {
            // plan() order, not completion order.
            Map<String, DiscoverSearchService.SourceResult> ordered = new LinkedHashMap<>();
            for (DiscoverSearchEvents.SourceInfo info : infos) {
                DiscoverSearchService.SourceResult result = results.get(info.id());
                // Absent for a source that errored or was stopped; those are left out of the
                // history rather than stored empty.
                if (result != null) {
                    ordered.put(info.id(), result);
                }
            }
            history.save(q, ordered);
        }
        client.close();
        DiggoLog.exit(log, "handleStream", plan.size());
    }

    /**
     * The stored result of the query, streamed the way a live search streams: the stored sources
     * one after another, then {@code done}. No source is searched again.
     */
    private void handleReplay(SseClient client, String q) {
        DiggoLog.enter(log, "handleReplay");
        long start = System.currentTimeMillis();
        Optional<DiscoverHistory.Stored> stored =
                history == null ? Optional.empty() : history.load(q);
        if (stored.isEmpty()) {
            // Returns a 404 body on an SSE request; the stream closes at once with no events.
            rejectUnknownReplay(client.ctx());
            client.close();
            DiggoLog.exit(log, "handleReplay", "unknown");
            return;
        }
        client.keepAlive();

        // Replay follows the source ordering comparator, not plan(); a source absent from the
        // store does not appear at all.
        List<String> ids = new ArrayList<>(stored.get().hitsBySource().keySet());
        ids.sort(AlternativesSourceOrder.comparator());
        List<DiscoverSearchEvents.SourceInfo> infos = new ArrayList<>();
        for (String id : ids) {
            infos.add(new DiscoverSearchEvents.SourceInfo(
                    id, sourceName.apply(id), PluginViews.sourceIconClass(id)));
        }
        send(client, DiscoverSearchEvents.plan(infos));
        // Every source shows as searching first, like the live flow; a source with nothing to
        // show still answers "empty".
        for (DiscoverSearchEvents.SourceInfo info : infos) {
            send(client, DiscoverSearchEvents.sourceStart(info.id()));
        }

        int total = 0;
        for (DiscoverSearchEvents.SourceInfo info : infos) {
            List<AlternativeHit> storedHits = stored.get().hitsBySource().get(info.id());
            // Read per source, so library matches reflect the library at replay time, not at the
            // time of the search.
            Map<String, Track> libraryById = service.libraryTracksById();
            // Stored hits are matched again, so a track added to the library since the search
            // shows as owned.
            List<DiscoverSearchView.Row> rows = service.match(storedHits).stream()
                    .map(h -> DiscoverSearchView.of(h, info.name(), info.icon(),
                            WebLicenseInfo.canDeezerDownload(),
                            id -> Optional.ofNullable(libraryById.get(id))))
                    .toList();
            if (rows.isEmpty()) {
                send(client, DiscoverSearchEvents.sourceDone(info.id(), 0, "EMPTY", 0L));
                continue;
            }
            String html = JteRenderer.renderToString(
                    templates, "discover/_search_rows.jte", Map.of("rows", rows));
            send(client, DiscoverSearchEvents.sourceResults(info.id(), html));
            // Elapsed time is 0 because nothing was searched again.
            send(client, DiscoverSearchEvents.sourceDone(info.id(), rows.size(), "OK", 0L));
            total += rows.size();
        }

        long ms = System.currentTimeMillis() - start;
        log.debug("Discover replay: {} source(s), {} row(s) in {} ms", infos.size(), total, ms);
        send(client, DiscoverSearchEvents.done(infos.size(), total, ms));
        client.close();
        DiggoLog.exit(log, "handleReplay", infos.size());
    }

    /** Searches one source and reports it through the events; rows are rendered server-side. */
    private void runSource(SseClient client,
                           DiscoverSearchEvents.SourceInfo info,
                           String q,
                           int limit,
                           BooleanSupplier stop,
                           AtomicInteger hits,
                           Map<String, DiscoverSearchService.SourceResult> results) {
        try {
            DiscoverSearchService.SourceResult result =
                    service.searchSource(info.id(), q, limit, stop);
            // Checked after the blocking call: a stopped search reports nothing, not even an
            // error, and stores no result.
            if (stop.getAsBoolean()) {
                return; // the search was stopped while the call was blocked: nothing to report
            }
            // Errors are never persisted.
            if (result.status() != DiscoverSearchService.Status.ERROR) {
                results.put(info.id(), result);
            }
            long ms = result.elapsedMillis();
            switch (result.status()) {
                case OK -> {
                    Map<String, Track> libraryById = service.libraryTracksById();
                    List<DiscoverSearchView.Row> rows = result.hits().stream()
                            .map(h -> DiscoverSearchView.of(h, info.name(), info.icon(),
                                    WebLicenseInfo.canDeezerDownload(),
                                    id -> Optional.ofNullable(libraryById.get(id))))
                            .toList();
                    String html = JteRenderer.renderToString(
                            templates, "discover/_search_rows.jte", Map.of("rows", rows));
                    send(client, DiscoverSearchEvents.sourceResults(info.id(), html));
                    send(client, DiscoverSearchEvents.sourceDone(info.id(), rows.size(), "OK", ms));
                    // Counts rendered rows, not raw hits, so the done total matches what the page
                    // shows.
                    hits.addAndGet(rows.size());
                }
                case EMPTY -> send(client,
                        DiscoverSearchEvents.sourceDone(info.id(), 0, "EMPTY", ms));
                case ERROR -> send(client,
                        DiscoverSearchEvents.sourceError(info.id(), ms,
                                Messages.t("discover.search.error")));
                // Other statuses send no done event for the source, which then stays in its
                // searching state on the page.
                default -> {
                }
            }
        } catch (RuntimeException e) {
            // Typically the client left mid-send.
            log.debug("Discover search of source {} failed to send", info.id(), e);
        }
    }

    /**
     * One event written to the stream, atomically with the closed check: the fan-out pool
     * and the servlet thread share the client.
     */
    private static void send(SseClient client, DiscoverSearchEvents.Event event) {
        // The fan-out pool and the servlet thread share the client; the check and the write must
        // not interleave with another sender or with a close.
        synchronized (client) {
            if (!client.terminated()) {
                client.sendEvent(event.name(), event.data());
            }
        }
    }

    /**
     * Waits for the fan-out while probing the client with a comment heartbeat, so a client
     * that left is noticed before the slowest source answers.
     */
    private static void awaitAll(CompletableFuture<Void> all,
                                 SseClient client,
                                 AtomicBoolean cancelled) {
        while (true) {
            try {
                // A one-second wait per turn means a vanished client is noticed within about a
                // second, not after the slowest source.
                all.get(HEARTBEAT_MILLIS, TimeUnit.MILLISECONDS);
                return;
            } catch (TimeoutException e) {
                heartbeat(client, cancelled);
                if (cancelled.get()) {
                    return;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and stops the workers through the
                // shared flag.
                Thread.currentThread().interrupt();
                cancelled.set(true);
                return;
            } catch (ExecutionException e) {
                // Search tasks catch runtime failures themselves (see runSource).
                log.debug("Discover search task failed", e);
                return;
            }
        }
    }

    private static void heartbeat(SseClient client, AtomicBoolean cancelled) {
        // Same lock as send, so a comment is never written into the middle of an event.
        synchronized (client) {
            if (client.terminated()) {
                cancelled.set(true);
                return;
            }
            try {
                // An empty comment line is enough to make the write fail on a closed connection; a
                // failure then marks the search cancelled.
                client.sendComment("");
            } catch (RuntimeException e) {
                cancelled.set(true);
            }
        }
    }

    /** Daemon threads: a search in flight must never keep the application from exiting. */
    private static ExecutorService newPool(int size) {
        AtomicInteger seq = new AtomicInteger();
        return Executors.newFixedThreadPool(size, r -> {
            Thread thread = new Thread(r, "discover-search-" + seq.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }
}
