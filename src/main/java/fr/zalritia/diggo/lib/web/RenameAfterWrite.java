/*
 * After a save, reads the rename settings, builds the effective naming template and checks whether
 * any touched metadata field is one of its placeholders; decide then picks one of four actions
 * from that, the track count, the auto mode and the demo flag. For a single track it either sends
 * a client event offering the rename (ASK mode) or applies it at once through
 * RenameApplier.applyDirect. For several tracks it sends a toast with the library-wide pending
 * rename count. Events are queued on the request context through HxTrigger, and any
 * RuntimeException is logged and swallowed so the save itself is not affected.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.RenameOfferService;
import fr.zalritia.diggo.core.cleaning.DiggoscoreFamily;
import fr.zalritia.diggo.core.cleaning.DiggoscoreFamilySettings;
import fr.zalritia.diggo.core.license.LicenseService;
import fr.zalritia.diggo.core.timesaved.TimeSavedAction;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.RenameAuto;
import fr.zalritia.diggo.lib.settings.SettingsHolder;
import fr.zalritia.diggo.lib.write.NamingTemplate;

import io.javalin.http.Context;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Post-edit rename assistant: after a save commits, decides whether to offer or apply
 * a rename based on {@link RenameAuto} settings and what the save touched.
 */
final class RenameAfterWrite {

    private static final Logger log = LoggerFactory.getLogger(RenameAfterWrite.class);

    /**
     * OFFER and RENAME act on the single saved track, PENDING_TOAST on a multi-track save.
     */
    enum Action { NONE, OFFER, RENAME, PENDING_TOAST }

    /**
     * The services are resolved through suppliers at each call; afterWrite does nothing if the
     * offer or applier supplier yields null.
     */
    private final Supplier<RenameOfferService> offers;
    private final Supplier<RenameApplier> applier;
    private final Supplier<TrackLibrary> library;
    private final WebWriteSupport webWrites;
    private final LicenseService licenseService;
    private final Supplier<TrackListCache> trackListCache;
    private final Supplier<TrackIndexSync> trackIndexSync;

    RenameAfterWrite(Supplier<RenameOfferService> offers, Supplier<RenameApplier> applier,
                     Supplier<TrackLibrary> library, WebWriteSupport webWrites,
                     LicenseService licenseService, Supplier<TrackListCache> trackListCache,
                     Supplier<TrackIndexSync> trackIndexSync) {
        this.offers = offers;
        this.applier = applier;
        this.library = library;
        this.webWrites = webWrites;
        this.licenseService = licenseService;
        this.trackListCache = trackListCache;
        this.trackIndexSync = trackIndexSync;
    }

    void afterWrite(Context ctx, Collection<String> trackIds, Set<MetadataField> touched) {
        try {
            var offerService = offers.get();
            var applyRename = applier.get();
            if (offerService == null || applyRename == null) return;
            var s = SettingsHolder.get();
            NamingTemplate template = effectiveTemplate(s);
            // effectiveTemplate returns null for an unparsable template, which makes this false
            // and so the action NONE.
            boolean touchesRelativeTemplate = touchesTemplate(touched, template);
            var action = decide(
                s.getRename().autoMode(), trackIds.size(), touchesRelativeTemplate, webWrites.demoLibrary());
            switch (action) {
                // decide only returns OFFER or RENAME when the collection has exactly one id, so
                // next() is that id.
                case OFFER -> offer(ctx, offerService, trackIds.iterator().next());
                case RENAME -> rename(ctx, offerService, applyRename, trackIds.iterator().next());
                case PENDING_TOAST -> pendingToast(ctx, offerService, s);
                case NONE -> { /* no-op */ }
            }
        } catch (RuntimeException e) {
            // Assistant is best-effort; failures are only logged.
            log.warn("Rename offer hook failed: {}", e.toString());
        }
    }

    /**
     * Matching ignores case, comparing each field's enum name with each placeholder, so a field
     * named ARTIST matches {artist}; null or empty touched fields or a null template give false.
     */
    static boolean touchesTemplate(Set<MetadataField> touched, NamingTemplate template) {
        if (touched == null || touched.isEmpty() || template == null) return false;
        Set<String> keys = new HashSet<>();
        for (String p : template.placeholders()) keys.add(p.toLowerCase(Locale.ROOT));
        for (MetadataField f : touched) {
            if (keys.contains(f.name().toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /**
     * Checks run in order: no mode or NEVER, demo library, no template field touched, then count.
     * For example ASK with 3 tracks gives PENDING_TOAST, ASK with 1 gives OFFER, and any mode
     * other than NEVER or ASK with 1 gives RENAME; a count of 0 gives NONE.
     */
    static Action decide(RenameAuto mode, int trackCount, boolean templateFieldTouched, boolean demoLibrary) {
        if (mode == null || mode == RenameAuto.NEVER) return Action.NONE;
        if (demoLibrary) return Action.NONE;
        if (!templateFieldTouched) return Action.NONE;
        if (trackCount < 1) return Action.NONE;
        if (trackCount > 1) return Action.PENDING_TOAST;
        return mode == RenameAuto.ASK ? Action.OFFER : Action.RENAME;
    }

    /**
     * A null or blank template falls back to the built-in default, a non-blank one is stripped,
     * and a parse failure yields null rather than an exception.
     */
    static NamingTemplate effectiveTemplate(DiggoSettings s) {
        String raw = s.getRename().getTemplate();
        if (raw == null || raw.isBlank()) {
            raw = "{genre}/{artist}/{artist} - {title} - {bpm}.{ext}";
        } else {
            raw = raw.strip();
        }
        try {
            return NamingTemplate.of(raw);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private void offer(Context ctx, RenameOfferService offerService, String trackId) {
        // An empty evaluation means the track has no pending rename, so no event is sent.
        if (offerService.evaluate(trackId).isEmpty()) return;
        HxTrigger.add(ctx, RenameOfferWebHandler.event(
            "diggo:rename-offer", Map.of("id", trackId)));
    }

    private void rename(Context ctx, RenameOfferService offerService, RenameApplier applyRename, String trackId) {
        long startNs = System.nanoTime();
        var offerOpt = offerService.evaluate(trackId);
        var trackOpt = library.get().trackById(trackId);
        if (offerOpt.isEmpty() || trackOpt.isEmpty()) {
            log.debug("Rename after write skipped for {}: no offer", trackId);
            return;
        }
        var offer = offerOpt.get();
        // The plan uses the offer's own template and root directory, and planForTrack may trim it
        // to the licence quota, leaving no move.
        var plan = applyRename.planForTrack(trackOpt.get(), NamingTemplate.of(offer.template()), offer.rootDir());
        // Only a clean plan with exactly one move is applied automatically; anything else is left
        // for the user to handle.
        if (plan.moves().size() != 1 || !plan.isClean()) {
            log.debug("Rename after write skipped for {}: plan not clean", trackId);
            return;
        }
        RenameApplier.Outcome out = applyRename.applyDirect(plan);
        // A null report means the coordinator threw before producing one; otherwise the library,
        // index and cache are refreshed even after a partial failure.
        if (out.report() != null) {
            applyRename.refresh(out.report());
            trackIndexSync.get().upsert(java.util.List.of(trackId));
            trackListCache.get().invalidate();
            // Quota is refreshed on the client only when at least one move was applied.
            if (!out.report().applied().isEmpty()) {
                QuotaRefresh.trigger(ctx, licenseService);
            }
        }
        // Runs whatever the outcome so the next pending count is recomputed.
        offerService.invalidatePendingCount();
        if (out.ok()) {
            TimeSavedMarks.mark(ctx, TimeSavedAction.FILE_RENAMED, 1);
            String newPath = plan.moves().get(0).target().toString();
            HxTrigger.add(ctx, RenameOfferWebHandler.event(
                "diggo:rename-done", Map.of("id", trackId, "path", newPath)));
            // Nanoseconds to whole milliseconds by integer division.
            long ms = (System.nanoTime() - startNs) / 1_000_000;
            fr.zalritia.diggo.lib.logging.DiggoLog.info(log, fr.zalritia.diggo.lib.logging.DiggoLog.Kind.RENAME,
                "Renamed {} after a save in {}", trackId, fr.zalritia.diggo.lib.util.DurationFormat.formatElapsed(ms));
        } else {
            HxTrigger.add(ctx, RenameOfferWebHandler.event(
                "diggo:rename-failed", Map.of("message", out.error())));
        }
    }

    private void pendingToast(Context ctx, RenameOfferService offerService, DiggoSettings s) {
        // The toast is shown only when the RELOCATION family is included in the diggoscore
        // settings.
        if (!DiggoscoreFamilySettings.isIncluded(s.getDiggoscore(), DiggoscoreFamily.RELOCATION)) return;
        // Invalidating first makes pendingCount reflect the save that just committed.
        offerService.invalidatePendingCount();
        int n = offerService.pendingCount();
        if (n <= 0) return;
        // Insertion order is kept in the event detail.
        Map<String, Object> detail = new java.util.LinkedHashMap<>();
        detail.put("count", n);
        // n == 1 picks the singular message key, any other positive count the plural one.
        detail.put("message", Messages.t(n == 1
            ? "rename.offer.pending.one" : "rename.offer.pending.other", n));
        detail.put("href", "/cleanup/rename");
        detail.put("actionLabel", Messages.t("rename.offer.pending.action"));
        HxTrigger.add(ctx, RenameOfferWebHandler.event(
            "diggo:rename-pending", detail));
    }
}
