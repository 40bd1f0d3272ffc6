/*
 * Serves the web endpoints that look up Deezer versions or better-quality copies of library tracks
 * and swap a track's audio for a chosen Deezer track. Each public handler first passes the licence
 * gate in requireFriends, then reads the library through a supplier on every call. A replace
 * reports its steps into a progress store that a separate SSE handler polls. That store is
 * process-wide unless one is injected, so the POST that replaces and the stream that watches meet
 * through it without sharing any other state.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.cleaning.WriteEffects;
import fr.zalritia.diggo.core.deezer.DeezerCandidate;
import fr.zalritia.diggo.core.deezer.DeezerVersionFinder;
import fr.zalritia.diggo.core.deezer.FindMode;
import fr.zalritia.diggo.core.deezer.TrackAudioReplaceResult;
import fr.zalritia.diggo.core.deezer.TrackAudioReplaceService;
import fr.zalritia.diggo.core.license.Feature;
import fr.zalritia.diggo.core.license.LicenseService;
import fr.zalritia.diggo.http.EnrichHttpClients;
import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.SettingsHolder;
import fr.zalritia.diggo.lib.util.DurationFormat;
import fr.zalritia.diggo.wiring.DownloadersFactory;

import gg.jte.TemplateEngine;

import io.javalin.http.Context;
import io.javalin.http.sse.SseClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deezer block: looks up other versions or a better-quality copy of local tracks, and replaces
 * a track's audio with a chosen Deezer track.
 */
public final class DeezerVersionsWebHandler {

    private static final Logger log = LoggerFactory.getLogger(DeezerVersionsWebHandler.class);

    /**
     * Tracks per playlist page: page 2 covers playlist positions 10 to 14.
     */
    static final int BATCH_PAGE_SIZE = 5;

    /**
     * Resolved on every request, so each handler sees the library as it is at that moment.
     */
    private final Supplier<TrackLibrary> library;
    private final TemplateEngine templates;
    private final LicenseService licenseService;
    /**
     * Fetched per request or per page, so the finder may be swapped behind the supplier.
     */
    private final Supplier<DeezerVersionFinder> finderSupplier;
    /**
     * When null, or when writeRefresh is null, handleReplace answers 501 instead of writing.
     */
    private final WriteCoordinator writeCoordinator;
    private final WebWriteSupport webWrites;
    private final LibraryWriteRefresh writeRefresh;
    /**
     * When null, replaceService() builds a fresh service from the current settings on each
     * replace.
     */
    private final Supplier<TrackAudioReplaceService> replaceServiceSupplier;
    /**
     * Shared with handleReplaceProgress, which polls it from another request.
     */
    private final DeezerReplaceProgressStore replaceProgress;

    public DeezerVersionsWebHandler(Supplier<TrackLibrary> library, TemplateEngine templates,
                                    LicenseService licenseService, DeezerVersionFinder finder) {
        // No write coordinator or refresh is wired here, so handleReplace always answers 501 on
        // handlers built this way.
        this(library, templates, licenseService, () -> finder, null, null, null,
                DeezerReplaceProgressStore.get());
    }

    public DeezerVersionsWebHandler(Supplier<TrackLibrary> library, TemplateEngine templates,
                                    LicenseService licenseService, DeezerVersionFinder finder,
                                    WriteCoordinator writeCoordinator, LibraryWriteRefresh writeRefresh) {
        // Writes are wired but no replace service supplier is given, so replaces use a service
        // built from settings.
        this(library, templates, licenseService, () -> finder, writeCoordinator, writeRefresh, null,
                DeezerReplaceProgressStore.get());
    }

    DeezerVersionsWebHandler(Supplier<TrackLibrary> library, TemplateEngine templates,
                             LicenseService licenseService, Supplier<DeezerVersionFinder> finderSupplier) {
        this(library, templates, licenseService, finderSupplier, null, null, null,
                DeezerReplaceProgressStore.get());
    }

    DeezerVersionsWebHandler(Supplier<TrackLibrary> library, TemplateEngine templates,
                             LicenseService licenseService, Supplier<DeezerVersionFinder> finderSupplier,
                             WriteCoordinator writeCoordinator, LibraryWriteRefresh writeRefresh,
                             Supplier<TrackAudioReplaceService> replaceServiceSupplier) {
        this(library, templates, licenseService, finderSupplier, writeCoordinator, writeRefresh,
                replaceServiceSupplier, DeezerReplaceProgressStore.get());
    }

    DeezerVersionsWebHandler(Supplier<TrackLibrary> library, TemplateEngine templates,
                             LicenseService licenseService, Supplier<DeezerVersionFinder> finderSupplier,
                             WriteCoordinator writeCoordinator, LibraryWriteRefresh writeRefresh,
                             Supplier<TrackAudioReplaceService> replaceServiceSupplier,
                             DeezerReplaceProgressStore replaceProgress) {
        this.library = library;
        this.templates = templates;
        this.licenseService = licenseService;
        this.finderSupplier = finderSupplier;
        this.writeCoordinator = writeCoordinator;
        // webWrites exists only when a coordinator does; handleReplace checks writeCoordinator for
        // null before touching it.
        this.webWrites = writeCoordinator != null ? new WebWriteSupport(writeCoordinator) : null;
        this.writeRefresh = writeRefresh;
        this.replaceServiceSupplier = replaceServiceSupplier;
        // A null store falls back to the shared one, so progress stays visible to the SSE
        // endpoint.
        this.replaceProgress = replaceProgress != null ? replaceProgress : DeezerReplaceProgressStore.get();
    }

    /** Default finder against the Deezer API, using a client that does not retry. */
    static DeezerVersionFinder defaultFinder() {
        return new DeezerVersionFinder(EnrichHttpClients.noRetry(), "https://api.deezer.com");
    }

    /**
     * Answers 404 rather than a permission error when there is no licence service or the Deezer
     * feature is not allowed. A false result means the response is already set and the caller must
     * stop.
     */
    boolean requireFriends(Context ctx) {
        if (licenseService == null || !licenseService.can(Feature.DEEZER_DOWNLOAD)) {
            ctx.status(404).result(Messages.t("error.not_found"));
            return false;
        }
        return true;
    }

    /** Renders the Deezer candidates for one track. */
    public void handleTrackCandidates(Context ctx) {
        if (!requireFriends(ctx)) {
            return;
        }
        String trackId = ctx.pathParam("trackId");
        Track track = library.get().trackById(trackId).orElse(null);
        if (track == null) {
            ctx.status(404).result(Messages.t("error.not_found"));
            return;
        }
        // A missing or unrecognised mode falls back to VERSIONS.
        FindMode mode = parseMode(ctx.queryParam("mode"));
        // The lookup runs inline on the request thread before rendering.
        List<DeezerCandidate> candidates = finderSupplier.get().find(track, mode);
        renderTrackCandidates(ctx, track, candidates, mode);
    }

    /** Renders the Deezer candidates for one page of a playlist's tracks. */
    public void handlePlaylistBatch(Context ctx) {
        if (!requireFriends(ctx)) {
            return;
        }
        String playlistId = ctx.pathParam("playlistId");
        if (!library.get().playlistExists(playlistId)) {
            ctx.status(404).result(Messages.t("error.not_found"));
            return;
        }
        FindMode mode = parseMode(ctx.queryParam("mode"));
        // A missing page defaults to 0 and a negative one is clamped to 0; a page past the end
        // yields no tracks but still renders.
        int page = Math.max(0, ctx.queryParamAsClass("page", Integer.class).getOrDefault(0));
        List<Track> all = library.get().tracksOf(playlistId);
        List<Track> pageTracks = pageTracks(all, page);
        renderPlaylistBatch(ctx, playlistId, page, mode, all.size(), pageTracks);
    }

    /**
     * Replaces a local track's audio with the chosen Deezer track, refreshes the library and
     * announces the bitrate transition. Responds {@code 400} on bad input or a failed replace,
     * {@code 501} when writes are not wired. Progress is published for {@link #handleReplaceProgress}.
     */
    public void handleReplace(Context ctx) {
        if (!requireFriends(ctx)) {
            return;
        }
        if (writeCoordinator == null || writeRefresh == null) {
            ctx.status(501).result(Messages.t("deezer.versions.replace_coming_soon"));
            return;
        }
        // A true result ends the request here without this handler writing a response.
        if (webWrites.refuseIfDemo(ctx)) {
            return;
        }
        // Monotonic start time, used only for the elapsed time in the success log.
        long startedAt = System.nanoTime();
        String trackId = ctx.pathParam("trackId");
        String rawDeezerId = ctx.formParam("deezerTrackId");
        if (rawDeezerId == null || rawDeezerId.isBlank()) {
            ctx.status(400).contentType("text/plain").result(Messages.t("error.generic"));
            return;
        }
        String deezerTrackId = rawDeezerId.strip();
        // Only a plain numeric id may reach the replace pipeline.
        if (!deezerTrackId.matches("\\d{1,20}")) {
            ctx.status(400).contentType("text/plain").result(Messages.t("error.generic"));
            return;
        }
        Track track = library.get().trackById(trackId).orElse(null);
        if (track == null) {
            ctx.status(404).result(Messages.t("error.not_found"));
            return;
        }
        // A bitrate of zero or less counts as unknown and is logged as "?".
        Integer oldBitRate = track.bitRate() > 0 ? track.bitRate() : null;
        String trackTitle = track.title() != null ? track.title() : "";
        String artist = track.artist() != null && track.artist().name() != null
                ? track.artist().name() : "";
        String trackLabel = CleanupWebHandler.trackDisplayLabel(artist, trackTitle);
        // Holder so the lambda below can hand the success message back.
        String[] successMessage = {null};
        // Starts the progress run under the title, or under the artist-and-title label when the
        // title is blank.
        replaceProgress.begin(trackTitle.isBlank() ? trackLabel : trackTitle);
        try {
            // With RETHROW, a DiggoException thrown inside the lambda escapes run() to the catch
            // below; other failures make run() answer itself and return false.
            boolean written = webWrites.run(ctx, WriteResponse.PLAIN, log, () -> {
                // Each replace step is forwarded to the progress store as it happens.
                TrackAudioReplaceResult result = replaceService().replace(
                        track, deezerTrackId, replaceProgress::report);
                // Re-analyse and refresh the track after the new audio is written.
                writeRefresh.afterWrite(WriteEffects.ALL, trackId);
                // The banner text comes from the key the replace result chose.
                successMessage[0] = Messages.t(result.bannerMessageKey());
            }, WebWriteSupport.UnhandledDiggo.RETHROW);
            if (!written) {
                // run() already answered with an error; end the progress stream as failed.
                replaceProgress.finishFailure(Messages.t("error.generic"));
                return;
            }
        } catch (DiggoException e) {
            log.warn("Deezer replace failed for track {}: {}", trackId, e.toString());
            replaceProgress.finishFailure(e.getMessage());
            ctx.status(400).contentType("text/plain").result(e.getMessage());
            return;
        }
        // Success is only published after the write and the refresh have both completed.
        replaceProgress.finishSuccess();
        // Re-read after the refresh so the new bitrate is reported.
        Track refreshed = library.get().trackById(trackId).orElse(track);
        Integer newBitRate = refreshed.bitRate() > 0 ? refreshed.bitRate() : null;
        DiggoLog.info(log, DiggoLog.Kind.DOWNLOAD, "Audio of track {} replaced from Deezer track {}: {} kbps -> {} kbps in {}",
                trackId, deezerTrackId,
                oldBitRate == null ? "?" : oldBitRate, newBitRate == null ? "?" : newBitRate,
                DurationFormat.formatElapsed((System.nanoTime() - startedAt) / 1_000_000));
        // The trigger carries the old and new bitrate and the banner message; the body itself
        // stays empty.
        ReplaceBitrateTrigger.trigger(ctx, trackId, trackLabel, oldBitRate, newBitRate, successMessage[0]);
        ctx.result("");
    }

    /**
     * SSE stream of the running replace: one event per progress change, then a terminal
     * {@code done}/{@code error} event, then closes. Waits briefly for a run to start, since the
     * client may subscribe before the replace begins.
     */
    public void handleReplaceProgress(SseClient client) {
        // An unlicensed subscriber gets no events and its stream is closed at once.
        if (!requireFriends(client.ctx())) {
            if (!client.terminated()) {
                client.close();
            }
            return;
        }
        // Hard cap of five minutes on the whole stream.
        final long maxMs = 5L * 60L * 1000L;
        long start = System.currentTimeMillis();
        // Signature of the last payload sent, so an unchanged progress state is not sent twice.
        String lastSent = "";
        boolean seenWork = false;
        try {
            while (!client.terminated() && System.currentTimeMillis() - start < maxMs) {
                DeezerReplaceProgressStore.Progress p = replaceProgress.progress();
                // A failed phase seen before any work belongs to an earlier run and is treated
                // like idle.
                boolean staleFailed = !seenWork && "failed".equals(p.phase());
                if ("idle".equals(p.phase()) || staleFailed) {
                    // No run yet (or a failure left over from an earlier run): wait briefly.
                    if (seenWork || System.currentTimeMillis() - start > 15_000L) {
                        break;
                    }
                    Thread.sleep(80L);
                    continue;
                }
                seenWork = true;
                boolean terminal = "done".equals(p.phase()) || "failed".equals(p.phase());
                Map<String, Object> payload = replaceProgressPayload(p);
                // The payload is a LinkedHashMap with a fixed key order, so equal progress gives
                // an equal string. For example, the same phase, index, total and title twice in a
                // row send only one event.
                String sig = payload.toString();
                if (terminal || !sig.equals(lastSent)) {
                    if (!client.terminated()) {
                        // A terminal phase is always sent, as "done" or "error"; any other change
                        // is sent as "progress".
                        client.sendEvent(terminal ? ("done".equals(p.phase()) ? "done" : "error") : "progress",
                                payload);
                        lastSent = sig;
                    }
                }
                if (terminal) {
                    return;
                }
                Thread.sleep(80L);
            }
            // Reached after a timeout, an idle break or client termination; gives a
            // still-connected client a closing done event.
            if (!client.terminated()) {
                client.sendEvent("done", replaceProgressPayload(replaceProgress.progress()));
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the request thread's owner can see it.
            Thread.currentThread().interrupt();
        } finally {
            // Every exit path closes the stream unless the client already ended it.
            if (!client.terminated()) {
                client.close();
            }
        }
    }

    /**
     * Keys keep insertion order, and "error" is added only when the progress carries one.
     */
    private static Map<String, Object> replaceProgressPayload(DeezerReplaceProgressStore.Progress p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("phase", p.phase());
        m.put("index", p.index());
        m.put("total", p.total());
        m.put("title", p.title());
        if (p.error() != null) {
            m.put("error", p.error());
        }
        return m;
    }

    /**
     * An injected supplier wins; otherwise a new service is built per call from the current
     * settings.
     */
    private TrackAudioReplaceService replaceService() {
        if (replaceServiceSupplier != null) {
            return replaceServiceSupplier.get();
        }
        DiggoSettings settings = SettingsHolder.get();
        // Wires the downloaders for these settings, the library writer and the settings'
        // per-download directory resolver.
        return new TrackAudioReplaceService(DownloadersFactory.fromSettings(settings),
                library.get().writer(), settings.getDownload()::dirFor);
    }

    /**
     * With 12 tracks, page 2 skips 10 and returns 2; the long cast keeps a large page index from
     * overflowing int.
     */
    static List<Track> pageTracks(List<Track> playlistTracks, int pageIndex) {
        return playlistTracks.stream()
                .skip((long) pageIndex * BATCH_PAGE_SIZE)
                .limit(BATCH_PAGE_SIZE)
                .toList();
    }

    /**
     * Builds the same model as a live batch request and returns the rendered HTML as a string
     * instead of writing to a Context.
     */
    String renderPlaylistBatchForTest(String playlistId, int page, FindMode mode,
                                      List<Track> allPlaylistTracks) {
        List<Track> pageTracks = pageTracks(allPlaylistTracks, page);
        Map<String, Object> model = playlistBatchModel(playlistId, page, mode,
                allPlaylistTracks.size(), pageTracks);
        return JteRenderer.renderToString(templates, "deezer/_playlist_batch.jte", model);
    }

    // -------- rendering ----------------------------------------------------------------------

    private void renderTrackCandidates(Context ctx, Track track,
                                       List<DeezerCandidate> candidates, FindMode mode) {
        // No success banner on a plain candidate listing.
        renderTrackCandidates(ctx, track, candidates, mode, null);
    }

    private void renderTrackCandidates(Context ctx, Track track,
                                       List<DeezerCandidate> candidates, FindMode mode,
                                       String successMessage) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("localTrack", track);
        params.put("candidates", candidates);
        params.put("mode", modeParam(mode));
        // Null becomes an empty string so the template always receives a value.
        params.put("successMessage", successMessage != null ? successMessage : "");
        JteRenderer.render(templates, ctx, "deezer/_candidates.jte", params);
    }

    private void renderPlaylistBatch(Context ctx, String playlistId, int page, FindMode mode,
                                     int totalTracks, List<Track> pageTracks) {
        Map<String, Object> model = playlistBatchModel(playlistId, page, mode, totalTracks, pageTracks);
        JteRenderer.render(templates, ctx, "deezer/_playlist_batch.jte", model);
    }

    private Map<String, Object> playlistBatchModel(String playlistId, int page, FindMode mode,
                                                   int totalTracks, List<Track> pageTracks) {
        // One finder serves the whole page, and each track triggers its own lookup in turn, so a
        // page costs up to five lookups.
        DeezerVersionFinder finder = finderSupplier.get();
        List<DeezerTrackSection> sections = new ArrayList<>(pageTracks.size());
        for (Track track : pageTracks) {
            sections.add(new DeezerTrackSection(track, finder.find(track, mode)));
        }
        // With 10 tracks, page 1 gives 10 < 10, which is false, so there is no next page; with 11
        // tracks it is true.
        boolean hasNext = (long) (page + 1) * BATCH_PAGE_SIZE < totalTracks;
        Map<String, Object> model = new LinkedHashMap<>();
        model.put("playlistId", playlistId);
        model.put("page", page);
        model.put("mode", modeParam(mode));
        model.put("sections", sections);
        model.put("hasNext", hasNext);
        model.put("nextPage", page + 1);
        return model;
    }

    /**
     * Only "quality", in any letter case, selects QUALITY; every other value gives VERSIONS.
     */
    private static FindMode parseMode(String raw) {
        if (raw == null || raw.isBlank()) {
            return FindMode.VERSIONS;
        }
        return switch (raw.toLowerCase(Locale.ROOT)) {
            case "quality" -> FindMode.QUALITY;
            default -> FindMode.VERSIONS;
        };
    }

    /**
     * Produces the query value that parseMode reads back, so links keep the mode across pages.
     */
    static String modeParam(FindMode mode) {
        return mode == FindMode.QUALITY ? "quality" : "versions";
    }

    /** A playlist block section: the local track and its Deezer candidates. */
    public record DeezerTrackSection(Track localTrack, List<DeezerCandidate> candidates) {
    }
}
