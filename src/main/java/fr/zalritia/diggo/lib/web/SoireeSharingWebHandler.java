/*
 * Fills the share and receive parts of the soirée list and detail screens and serves the two form
 * actions, share and receive. Every path first asks the entitlement supplier: without it the
 * screens get no bundle rows and no preview, and both actions answer 403. Receiving goes through
 * prepare twice, once for the preview named by the receive query parameter and again at
 * confirmation from the bundle form parameter, so the plan always matches the library as it
 * stands. Both actions end in a redirect whose shared or received parameter soireeParams turns
 * into a flash line.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.cleaning.WriteEffects;
import fr.zalritia.diggo.core.soiree.Soiree;
import fr.zalritia.diggo.core.soiree.SoireeBundleInbox;
import fr.zalritia.diggo.core.soiree.SoireeCatalog;
import fr.zalritia.diggo.core.soiree.SoireeReception;
import fr.zalritia.diggo.core.soiree.SoireeShareService;
import fr.zalritia.diggo.core.timesaved.TimeSavedAction;
import fr.zalritia.diggo.lib.exchange.AnalyzedTrack;
import fr.zalritia.diggo.lib.exchange.BundleImporter;
import fr.zalritia.diggo.lib.exchange.BundleManifest;
import fr.zalritia.diggo.lib.exchange.ExportResult;
import fr.zalritia.diggo.lib.exchange.SoireeReceiveResult;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.model.PlaylistTree;
import fr.zalritia.diggo.lib.model.Track;

import io.javalin.http.Context;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The share and receive actions for soirée bundles. The plans live in
 * {@link SoireeShareService} and {@link SoireeReception}; this handler feeds
 * them from a library read and, on confirmation, runs the write.
 */
final class SoireeSharingWebHandler {

    private static final Logger log = LoggerFactory.getLogger(SoireeSharingWebHandler.class);

    /**
     * A supplier rather than a library, so each request reads whatever library is current.
     */
    private final Supplier<TrackLibrary> library;
    /**
     * Built once from the write coordinator; it gives the demo refusal and runs the receive write.
     */
    private final WebWriteSupport webWrites;
    private final LibraryWriteRefresh afterWriteRefresh;
    /**
     * The supplier may yield null, in which case the index rebuild after a receive is skipped.
     */
    private final Supplier<TrackIndexSync> trackIndexSync;
    /** The bundles waiting to be received. */
    private final Supplier<SoireeBundleInbox> inbox;
    /** The received folder handed to the receive plan. */
    private final Supplier<Path> receivedDir;
    /**
     * Gates every share and receive feature; it is asked again on each call, not cached.
     */
    private final BooleanSupplier entitled;

    SoireeSharingWebHandler(Supplier<TrackLibrary> library,
                            WriteCoordinator writeCoordinator,
                            LibraryWriteRefresh afterWriteRefresh,
                            Supplier<TrackIndexSync> trackIndexSync,
                            Supplier<SoireeBundleInbox> inbox,
                            Supplier<Path> receivedDir,
                            BooleanSupplier entitled) {
        this.library = library;
        this.webWrites = new WebWriteSupport(writeCoordinator);
        this.afterWriteRefresh = afterWriteRefresh;
        this.trackIndexSync = trackIndexSync;
        this.inbox = inbox;
        this.receivedDir = receivedDir;
        this.entitled = entitled;
    }

    /** The capability check, exposed for the screens that branch on it. */
    boolean entitled() {
        // Read fresh each time, so a change of entitlement takes effect without rebuilding the
        // handler.
        return entitled.getAsBoolean();
    }

    private SoireeShareService shareService() {
        // A new service per call; the exchange folder is looked up from the current inbox only
        // when the service asks for it.
        return new SoireeShareService(() -> inbox.get().exchangeDir());
    }

    /** Adds the share/receive parts of the soirées list screen. */
    void listParams(Context ctx, PlaylistTree tree, Map<String, Object> params) {
        params.put("canShare", entitled());
        params.put("bundles", bundleRows("/soirees"));
        // With no soirée page, prepare picks the target soirée by the bundle's name.
        params.put("receive", receiveView(ctx, tree, Optional.empty(), "/soirees"));
        params.put("receiveFolder", inbox.get().exchangeDir().toString());
        // The list screen never shows a flash, but the key is still set, to null.
        params.put("flash", null);
    }

    void soireeParams(Context ctx, PlaylistTree tree, Soiree soiree, String metaLine, Map<String, Object> params) {
        String href = SoireesView.soireeHref(soiree.id());
        params.put("canShare", entitled());
        // The share block is built whatever the entitlement; only canShare tells the screen
        // whether to offer it.
        params.put("share", SoireeSharingView.share(soiree.name().title(), metaLine,
                shareService().preview(soiree, id -> library.get().tracksOf(id))));
        params.put("bundles", bundleRows(href));
        params.put("receive", receiveView(ctx, tree, Optional.of(soiree), href));
        params.put("receiveFolder", inbox.get().exchangeDir().toString());
        String flash = null;
        // Set by the redirect in handleShare; if both parameters are present, shared wins.
        if (ctx.queryParam("shared") != null) {
            flash = Messages.t("soirees.share.done");
        } else if (ctx.queryParam("received") != null) {
            flash = Messages.t("soirees.receive.done");
        }
        params.put("flash", flash);
    }

    private List<SoireeSharingView.BundleRowView> bundleRows(String baseHref) {
        // Without entitlement the inbox is not read at all.
        if (!entitled()) {
            return List.of();
        }
        return SoireeSharingView.bundles(inbox.get().list(), baseHref);
    }

    /**
     * The open preview, when the URL names a bundle in the inbox. A bundle that
     * cannot be read yields no preview.
     */
    private SoireeSharingView.ReceiveView receiveView(Context ctx, PlaylistTree tree,
                                                      Optional<Soiree> target, String closeHref) {
        String bundle = ctx.queryParam("receive");
        // Null means no preview panel: no or blank parameter, no entitlement, a name the inbox
        // does not know, or any failure below.
        if (bundle == null || bundle.isBlank() || !entitled()) {
            return null;
        }
        Optional<SoireeBundleInbox.Entry> entry = inbox.get().find(bundle);
        if (entry.isEmpty()) {
            return null;
        }
        try {
            SoireeReception reception = prepare(entry.get(), tree, target);
            return SoireeSharingView.receive(reception.preview(), entry.get().label(),
                    entry.get().fileName(), target.map(Soiree::id).orElse(null), closeHref);
        } catch (Exception exception) {
            // Swallowed at debug level so a broken bundle only hides the preview instead of
            // failing the whole page.
            log.debug("Cannot preview soirée bundle {}: {}", bundle, exception.getMessage());
            return null;
        }
    }

    /**
     * Reads the bundle and resolves it against the library as it stands now,
     * both at preview time and at confirmation.
     */
    private SoireeReception prepare(SoireeBundleInbox.Entry entry, PlaylistTree tree,
                                    Optional<Soiree> page) throws Exception {
        TrackLibrary lib = library.get();
        // A failure here propagates: callers turn it into a missing preview or a 400.
        BundleManifest manifest = BundleImporter.readManifest(entry.path());
        String targetName = entry.label();
        // Without a soirée page, the soirée of the bundle's name is the target.
        Optional<Soiree> target = page.or(() -> SoireeCatalog.findByName(tree, targetName));
        // The library's tracks are read once and reused for every playlist's classification.
        List<Track> libraryTracks = lib.tracks();
        List<List<AnalyzedTrack>> perPlaylist = new ArrayList<>();
        for (BundleManifest.PlaylistData playlist : manifest.allPlaylists()) {
            // One classification per manifest playlist, in allPlaylists order, so positions line
            // up with the manifest.
            perPlaylist.add(BundleImporter.classify(playlist.tracks(), libraryTracks));
        }
        // Memoized member ids per playlist id.
        Map<String, Set<String>> memberIds = new HashMap<>();
        // The folder name is the target soirée's own, or the bundle label when no soirée matches.
        return SoireeReception.prepare(entry.path(), manifest, target, SoireeCatalog.rootFolder(tree),
                target.map(Soiree::folderName).orElse(targetName), perPlaylist,
                id -> memberIds.computeIfAbsent(id, key -> lib.tracksOf(key).stream()
                        .map(Track::id).collect(Collectors.toCollection(HashSet::new))));
    }

    /** Named action {@code share}. */
    void handleShare(Context ctx, Soiree soiree) {
        if (!entitled()) {
            // Refused before anything is written; an empty soirée is refused next with 400.
            ctx.status(403).contentType("text/plain").result(Messages.t("soirees.share_locked"));
            return;
        }
        if (soiree.playlists().isEmpty()) {
            ctx.status(400).contentType("text/plain").result(Messages.t("soirees.share.empty"));
            return;
        }
        // A checkbox: any value at all means audio is included.
        boolean audio = ctx.formParam("includeAudio") != null;
        long startedNanos = System.nanoTime();
        try {
            TrackLibrary lib = library.get();
            // The library is passed as method references, so tracks and cues are fetched as the
            // share needs them.
            ExportResult result = shareService().share(soiree, lib::tracksOf, lib::cuesOf, audio);
            // Remember the bundle we just made, by its manifest id, so the inbox
            // does not announce our own send.
            try {
                // Reads back the zip just written to get its manifest id.
                inbox.get().markOwn(BundleImporter.readManifest(result.zipPath()).bundleId());
            } catch (Exception e) {
                // Never fail the send over this bookkeeping: the file is already written.
                log.debug("Cannot remember our own bundle: {}", e.getMessage());
            }
            DiggoLog.info(log, DiggoLog.Kind.LIBRARY,
                    "Soirée shared: {} playlist(s), audio={}, {} title(s) without file, in {} ms",
                    soiree.playlists().size(), audio, result.missingTracks().size(),
                    (System.nanoTime() - startedNanos) / 1_000_000);
            // soireeParams only checks that shared is present; the encoded file name is not read
            // there.
            ctx.redirect(SoireesView.soireeHref(soiree.id())
                    + "?shared=" + SoireeSharingView.encode(result.zipPath().getFileName().toString()));
        } catch (Exception exception) {
            log.error("Sharing the soirée failed", exception);
            // Any other failure, including one in the write of the bundle, ends in the generic
            // error response.
            WebWriteExceptions.generic(ctx, log, exception);
        }
    }

    /** Named action {@code receive}. */
    void handleReceive(Context ctx) {
        // Entitlement is checked before the demo refusal, so a locked user always gets 403.
        if (!entitled()) {
            ctx.status(403).contentType("text/plain").result(Messages.t("soirees.share_locked"));
            return;
        }
        if (webWrites.refuseIfDemo(ctx)) {
            return;
        }
        // The bundle is resolved through the inbox.
        Optional<SoireeBundleInbox.Entry> entry = inbox.get().find(ctx.formParam("bundle"));
        if (entry.isEmpty()) {
            ctx.status(404).contentType("text/plain").result(Messages.t("soirees.receive.not_found"));
            return;
        }
        TrackLibrary lib = library.get();
        // Empty playlists are included, so target and root folder lookups see them too.
        PlaylistTree tree = lib.playlistsIncludingEmpty();
        // An unknown or absent id leaves the target empty, and prepare falls back to the soirée of
        // the bundle's name.
        Optional<Soiree> target = SoireeCatalog.find(tree, ctx.formParam("soiree"));
        SoireeReception reception;
        try {
            // Prepared again rather than trusting the preview, so changes since the preview was
            // shown are taken into account.
            reception = prepare(entry.get(), tree, target);
        } catch (Exception exception) {
            log.debug("Unreadable soirée bundle {}: {}", entry.get().fileName(), exception.getMessage());
            ctx.status(400).contentType("text/plain").result(Messages.t("soirees.receive.unreadable"));
            return;
        }
        // c|<trackId>|<field>=theirs: only conflicts set to "theirs" are collected;
        // anything else is ignored.
        Map<String, Set<String>> takeTheirs = new LinkedHashMap<>();
        ctx.formParamMap().forEach((name, values) -> {
            if (name.startsWith("c|") && values.contains("theirs")) {
                // Example: field c|t42|rating with value theirs gives takeTheirs {t42: {rating}};
                // the limit of 3 keeps any later bars inside the field part, and names with fewer
                // parts are dropped.
                String[] parts = name.split("\\|", 3);
                if (parts.length == 3) {
                    takeTheirs.computeIfAbsent(parts[1], key -> new HashSet<>()).add(parts[2]);
                }
            }
        });
        // A one-slot array lets the lambda hand its result back out.
        SoireeReceiveResult[] received = new SoireeReceiveResult[1];
        try {
            // The plan is built inside the write, with the received folder fetched at that moment;
            // a false return means the handler stops here without writing anything more.
            if (!webWrites.run(ctx, WriteResponse.PLAIN, log,
                    () -> received[0] = lib.maintenance().orElseThrow()
                            .receiveSoireeBundle(reception.plan(receivedDir.get(), takeTheirs)))) {
                return;
            }
        } catch (IllegalArgumentException exception) {
            // An IllegalArgumentException escaping the write becomes a 400 carrying its message.
            ctx.status(400).contentType("text/plain").result(exception.getMessage());
            return;
        }
        SoireeReceiveResult result = received[0];
        // Rebuild the track index only when titles were imported, then refresh.
        if (result.titlesImported() > 0) {
            TrackIndexSync sync = trackIndexSync.get();
            if (sync != null) {
                sync.rebuild();
            }
        }
        // The refresh runs after every receive, with all write effects, even when nothing changed.
        afterWriteRefresh.afterWrite(WriteEffects.ALL);
        // Time saved is counted only when something changed: a new soirée, or any created
        // playlist, added title or completed info; 0 + 0 + 0 with no new soirée records nothing.
        if (result.soireeCreated() || result.playlistsCreated() + result.titlesAdded() + result.infosCompleted() > 0) {
            TimeSavedMarks.mark(ctx, TimeSavedAction.SOIREE_RECEIVED, 1);
        }
        // Leads to the target soirée, possibly just created, where received=1 shows the done
        // flash.
        ctx.redirect(SoireesView.soireeHref(result.soireeId()) + "?received=1");
    }
}
