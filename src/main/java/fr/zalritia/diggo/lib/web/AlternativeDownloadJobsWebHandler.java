package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.TrackEditorFields;
import fr.zalritia.diggo.core.download.AlternativeImportJob;
import fr.zalritia.diggo.core.download.AlternativeJobChoice;
import fr.zalritia.diggo.core.download.AlternativeJobMode;
import fr.zalritia.diggo.core.download.AlternativeJobPhase;
import fr.zalritia.diggo.core.download.AlternativeJobSnapshot;
import fr.zalritia.diggo.core.download.AlternativeJobStore;
import fr.zalritia.diggo.core.download.DuplicateCandidate;
import fr.zalritia.diggo.lib.audio.EssentiaDetector;
import fr.zalritia.diggo.lib.download.SourceCandidate;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.util.DurationFormat;

import gg.jte.TemplateEngine;

import io.javalin.http.Context;
import io.javalin.http.sse.SseClient;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP endpoints for the "Download an alternative" feature, driving the
 * {@link AlternativeJobRunner} / {@link AlternativeJobStore} pair. Owns the
 * start guard, the SSE progress stream, the read endpoint for the new track's
 * field values, the cancel and the answer to a parked user choice. The SSE
 * loop only talks to an {@link EventSink} and never touches a captured
 * {@link Context}.
 */
final class AlternativeDownloadJobsWebHandler {

    private static final Logger log = LoggerFactory.getLogger(AlternativeDownloadJobsWebHandler.class);
    /** The download modal template. */
    static final String MODAL_TEMPLATE = "tracks/editor/_download_modal.jte";
    /** Hard cap on one SSE stream so a blocked producer can never pin a connection forever. */
    static final long MAX_STREAM_MILLIS = 10 * 60 * 1000L;
    private static final long KEEP_ALIVE_MILLIS = 15_000L;
    private static final long WAIT_SLICE_MILLIS = 1_000L;

    private final Supplier<TrackLibrary> library;
    private final TemplateEngine templates;
    private final Predicate<String> downloadable;
    private final WebWriteSupport webWrites;
    private final AlternativeJobStore jobs;
    private final AlternativeJobRunner runner;
    private final BooleanSupplier rekordboxReadOnly;

    AlternativeDownloadJobsWebHandler(Supplier<TrackLibrary> library,
                                      TemplateEngine templates,
                                      Predicate<String> downloadable,
                                      WriteCoordinator writeCoordinator,
                                      AlternativeJobStore jobs,
                                      AlternativeJobRunner runner,
                                      BooleanSupplier rekordboxReadOnly) {
        this.library = library;
        this.templates = templates;
        this.downloadable = downloadable;
        this.webWrites = new WebWriteSupport(writeCoordinator);
        this.jobs = jobs;
        this.runner = runner;
        this.rekordboxReadOnly = rekordboxReadOnly;
    }

    /** The download modal, opened from a match row's download action. */
    void handleModal(Context ctx) {
        String trackId = ctx.pathParam("id");
        String source = ctx.queryParam("source");
        String url = ctx.queryParam("url");
        String mode = ctx.queryParam("mode");
        Track track = guard(ctx, trackId, source, url, mode, false);
        if (track == null) {
            return;
        }
        renderModal(ctx, trackId, track);
    }

    private void renderModal(Context ctx, String trackId, Track track) {
        String source = ctx.queryParam("source");
        String url = ctx.queryParam("url");
        String mode = ctx.queryParam("mode");
        // A catalogue modal passes a null track, so "replace" can never read the current track's
        // quality or duration.
        boolean replace = track != null && "replace".equals(mode);
        Map<String, Object> model = new HashMap<>();
        model.put("trackId", trackId);
        model.put("source", source);
        // Falls back to the source id when no display name is given or it is blank.
        model.put("sourceName", blankToDefault(ctx.queryParam("sourcename"), source));
        model.put("url", url);
        model.put("shortUrl", shortUrl(url));
        model.put("mode", mode);
        model.put("title", nullToEmpty(ctx.queryParam("title")));
        model.put("artist", nullToEmpty(ctx.queryParam("artist")));
        model.put("cover", safeCover(ctx.queryParam("cover")));
        model.put("durationText", nullToEmpty(ctx.queryParam("duration")));
        // The current-version columns are filled only for "replace", the only mode that compares
        // against an existing track.
        model.put("currentQuality", replace ? VersionMatrix.Current.of(track).quality() : "");
        model.put("currentDurationText", replace ? DurationFormat.format(track.length()) : "");
        model.put("sourceIcon", PluginViews.sourceIconClass(source));
        model.put("analysisAvailable", EssentiaDetector.isAvailable());
        JteRenderer.render(templates, ctx, MODAL_TEMPLATE, model);
    }

    void handleStart(Context ctx) {
        String trackId = ctx.pathParam("id");
        String source = ctx.formParam("source");
        String url = ctx.formParam("url");
        String mode = ctx.formParam("mode");
        // The start path runs the extra write gates (demo, filesystem library, Rekordbox
        // read-only) that merely opening the modal does not.
        Track track = guard(ctx, trackId, source, url, mode, true);
        if (track == null) {
            return;
        }
        boolean replace = "replace".equals(mode);
        try {
            String jobId = runner.start(trackId,
                    replace ? AlternativeJobMode.REPLACE : AlternativeJobMode.ALONGSIDE,
                    source, url,
                    replace ? track.title() : null,
                    replace && track.artist() != null ? track.artist().name() : null);
            DiggoLog.info(log, DiggoLog.Kind.DOWNLOAD, "Download job {} started ({}, {}) for track {}", jobId, source, mode, trackId);
            ctx.json(Map.of("jobId", jobId));
        } catch (RuntimeException e) {
            log.warn("Download job could not start for track {}: {}", trackId, e.toString());
            ctx.status(500).result(Messages.t("error.generic"));
        }
    }

    /**
     * The download modal from the catalogue results (no library track yet).
     * Same gates as the track route except there is no track, and the mode can
     * only be "alongside" since there is nothing to replace.
     */
    void handleCatalogModal(Context ctx) {
        if (!catalogueAllowed(ctx, ctx.queryParam("source"), ctx.queryParam("url"), ctx.queryParam("mode"))) {
            return;
        }
        // An empty track id and null track make the modal render the catalogue variant, with no
        // current-version values.
        renderModal(ctx, "", null);
    }

    /** The catalogue download start — see {@link #handleCatalogModal}. */
    void handleCatalogStart(Context ctx) {
        String source = ctx.formParam("source");
        String url = ctx.formParam("url");
        if (!catalogueAllowed(ctx, source, url, ctx.formParam("mode"))) {
            return;
        }
        // The same write gates as the track route's start, in the same order: demo, filesystem
        // provider, Rekordbox read-only.
        if (webWrites.refuseIfDemo(ctx)) {
            AlternativeDownloadToastTrigger.error(ctx, Messages.t("error.demo_writes"));
            return;
        }
        if ("filesystem".equals(WebLayoutInfo.libraryProviderId())) {
            ctx.status(409).result(Messages.t("alternatives.download.unavailable"));
            return;
        }
        if (rekordboxReadOnly.getAsBoolean()) {
            ctx.status(409).result(Messages.t("error.rekordbox_running_save"));
            return;
        }
        try {
            // A catalogue job has no library track, so the track id and the old title and artist
            // are all null.
            String jobId = runner.start(null, AlternativeJobMode.ALONGSIDE, source, url, null, null);
            DiggoLog.info(log, DiggoLog.Kind.DOWNLOAD,
                    "Download job {} started ({}, catalogue link, no library track yet)", jobId, source);
            ctx.json(Map.of("jobId", jobId));
        } catch (RuntimeException e) {
            log.warn("Catalogue download job could not start: {}", e.toString());
            ctx.status(500).result(Messages.t("error.generic"));
        }
    }

    /** The catalogue-download gate (the track guard, minus everything track-shaped). */
    private boolean catalogueAllowed(Context ctx, String source, String url, String mode) {
        if (!AlternativeDownloadPolicy.isCatalogSource(source)
                || !("bandcamp".equals(source) ? downloadable.test(source) : WebLicenseInfo.canDeezerDownload())) {
            ctx.status(404).result(Messages.t("alternatives.download.unavailable"));
            return false;
        }
        // A catalogue download can only be "alongside", since there is no library track to
        // replace.
        if (!AlternativeDownloadPolicy.isCatalogDownloadUrl(source, url) || !"alongside".equals(mode)) {
            ctx.status(400).result(Messages.t("alternatives.download.unavailable"));
            return false;
        }
        return true;
    }

    /** The SSE progress stream of one job; closes once the job is terminal. */
    void handleEvents(io.javalin.http.sse.SseClient client) {
        streamEvents(client.ctx().pathParam("jobId"), new JavalinSink(client), MAX_STREAM_MILLIS);
    }

    /** What the SSE loop needs from the outside world — the production
     * implementation wraps {@link io.javalin.http.sse.SseClient}. Package-private
     * so the streaming loop is testable without an HTTP server. */
    interface EventSink {
        boolean terminated();
        void sendEvent(String eventName, Object data);
        void sendComment(String comment);
        void close();
    }

    /** Production sink — the SseClient only. */
    private record JavalinSink(io.javalin.http.sse.SseClient client) implements EventSink {
        @Override public boolean terminated() { return client.terminated(); }
        @Override public void sendEvent(String name, Object data) { client.sendEvent(name, data); }
        @Override public void sendComment(String comment) { client.sendComment(comment); }
        @Override public void close() { client.close(); }
    }

    /** Streams one job's snapshots until it is terminal:
     * emit on change, keep-alive comments every ~15 s, and a timeout guard — a
     * stream that outlives {@code maxStreamMillis} gets a {@code timeout} event
     * (carrying the current snapshot) and closes. Never loops forever. */
    void streamEvents(String jobId, EventSink client, long maxStreamMillis) {
        // An unknown job gets one "error" event and an immediate close instead of entering the
        // loop.
        if (jobs.get(jobId).isEmpty()) {
            client.sendEvent("error", Map.of("error", Messages.t("alternatives.download.job_unknown")));
            client.close();
            return;
        }
        // The deadline is fixed once, before the loop, so keep-alives and snapshot traffic never
        // extend it; with the default cap the stream ends ten minutes after it opened.
        long deadline = System.currentTimeMillis() + maxStreamMillis;
        long lastKeepAlive = System.currentTimeMillis();
        String lastSent = null;
        // The version is read before the first snapshot, so a change landing between this read and
        // the first jobs.get still wakes the first awaitChange rather than being missed.
        long version = jobs.version();
        try {
            while (!client.terminated()) {
                // On timeout the last snapshot travels in a "timeout" event, so the client can
                // show where the job stopped; if the job is gone, the stream just closes.
                if (System.currentTimeMillis() >= deadline) {
                    Optional<AlternativeJobSnapshot> last = jobs.get(jobId);
                    if (last.isPresent() && !client.terminated()) {
                        client.sendEvent("timeout", payload(last.get()));
                    }
                    return;
                }
                Optional<AlternativeJobSnapshot> current = jobs.get(jobId);
                // The job vanished from the store mid-stream; the stream ends without a closing
                // event and the finally block closes it.
                if (current.isEmpty()) {
                    return;
                }
                AlternativeJobSnapshot snapshot = current.get();
                Map<String, Object> payload = payload(snapshot);
                // A terminal job sends exactly one closing event instead of a snapshot, so the
                // client never sees a terminal phase as the "snapshot" event.
                if (snapshot.isTerminal()) {
                    if (!client.terminated()) {
                        client.sendEvent(terminalEvent(snapshot.phase()), payload);
                    }
                    return;
                }
                // Change detection compares the payload's string form, so any field change,
                // including a byte-count tick, sends a new snapshot, while an identical state
                // after a spurious wake-up sends nothing.
                String signature = payload.toString();
                if (!signature.equals(lastSent) && !client.terminated()) {
                    client.sendEvent("snapshot", payload);
                    lastSent = signature;
                }
                // Keep-alives go out only when fifteen seconds have passed since the last one,
                // measured per pass; with one-second slices a comment can arrive up to about a
                // second late.
                if (System.currentTimeMillis() - lastKeepAlive >= KEEP_ALIVE_MILLIS) {
                    client.sendComment("ka");
                    lastKeepAlive = System.currentTimeMillis();
                }
                // Waits at most one second per pass, so the deadline, the keep-alive timer and a
                // client disconnect are checked at least once a second even when the job never
                // changes.
                version = jobs.awaitChange(version, WAIT_SLICE_MILLIS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // Closes only a live client, since the sink may already have been closed by the other
            // side.
            if (!client.terminated()) {
                client.close();
            }
        }
    }

    /** One job's current state as JSON (reconnect after an SSE drop). */
    void handleSnapshot(Context ctx) {
        Optional<AlternativeJobSnapshot> snapshot = jobs.get(ctx.pathParam("jobId"));
        if (snapshot.isEmpty()) {
            ctx.status(404).result(Messages.t("alternatives.download.job_unknown"));
            return;
        }
        ctx.json(payload(snapshot.get()));
    }

    /**
     * The tags of the track a finished alternative-download job created, as
     * JSON. Reads the saved track fresh from the library and builds the field
     * values through {@link TrackEditorFields#editorValue}, plus the duration
     * and the expected values.
     */
    void handleFields(Context ctx) {
        String jobId = ctx.pathParam("jobId");
        Optional<AlternativeJobSnapshot> snapshot = jobs.get(jobId);
        if (snapshot.isEmpty()) {
            ctx.status(404).result(Messages.t("alternatives.download.job_unknown"));
            return;
        }
        AlternativeJobSnapshot s = snapshot.get();
        String newTrackId = s.newTrackId();
        // Fields are only readable once the job is DONE and has a new track id; any other phase
        // answers 404 like an unknown track.
        Optional<Track> track = s.phase() == AlternativeJobPhase.DONE && newTrackId != null
                ? library.get().trackById(newTrackId)
                : Optional.empty();
        if (track.isEmpty()) {
            // The 404 names the new track id when there is one, else the job's original track id,
            // which is null for a catalogue job.
            ctx.status(404).result(Messages.t("error.track_not_found", newTrackId != null ? newTrackId : s.trackId()));
            return;
        }
        log.debug("Download modal fields read for track {} (job {})", newTrackId, jobId);
        // The fields are read fresh from the library on each call, so the response must not be
        // cached.
        ctx.header("Cache-Control", "no-store");
        ctx.json(fieldsPayload(track.get()));
    }

    /** The field payload — package-private for a direct unit test (no
     * Javalin Context to fake). {@code expected} holds the five values
     * (TITLE/ARTIST/GENRE/KEY/BPM), each the current tag passed through its
     * own field→value function. */
    static Map<String, Object> fieldsPayload(Track track) {
        // Each value is the editor's own rendering of the tag, with null mapped to empty; the same
        // strings fill both the top-level keys and "expected".
        String title = nullToEmpty(TrackEditorFields.editorValue(MetadataField.TITLE, track));
        String artist = nullToEmpty(TrackEditorFields.editorValue(MetadataField.ARTIST, track));
        String genre = nullToEmpty(TrackEditorFields.editorValue(MetadataField.GENRE, track));
        String key = nullToEmpty(TrackEditorFields.editorValue(MetadataField.KEY, track));
        String bpm = nullToEmpty(TrackEditorFields.editorValue(MetadataField.BPM, track));
        Map<String, Object> expected = new LinkedHashMap<>();
        expected.put("TITLE", title);
        expected.put("ARTIST", artist);
        expected.put("GENRE", genre);
        expected.put("KEY", key);
        expected.put("BPM", bpm);
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("trackId", track.id());
        p.put("title", title);
        p.put("artist", artist);
        p.put("genre", genre);
        p.put("key", key);
        p.put("bpm", bpm);
        // A track with no length reports 0 seconds rather than null.
        p.put("durationSec", track.length() == null ? 0 : track.length().getSeconds());
        p.put("expected", expected);
        return p;
    }

    /** Cancels a running job; 204 on a requested cancellation, 409 otherwise. */
    void handleCancel(Context ctx) {
        String jobId = ctx.pathParam("jobId");
        if (jobs.get(jobId).isEmpty()) {
            ctx.status(404).result(Messages.t("alternatives.download.job_unknown"));
            return;
        }
        // A false return from the runner means the job exists but no cancellation was requested,
        // for instance because it already ended.
        if (!runner.cancel(jobId)) {
            ctx.status(409);
            return;
        }
        ctx.status(204);
    }

    /**
     * Resolves a parked user choice: {@code same} + a candidate id reuses that
     * existing track, {@code source} + a source id proceeds with that source,
     * {@code anyway} proceeds with a new track. Anything else, or a blank id,
     * is a 400. 204 when the runner resumes or reuses, 409 otherwise, 404 for
     * an unknown job.
     */
    void handleChoose(Context ctx) {
        String jobId = ctx.pathParam("jobId");
        if (jobs.get(jobId).isEmpty()) {
            ctx.status(404).result(Messages.t("alternatives.download.job_unknown"));
            return;
        }
        String kind = ctx.formParam("choice");
        AlternativeJobChoice choice;
        if ("anyway".equals(kind)) {
            choice = AlternativeJobChoice.importAnyway();
        } else if ("same".equals(kind) && ctx.formParam("trackId") != null && !ctx.formParam("trackId").isBlank()) {
            choice = AlternativeJobChoice.same(ctx.formParam("trackId"));
        } else if ("source".equals(kind) && ctx.formParam("source") != null && !ctx.formParam("source").isBlank()) {
            choice = AlternativeJobChoice.source(ctx.formParam("source"));
        } else {
            ctx.status(400).result(Messages.t("alternatives.download.unavailable"));
            return;
        }
        AlternativeImportJob.ChooseOutcome outcome = runner.choose(jobId, choice);
        log.debug("Alternative job {}: choice {} answered {}", jobId, kind, outcome);
        // Only a reuse or a resume counts as success; every other outcome is a 409.
        if (outcome == AlternativeImportJob.ChooseOutcome.DONE_REUSE
                || outcome == AlternativeImportJob.ChooseOutcome.RESUME) {
            ctx.status(204);
        } else {
            ctx.status(409);
        }
    }

    /** Serialises one snapshot for the SSE stream and the snapshot endpoint. */
    static Map<String, Object> payload(AlternativeJobSnapshot s) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("id", s.id());
        p.put("mode", s.mode().name().toLowerCase(Locale.ROOT));
        p.put("source", s.sourceId());
        p.put("url", s.url());
        p.put("title", s.title());
        p.put("artist", s.artist());
        p.put("durationSec", s.durationSec());
        p.put("phase", s.phase().name().toLowerCase(Locale.ROOT));
        p.put("bytesDone", s.bytesDone());
        p.put("bytesTotal", s.bytesTotal());
        p.put("analysis", s.analysisEnabled());
        p.put("bpm", s.bpm());
        p.put("key", s.key());
        p.put("newTrackId", s.newTrackId());
        p.put("completeUrl", s.completeUrl());
        p.put("oldDurationSec", s.oldDurationSec());
        p.put("newDurationSec", s.newDurationSec());
        p.put("durationGapSec", s.durationGapSec());
        // Warnings are stored as message keys and translated here, at serialisation time.
        p.put("warnings", s.warnings().stream().map(key -> Messages.t(key)).toList());
        p.put("error", s.errorMessage());
        p.put("errorKind", s.errorKind());
        p.put("settingsHref", s.settingsHref());
        p.put("retryable", s.retryable());
        p.put("candidates", s.candidates().stream().map(AlternativeDownloadJobsWebHandler::candidateMap).toList());
        p.put("sourceCandidates", s.sourceCandidates().stream()
                .map(c -> sourceMap(c, s))
                .toList());
        p.put("sourcesProbable", s.sourcesProbable());
        return p;
    }

    /** One candidate-source description for the SSE/snapshot payload. */
    private static Map<String, Object> sourceMap(SourceCandidate c, AlternativeJobSnapshot s) {
        Map<String, Object> m = new LinkedHashMap<>();
        // The key joins provider and external id, so the same id from two providers stays
        // distinct.
        m.put("key", c.provider() + ":" + c.externalId());
        m.put("provider", c.provider());
        m.put("providerName", providerName(c.provider()));
        m.put("icon", PluginViews.sourceIconClass(c.provider()));
        m.put("title", c.title());
        m.put("artist", c.artist());
        m.put("durationSec", c.durationSeconds());
        // The server-side segment comparison against the requested track,
        // only when the sources are flagged as probable matches
        m.put("probableMatch",
                s.sourcesProbable() ? probableMatchOf(c, s) : null);
        return m;
    }

    /** The diff-strip payload: segments, both covers and the duration delta. */
    private static Map<String, Object> probableMatchOf(SourceCandidate c, AlternativeJobSnapshot s) {
        DiscoverSearchView.ProbableMatch cmp = DiscoverSearchView.comparison(
                s.trackId(), c.title(), c.artist(), c.durationSeconds(),
                s.title(), s.artist(), s.durationSec(), null);
        Map<String, Object> m = new LinkedHashMap<>();
        // A non-https artwork URL is dropped to null rather than emitted.
        m.put("cover", httpsOnly(c.artworkUrl()));
        m.put("foundLabel", Messages.t("alt_dl.match.found", providerName(c.provider())));
        m.put("requestedLabel", Messages.t("alt_dl.match.requested", providerName(s.sourceId())));
        // The requested track's own artwork (the library cover endpoint);
        // null when the comparison has no track id
        m.put("sourceCover", cmp.trackId() == null ? null : "/artwork/" + cmp.trackId());
        m.put("titleHit", segmentsOf(cmp.titleHit()));
        m.put("titleSource", segmentsOf(cmp.titleLibrary()));
        m.put("artistHit", segmentsOf(cmp.artistHit()));
        m.put("artistSource", segmentsOf(cmp.artistLibrary()));
        m.put("durationHit", segmentsOf(cmp.durationHit()));
        m.put("durationSource", segmentsOf(cmp.durationLibrary()));
        m.put("durationDelta", cmp.durationDelta());
        return m;
    }

    private static List<Map<String, Object>> segmentsOf(List<DiscoverMatchDiff.Segment> segments) {
        return segments.stream()
                .map(seg -> Map.<String, Object>of("text", seg.text(), "highlighted", seg.highlighted()))
                .toList();
    }

    /** Only https artwork URLs are emitted into the SSE payload. */
    private static String httpsOnly(String url) {
        return url != null && url.startsWith("https://") ? url : null;
    }

    private static String providerName(String provider) {
        // Providers with no display name listed here show their raw id.
        return switch (provider) {
            case AlternativeDownloadPolicy.DEEZER -> "Deezer";
            case AlternativeDownloadPolicy.YOUTUBE -> "YouTube";
            case AlternativeDownloadPolicy.SPOTIFY -> "Spotify";
            default -> provider;
        };
    }

    private static Map<String, Object> candidateMap(DuplicateCandidate c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("trackId", c.trackId());
        m.put("title", c.title());
        m.put("artist", c.artist());
        m.put("durationSec", c.durationSec());
        m.put("year", c.year());
        m.put("format", c.format());
        m.put("bitrateKbps", c.bitrateKbps());
        m.put("score", c.score());
        m.put("cover", c.coverUrl());
        return m;
    }


    /**
     * The track-route guard: no source or no downloader for it → 404, unknown
     * track → 404, unsupported URL or mode → 400, "replace" outside a
     * Rekordbox library → 400, plus — for a start — the demo-write refusal,
     * the filesystem library refusal and the Rekordbox read-only gate.
     * Returns null after writing the rejection.
     */
    private Track guard(Context ctx, String trackId, String source, String url, String mode, boolean start) {
        // The checks run in order, so a missing or undownloadable source is a 404 before the track
        // is even looked up.
        if (source == null || !downloadable.test(source)) {
            ctx.status(404).result(Messages.t("alternatives.download.unavailable"));
            return null;
        }
        Optional<Track> track = library.get().trackById(trackId);
        if (track.isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", trackId));
            return null;
        }
        if (!AlternativeDownloadPolicy.isDownloadUrl(source, url)
                || (!"alongside".equals(mode) && !"replace".equals(mode))) {
            ctx.status(400).result(Messages.t("alternatives.download.unavailable"));
            return null;
        }
        String provider = WebLayoutInfo.libraryProviderId();
        // "replace" is refused outside a Rekordbox library even when only opening the modal.
        if ("replace".equals(mode) && !"rekordbox".equals(provider)) {
            ctx.status(400).result(Messages.t("alternatives.download.unavailable"));
            return null;
        }
        if (start) {
            if (webWrites.refuseIfDemo(ctx)) {
                AlternativeDownloadToastTrigger.error(ctx, Messages.t("error.demo_writes"));
                return null;
            }
            if ("filesystem".equals(provider)) {
                ctx.status(409).result(Messages.t("alternatives.download.unavailable"));
                return null;
            }
            if (rekordboxReadOnly.getAsBoolean()) {
                ctx.status(409).result(Messages.t("error.rekordbox_running_save"));
                return null;
            }
        }
        return track.get();
    }

    /**
     * Every terminal phase other than DONE and FAILED is reported as "cancelled".
     */
    private static String terminalEvent(AlternativeJobPhase phase) {
        return switch (phase) {
            case DONE -> "done";
            case FAILED -> "error";
            default -> "cancelled";
        };
    }

    /** "https://m.youtube.com/watch?v=x" → "m.youtube.com/watch?v=x". */
    static String shortUrl(String url) {
        if (url == null) {
            return "";
        }
        String rest = url.replaceFirst("^https?://", "");
        return rest.startsWith("www.") ? rest.substring(4) : rest;
    }

    /** The modal only ever binds https cover URLs. */
    private static String safeCover(String cover) {
        return cover != null && cover.startsWith("https://") ? cover : null;
    }

    /** A null query param reads as empty, never as the word "null". */
    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String blankToDefault(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

}
