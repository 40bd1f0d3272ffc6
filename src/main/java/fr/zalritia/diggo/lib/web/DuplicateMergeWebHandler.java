/*
 * Runs the duplicate-merge wizard over HTTP. A start request builds lists of track-id groups,
 * either from the similarity snapshot when it is ready or by grouping the whole library on the
 * spot; it then stores a session, sets a cookie and redirects to the merge page. The merge page
 * picks a keeper, drops tracks whose pairs with the keeper are all dismissed, and renders one
 * keeper and fold-in pair. Swap, skip, dismiss and apply change the shared session and then
 * redirect back to the merge page. Apply also writes the merge, then updates the index, facts and
 * license counts. A session is found through the query parameter s, then the form field s, then
 * the cookie; it is removed once its groups run out.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.CleanupSimilarityIndex;
import fr.zalritia.diggo.core.DuplicateDismissalStore;
import fr.zalritia.diggo.core.DuplicateMergeArtwork;
import fr.zalritia.diggo.core.DuplicateMergeMetadataBuilder;
import fr.zalritia.diggo.core.DuplicateMergePlacement;
import fr.zalritia.diggo.core.MergeFieldCatalog;
import fr.zalritia.diggo.core.SimilarDuplicateGrouper;
import fr.zalritia.diggo.core.cleaning.WriteEffects;
import fr.zalritia.diggo.core.license.LicenseService;
import fr.zalritia.diggo.core.timesaved.TimeSavedAction;
import fr.zalritia.diggo.lib.library.DuplicateMergeRequest;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.merge.CueStrategy;
import fr.zalritia.diggo.lib.merge.DuplicateMerger;
import fr.zalritia.diggo.lib.merge.MergeFailure;
import fr.zalritia.diggo.lib.merge.MergePreview;
import fr.zalritia.diggo.lib.merge.MergeReport;
import fr.zalritia.diggo.lib.merge.TrackMergeDecision;
import fr.zalritia.diggo.lib.metadata.MetadataDecision;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.settings.SettingsHolder;

import gg.jte.TemplateEngine;

import io.javalin.http.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guided wizard to merge a group of duplicate tracks from cleanup or track detail.
 * The review unit is a pair (keeper, fold-in); the cards come from {@code DuplicateMergePanelFactory}
 * while the field choices come from {@code TrackPairMergeViewMapper}.
 */
public final class DuplicateMergeWebHandler {

    private static final Logger log = LoggerFactory.getLogger(DuplicateMergeWebHandler.class);

    /**
     * sessionFrom falls back to this cookie when neither the query nor the form carries s.
     */
    static final String SESSION_COOKIE = "diggo-dup-merge";

    /**
     * A supplier, so each call reads the library that is active at that moment rather than one
     * captured at construction.
     */
    private final Supplier<TrackLibrary> library;
    private final TemplateEngine templates;
    private final WebWriteSupport webWrites;
    private final Function<String, String> cueDataJson;
    private final LicenseService licenseService;
    private final Supplier<TrackIndexSync> trackIndexSync;
    private final LibraryWriteRefresh writeRefresh;
    private final CleanupSimilarityIndex similarityIndex;
    /**
     * Run after a group is permanently dismissed, before the session moves on to its next group.
     */
    private final Runnable refreshSimilarity;

    public DuplicateMergeWebHandler(
            Supplier<TrackLibrary> library,
            TemplateEngine templates,
            WriteCoordinator writeCoordinator,
            Function<String, String> cueDataJson,
            LicenseService licenseService,
            Supplier<TrackIndexSync> trackIndexSync,
            LibraryWriteRefresh writeRefresh,
            CleanupSimilarityIndex similarityIndex,
            Runnable refreshSimilarity) {
        this.library = library;
        this.templates = templates;
        this.webWrites = new WebWriteSupport(writeCoordinator);
        this.cueDataJson = cueDataJson;
        this.licenseService = licenseService;
        this.trackIndexSync = trackIndexSync;
        this.writeRefresh = writeRefresh;
        this.similarityIndex = similarityIndex;
        this.refreshSimilarity = refreshSimilarity;
    }

    /** Start a wizard session and redirect to the merge page. */
    public void handleStart(Context ctx) {
        // Any source value other than cleanup, track or collision gets a 400; for example,
        // source=track without a trackId is also a 400.
        String source = ctx.queryParam("source");
        if ("cleanup".equals(source)) {
            startCleanup(ctx);
        } else if ("track".equals(source)) {
            String trackId = ctx.queryParam("trackId");
            if (trackId == null || trackId.isBlank()) {
                ctx.status(400).result(Messages.t("error.missing_track_id"));
                return;
            }
            startTrack(ctx, trackId);
        } else if ("collision".equals(source)) {
            startCollision(ctx);
        } else {
            ctx.status(400).result(Messages.t("error.invalid_source"));
        }
    }

    private void startCleanup(Context ctx) {
        // Cleanup sessions take every duplicate group; with none, no session is created and the
        // user goes back to cleanup.
        List<List<String>> groups = duplicateGroupIdLists();
        if (groups.isEmpty()) {
            ctx.redirect("/cleanup");
            return;
        }
        redirectToMerge(ctx, DuplicateMergeSessionStore.get().create(DuplicateMergeSession.Source.CLEANUP, groups));
    }

    private void startTrack(Context ctx, String trackId) {
        Track anchor = library.get().trackById(trackId).orElse(null);
        if (anchor == null) {
            ctx.status(404).result(Messages.t("error.track_not_found", trackId));
            return;
        }
        // A track that belongs to no group gets an empty list here, so it takes the redirect below
        // just like a group of one.
        List<String> group = duplicateGroupIdsForTrack(trackId);
        if (group.size() < 2) {
            ctx.redirect("/tracks/" + trackId + "/legacy");
            return;
        }
        redirectToMerge(ctx, DuplicateMergeSessionStore.get().create(DuplicateMergeSession.Source.TRACK, List.of(group)));
    }

    private void startCollision(Context ctx) {
        String idsParam = ctx.queryParam("ids");
        if (idsParam == null || idsParam.isBlank()) {
            ctx.status(400).result("Missing ids");
            return;
        }
        // Ids are trimmed, blanks and repeats are skipped, and order is kept, so "a, b,,a" gives
        // [a, b]; any unknown id aborts with a 404 before a session exists.
        List<String> ids = new ArrayList<>();
        for (String raw : idsParam.split(",")) {
            String id = raw.trim();
            if (id.isEmpty() || ids.contains(id)) {
                continue;
            }
            if (library.get().trackById(id).isEmpty()) {
                ctx.status(404).result("Track not found: " + id);
                return;
            }
            ids.add(id);
        }
        if (ids.size() < 2) {
            ctx.status(400).result("Need at least two track ids");
            return;
        }
        // Collision sessions reuse the TRACK source, so the done page reports track for them.
        redirectToMerge(ctx, DuplicateMergeSessionStore.get().create(DuplicateMergeSession.Source.TRACK, List.of(ids)));
    }

    private void redirectToMerge(Context ctx, DuplicateMergeSession session) {
        // The keeper is placed before the redirect; the cookie lets later posts that omit s still
        // find the session.
        initPlacement(session);
        ctx.cookie(SESSION_COOKIE, session.id());
        ctx.redirect("/duplicates/merge?s=" + session.id());
    }

    /** Merge page: keeper and fold-in shown side by side. */
    public void handleMergePage(Context ctx) {
        Optional<DuplicateMergeSession> opt = sessionFrom(ctx);
        if (opt.isEmpty()) {
            ctx.redirect("/cleanup");
            return;
        }
        DuplicateMergeSession session = opt.get();
        // An empty current group means every group has been used up.
        if (session.currentGroupIds().isEmpty()) {
            renderDone(ctx, session);
            return;
        }
        // Placement runs again because skipCurrentGroup clears the keeper, and groups where every
        // pair with the keeper is dismissed are passed over before a right side is chosen.
        initPlacement(session);
        advanceIfNoMergeablePairs(session);

        String rightId = resolveRightId(session, ctx.queryParam("right"));
        if (rightId == null) {
            renderDone(ctx, session);
            return;
        }
        renderWizard(ctx, session, rightId, null);
    }

    /**
     * Extra query text is joined with &, so session abc with "merged=1" gives
     * /duplicates/merge?s=abc&merged=1.
     */
    private String mergeUrl(DuplicateMergeSession session, String extraQuery) {
        String base = "/duplicates/merge?s=" + session.id();
        return extraQuery == null || extraQuery.isBlank() ? base : base + "&" + extraQuery;
    }

    public void handleSwap(Context ctx) {
        Optional<DuplicateMergeSession> opt = sessionFrom(ctx);
        if (opt.isEmpty()) {
            ctx.redirect("/cleanup");
            return;
        }
        DuplicateMergeSession session = opt.get();
        String rightId = ctx.formParam("right");
        if (rightId == null || session.leftTrackId() == null) {
            ctx.redirect(mergeUrl(session, null));
            return;
        }
        // The posted right becomes the keeper, and the former keeper is passed back as the shown
        // right, so the same pair reappears reversed.
        String newRight = session.swapLeftAndRight(rightId);
        ctx.redirect(mergeUrl(session, "right=" + newRight));
    }

    public void handleSkip(Context ctx) {
        Optional<DuplicateMergeSession> opt = sessionFrom(ctx);
        if (opt.isEmpty()) {
            ctx.redirect("/cleanup");
            return;
        }
        DuplicateMergeSession session = opt.get();
        String rightId = ctx.formParam("right");
        // Removing the right can leave the group with one id; the session then moves to the next
        // group and clears the keeper.
        if (rightId != null) {
            session.skipCurrentPair(rightId);
        }
        advanceIfNoMergeablePairs(session);
        // The done URL carries no source, and the session is already removed, so handleDone falls
        // back to cleanup.
        if (session.currentGroupIds().isEmpty()) {
            DuplicateMergeSessionStore.get().remove(session.id());
            ctx.redirect("/duplicates/merge/done");
            return;
        }
        ctx.redirect(mergeUrl(session, null));
    }

    /** Dismisses the current group permanently, then skips it. */
    public void handleDismissForever(Context ctx) {
        Optional<DuplicateMergeSession> opt = sessionFrom(ctx);
        if (opt.isEmpty()) {
            ctx.redirect("/cleanup");
            return;
        }
        DuplicateMergeSession session = opt.get();
        // currentGroupIds returns a copy, so the dismissal store gets a snapshot of the group's
        // remaining ids.
        DuplicateDismissalStore.get().dismissGroup(session.currentGroupIds());
        refreshSimilarity.run();
        session.skipCurrentGroup();
        // skipCurrentGroup cleared the keeper, so this picks one for the next group, if there is
        // one.
        initPlacement(session);
        if (session.currentGroupIds().isEmpty()) {
            DuplicateMergeSessionStore.get().remove(session.id());
            ctx.redirect("/duplicates/merge/done");
            return;
        }
        ctx.redirect(mergeUrl(session, null));
    }

    public void handleApply(Context ctx) {
        // The demo refusal comes before any session lookup.
        if (webWrites.refuseIfDemo(ctx)) {
            return;
        }
        Optional<DuplicateMergeSession> opt = sessionFrom(ctx);
        if (opt.isEmpty()) {
            ctx.status(400).result(Messages.t("error.no_session"));
            return;
        }
        DuplicateMergeSession session = opt.get();
        // The keeper comes from the session; only the fold-in id is posted.
        String leftId = session.leftTrackId();
        String rightId = ctx.formParam("right");
        if (leftId == null || rightId == null) {
            ctx.status(400).result(Messages.t("error.missing_pair"));
            return;
        }
        // The wizard is re-rendered with the quota message first, and the 403 status is set on
        // that response afterwards.
        if (!licenseService.canSync(leftId)) {
            renderWizard(ctx, session, rightId, Messages.t("error.sync_quota"));
            ctx.status(403);
            return;
        }
        TrackLibrary activeLibrary = library.get();
        MergePreview preview = DuplicateMerger.preview(activeLibrary, leftId, rightId);

        // An explicit cue choice is needed only when the preview reports a conflict; otherwise a
        // blank or unknown value takes the preview's default. ASK and SKIP are rejected even when
        // they come from that default.
        CueStrategy cueStrategy = parseCueStrategy(ctx.formParam("cueStrategy"));
        if (preview.hasCueConflict() && cueStrategy == null) {
            renderWizard(ctx, session, rightId, Messages.t("error.cue_strategy"));
            return;
        }
        if (cueStrategy == null) {
            cueStrategy = preview.defaultCueStrategy();
        }
        if (cueStrategy == CueStrategy.ASK || cueStrategy == CueStrategy.SKIP) {
            renderWizard(ctx, session, rightId, Messages.t("error.invalid_cue_strategy"));
            return;
        }

        // Only the catalog's form keys are read, and they are turned into metadata decisions over
        // the kept and removed tracks.
        Map<String, String> staged = stagedFields(ctx);
        List<MetadataDecision> meta = DuplicateMergeMetadataBuilder.build(preview.kept(), preview.removed(), staged);
        TrackMergeDecision decision = new TrackMergeDecision(preview, cueStrategy, meta);
        byte[] mergeArtwork = DuplicateMergeArtwork.resolveBytes(ctx.formParam("artworkUrl"), activeLibrary);

        // A false result ends the request here; the lambda given to WriteResponse.wizard
        // re-renders the same pair with the error message.
        if (!webWrites.run(ctx, WriteResponse.wizard((c, msg) -> renderWizard(c, session, rightId, msg)), log, () -> {
            MergeReport report = library.get()
                    .writer()
                    .mergeDuplicates(new DuplicateMergeRequest(
                            List.of(decision),
                            SettingsHolder.get().getDuplicates().trashDirPath(),
                            preview.kept().id(),
                            mergeArtwork));
            // A partial result is turned into an exception carrying the first failure's message,
            // so run treats it like any other failed write.
            if (!report.isFullSuccess()) {
                throw new IllegalStateException(report.failed().getFirst().message());
            }
        })) {
            return;
        }

        // These follow-ups run only after the write succeeded: the removed id leaves the index,
        // and the kept id is upserted and recorded as synced.
        TimeSavedMarks.mark(ctx, TimeSavedAction.DUPLICATE_MERGED, 1);
        trackIndexSync.get().delete(List.of(preview.removed().id()));
        trackIndexSync.get().upsert(List.of(preview.kept().id()));
        writeRefresh.refreshFacts(WriteEffects.ALL);
        licenseService.recordSynced(List.of(preview.kept().id()));
        QuotaRefresh.trigger(ctx, licenseService);
        // Only the fold-in id is removed, so the keeper stays on the left for the group's next
        // pair.
        session.advanceAfterMerge(rightId);
        if (session.currentGroupIds().isEmpty()) {
            DuplicateMergeSessionStore.get().remove(session.id());
            ctx.redirect("/duplicates/merge/done?source=" + session.source().name().toLowerCase());
            return;
        }
        // merged=1 makes renderWizard show the merged banner.
        ctx.redirect(mergeUrl(session, "merged=1"));
    }

    public void handleDone(Context ctx) {
        Optional<DuplicateMergeSession> opt = sessionFrom(ctx);
        // When no session is found, including one already removed by the caller, the source
        // defaults to cleanup.
        opt.ifPresent(s -> DuplicateMergeSessionStore.get().remove(s.id()));
        Map<String, Object> params = new HashMap<>();
        params.put("source", opt.map(s -> s.source().name().toLowerCase()).orElse("cleanup"));
        JteRenderer.render(templates, ctx, "duplicates/done.jte", params);
    }

    /**
     * Reads the manual form fields posted by the wizard, limited to the catalog's form keys.
     */
    private Map<String, String> stagedFields(Context ctx) {
        // A LinkedHashMap keeps the catalog's key order; missing params are left out, while empty
        // strings are kept.
        Map<String, String> staged = new LinkedHashMap<>();
        for (String key : MergeFieldCatalog.formKeys()) {
            String v = ctx.formParam(key);
            if (v != null) {
                staged.put(key, v);
            }
        }
        return staged;
    }

    /** Picks the default keeper for the current group. */
    private void initPlacement(DuplicateMergeSession session) {
        // An existing keeper is left as is, so a swap survives page reloads.
        if (session.leftTrackId() != null) {
            return;
        }
        // Ids that no longer resolve are dropped; if none resolve, the keeper stays null and
        // resolveRightId later yields null, which leads to the done page.
        List<Track> members = session.currentGroupIds().stream()
                .flatMap(id -> library.get().trackById(id).stream())
                .toList();
        if (members.isEmpty()) {
            return;
        }
        session.setLeftTrackId(DuplicateMergePlacement.bestKeeperId(members));
    }

    private List<String> otherRightIds(DuplicateMergeSession session, String leftId) {
        // The candidates keep the group's order and leave out the keeper and any id whose pair
        // with the keeper is dismissed.
        return session.currentGroupIds().stream()
                .filter(id -> !id.equals(leftId))
                .filter(id -> !DuplicateDismissalStore.get().isDismissed(leftId, id))
                .toList();
    }

    private void advanceIfNoMergeablePairs(DuplicateMergeSession session) {
        // Each pass removes one id, or moves to the next group once only one is left. Example:
        // group [A, B, C] with keeper A and both A-B and A-C dismissed drops B, keeps A, then
        // drops C; the group is then exhausted and the next group gets a fresh keeper.
        while (session.leftTrackId() != null && otherRightIds(session, session.leftTrackId()).isEmpty()
                && session.currentGroupIds().size() > 1) {
            // Every pair with the keeper is dismissed: drop one other track and re-place.
            String left = session.leftTrackId();
            String fallback = session.currentGroupIds().stream()
                    .filter(id -> !id.equals(left))
                    .findFirst()
                    .orElse(null);
            if (fallback == null) {
                break;
            }
            session.skipCurrentPair(fallback);
            initPlacement(session);
        }
    }

    private String resolveRightId(DuplicateMergeSession session, String rightParam) {
        String left = session.leftTrackId();
        if (left == null) {
            return null;
        }
        List<String> others = otherRightIds(session, left);
        if (others.isEmpty()) {
            return null;
        }
        // The requested right is honored only while it is still a candidate; otherwise the first
        // candidate is used.
        if (rightParam != null && others.contains(rightParam)) {
            return rightParam;
        }
        return others.getFirst();
    }

    private void renderWizard(Context ctx, DuplicateMergeSession session, String rightId, String errorMessage) {
        String leftId = session.leftTrackId();
        TrackLibrary activeLibrary = library.get();
        // orElseThrow throws NoSuchElementException if either id no longer resolves in the active
        // library.
        Track left = activeLibrary.trackById(leftId).orElseThrow();
        Track right = activeLibrary.trackById(rightId).orElseThrow();
        List<String> others = otherRightIds(session, leftId);
        // Zero-based position among the candidates, or -1 when rightId is not one of them.
        int rightIndex = others.indexOf(rightId);

        MergePreview preview = DuplicateMerger.preview(activeLibrary, leftId, rightId);

        Map<String, Object> params = new HashMap<>();
        params.put("sessionId", session.id());
        params.put("sessionQuery", "s=" + session.id());
        params.put("source", session.source().name().toLowerCase());
        // Shown one-based, so the first group appears as 1 of groupCount.
        params.put("groupIndex", session.groupIndex() + 1);
        params.put("groupCount", session.groupCount());
        params.put("leftSide", DuplicateMergePanelFactory.build(activeLibrary, left, cueDataJson));
        params.put("rightSide", DuplicateMergePanelFactory.build(activeLibrary, right, cueDataJson));
        params.put("fields", TrackPairMergeViewMapper.toFields(left, right));
        params.put("rightIndex", rightIndex);
        params.put("rightTotal", others.size());
        params.put("otherRights", others);
        params.put("errorMessage", errorMessage);
        params.put("hasCueConflict", preview.hasCueConflict());
        // The cue panel is shown when either side has cues, even without a conflict.
        params.put("showCuePanel", !preview.keptCues().isEmpty() || !preview.removedCues().isEmpty());
        params.put("defaultCueStrategy", preview.defaultCueStrategy().name());
        params.put("mergedBanner", "1".equals(ctx.queryParam("merged")));
        // This is the same license check handleApply makes, so the locked state matches what apply
        // would refuse.
        params.put("mergeApplyLocked", !licenseService.canSync(leftId));
        JteRenderer.render(templates, ctx, "duplicates/merge.jte", params);
    }

    private void renderDone(Context ctx, DuplicateMergeSession session) {
        DuplicateMergeSessionStore.get().remove(session.id());
        Map<String, Object> params = new HashMap<>();
        params.put("source", session.source().name().toLowerCase());
        JteRenderer.render(templates, ctx, "duplicates/done.jte", params);
    }

    private Optional<DuplicateMergeSession> sessionFrom(Context ctx) {
        // The lookup order is query, then form, then cookie; a blank value counts as missing at
        // each step.
        String id = ctx.queryParam("s");
        if (id == null || id.isBlank()) {
            id = ctx.formParam("s");
        }
        if (id == null || id.isBlank()) {
            id = ctx.cookie(SESSION_COOKIE);
        }
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }
        return DuplicateMergeSessionStore.get().find(id);
    }

    private List<List<String>> duplicateGroupIdLists() {
        CleanupSimilarityIndex.Snapshot snap = similarityIndex.snapshot();
        // A ready snapshot supplies the groups; otherwise the whole track list is grouped now,
        // which can cost more on a large library.
        if (snap.ready()) {
            return snap.duplicateGroups().stream()
                    .map(g -> g.stream().map(Track::id).toList())
                    .toList();
        }
        return SimilarDuplicateGrouper.findGroups(library.get().tracks()).stream()
                .map(g -> g.stream().map(Track::id).toList())
                .toList();
    }

    private List<String> duplicateGroupIdsForTrack(String trackId) {
        CleanupSimilarityIndex.Snapshot snap = similarityIndex.snapshot();
        if (snap.ready()) {
            // The first group containing the track is used, or an empty list if none contains it.
            return snap.duplicateGroups().stream()
                    .filter(g -> g.stream().anyMatch(t -> t.id().equals(trackId)))
                    .findFirst()
                    .map(g -> g.stream().map(Track::id).toList())
                    .orElse(List.of());
        }
        return SimilarDuplicateGrouper.groupIdsForTrack(library.get().tracks(), trackId);
    }

    private static CueStrategy parseCueStrategy(String s) {
        if (s == null || s.isBlank()) {
            return null;
        }
        // Input is stripped and upper-cased, so " merge_all " gives MERGE_ALL; unknown text gives
        // null, which handleApply treats as no choice.
        return switch (s.strip().toUpperCase()) {
            case "KEEP_KEPT" -> CueStrategy.KEEP_KEPT;
            case "KEEP_REMOVED" -> CueStrategy.KEEP_REMOVED;
            case "MERGE_ALL" -> CueStrategy.MERGE_ALL;
            // SKIP is accepted here but then rejected by handleApply.
            case "SKIP" -> CueStrategy.SKIP;
            default -> null;
        };
    }
}
