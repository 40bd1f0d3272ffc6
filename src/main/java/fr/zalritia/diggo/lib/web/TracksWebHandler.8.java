package fr.zalritia.diggo.lib.web;
import fr.zalritia.diggo.core.GenreNormalizeApplyService;
import fr.zalritia.diggo.core.MirGenreChipService;
import fr.zalritia.diggo.core.cleaning.WriteEffects;
import fr.zalritia.diggo.core.license.LicenseService;
import fr.zalritia.diggo.lib.DemoLibraryException;
import fr.zalritia.diggo.lib.LibraryLockedException;
import fr.zalritia.diggo.lib.SchemaDriftException;
import fr.zalritia.diggo.lib.genre.MirGenreChip;
import fr.zalritia.diggo.lib.library.PlaylistMutation;
import fr.zalritia.diggo.lib.library.PlaylistMutationResult;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.metadata.MetadataApplyResult;
import fr.zalritia.diggo.lib.metadata.MetadataDecision;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.mir.MirGenreSuggestion;
import fr.zalritia.diggo.lib.model.PlaylistRef;
import fr.zalritia.diggo.lib.model.PlaylistTree;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.SettingsHolder;
import fr.zalritia.diggo.lib.stats.CamelotWheel;
import fr.zalritia.diggo.lib.util.DurationFormat;
import fr.zalritia.diggo.lib.write.NamingTemplate;
import fr.zalritia.diggo.lib.write.TrackInfixRename;
import fr.zalritia.diggo.lib.write.TrackInfixResult;

import gg.rentaren.TemplateEngine;

import io.javalin.http.Context;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TracksWebHandler {

    private static final Logger log = LoggerFactory.getLogger(TracksWebHandler.class);

    private final Supplier<TrackLibrary> library;
    private final TemplateEngine templates;
    private final WebWriteSupport webWrites;
    private final Supplier<TrackListCache> trackListCache;
    private final RecentPlaylistsStore recentPlaylistsStore;
    private final LibraryWriteRefresh afterWriteRefresh;
    private final Supplier<TrackIndexSync> trackIndexSync;
    private final LicenseService licenseService;
    private final Supplier<RenameAfterWrite> renameAfterWrite;

    /**
     * Converts a track's key to its Camelot code. A key that is already Camelot, or that has no Camelot
     * mapping, is declined and the detail view re-rendered with a message.
     */
    public void handleTrackNormalizeKey(Context ctx) {
        if (webWrites.refuseIfDemo(ctx)) return;
        String id = ctx.pathParam("id");
        Optional<Track> optTrack = library.get().trackById(id);
        if (optTrack.isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", id));
            return;
        }
        Track track = optTrack.get();
        // A null key falls through to the already-Camelot message, so a track with no key is
        // declined without a write.
        if (track.key() != null && !CamelotWheel.isCamelot(track.key().name())) {
            // The lookup is lower-cased with Locale.ROOT so the map key is found whatever the
            // default locale is and whatever case the library stores.
            String targetCode = CamelotWheel.TRADITIONAL_TO_CAMELOT
                    .get(track.key().name().toLowerCase(Locale.ROOT));
            if (targetCode == null) {
                // A traditional key without a Camelot mapping is declined, not rewritten.
                JteRenderer.render(templates, ctx, "tracks/_view_fragment.jte", viewParams(track,
                        false, Messages.t("error.key_cannot_map", track.key().name())));
                return;
            }
            // The holder is seeded with a written result so FileOnlyToastTrigger always gets a
            // non-null outcome, even if the write lambda never sets it.
            AtomicReference<MetadataApplyResult> outcome = new AtomicReference<>(MetadataApplyResult.written(null));
            if (!webWrites.run(ctx, WriteResponse.wizard(
                    (c, msg) -> JteRenderer.render(templates, c, "tracks/_view_fragment.jte", viewParams(track, false, msg)),
                    e -> e instanceof SchemaDriftException
                            ? Messages.t("error.schema_drift")
                            : (e instanceof LibraryLockedException
                                    ? Messages.t("error.rekordbox_running_normalize")
                                    : Messages.t("error.generic"))),
                    log, () -> outcome.set(library.get().writer().applyMetadataWithOutcome(id,
                    List.of(new MetadataDecision(MetadataField.KEY, MetadataDecision.Resolution.CUSTOM, targetCode, targetCode)))))) return;
            // The search index is updated only after the write succeeded; a failed or refused
            // write returns before this line, so the index never gets ahead of the library.
            trackIndexSync.get().upsert(List.of(id));
            // The cached track list is dropped so the list view shows the new key instead of the
            // value read before the write.
            trackListCache.get().invalidate();
            FileOnlyToastTrigger.trigger(ctx, outcome.get());
            QuotaRefresh.trigger(ctx, licenseService);
            // Only KEY is passed as changed, so a rename runs only if the naming template depends
            // on the key.
            renameAfterWrite(ctx, List.of(id), EnumSet.of(MetadataField.KEY));
            // The track is read again so the view shows the written key; if it is no longer found,
            // the view falls back to the copy loaded before the write.
            Track updated = library.get().trackById(id).orElse(track);
            JteRenderer.render(templates, ctx, "tracks/_view_fragment.jte", viewParams(updated, false, ""));
            return;
        }
        JteRenderer.render(templates, ctx, "tracks/_view_fragment.jte",
                viewParams(track, false, Messages.t("error.key_already_camelot")));
    }

    /**
     * Renames a single track's file to match the configured naming template. A track the rename can't
     * apply to is declined with its path unchanged. {@code from=cleanup} answers with a toast trigger
     * (or HTTP 400 on a decline); otherwise the detail view re-renders.
     */
    public void handleTrackFixPath(Context ctx) {
        String id = ctx.pathParam("id");
        // Only the exact value "cleanup" selects the bare toast response; any other value, or no
        // value, renders the detail view.
        boolean fromCleanupList = "cleanup".equals(ctx.queryParam("from"));
        Optional<Track> optTrack = library.get().trackById(id);
        if (optTrack.isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", id));
            return;
        }
        Track track = optTrack.get();
        // Refuse up front when the sync quota doesn't allow this track.
        if (!licenseService.canSync(id)) {
            fixPathError(ctx, track, fromCleanupList, Messages.t("error.sync_quota"));
            return;
        }
        DiggoSettings settings = SettingsHolder.get();
        Path rootDir = effectiveMusicRoot(settings);
        String tmpl = settings.getRename().getTemplate();
        // A null or blank template in the settings falls back to the default template rather than
        // producing empty file names.
        NamingTemplate namingTemplate = (tmpl != null && !tmpl.isBlank())
                ? NamingTemplate.of(tmpl) : NamingTemplate.defaultTemplate();
        // The canApply check declines before any write, so a rename that can't apply never reaches
        // the writer or the quota record.
        if (!TrackInfixRename.canApply(track, namingTemplate, rootDir)) {
            fixPathError(ctx, track, fromCleanupList, Messages.t("error.fix_path_not_possible"));
            return;
        }
        // The label is built before the write so the toast names the track as it was, even if the
        // rename changes fields it reads.
        String label = CleanupWebHandler.trackDisplayLabel(
                track.artist() != null ? track.artist().name() : null, track.title());
        long started = System.nanoTime();
        // The array holds the result written inside the lambda, which can't assign a local
        // variable.
        TrackInfixResult[] result = new TrackInfixResult[1];
        if (!webWrites.run(ctx, WriteResponse.wizard(
                (c, msg) -> fixPathError(c, track, fromCleanupList, msg),
                e -> e instanceof DemoLibraryException
                        ? Messages.t("error.demo_writes")
                        : (e instanceof SchemaDriftException
                                ? Messages.t("error.schema_drift")
                                : (e instanceof LibraryLockedException
                                        ? Messages.t("error.rekordbox_running_rename")
                                        : Messages.t("error.generic"))),
                false), log, () -> result[0] = library.get().writer()
                .applyTrackInfixRename(id, namingTemplate, rootDir))) return;
        TrackInfixResult infix = result[0];
        // A null result counts as not applied and falls through to the decline message below.
        if (infix != null && infix.applied()) {
            // The effects flag marks only the file path as changed, so the refresh doesn't redo
            // the work for other fields.
            afterWriteRefresh.afterWrite(new WriteEffects(false, true, false), id);
            trackIndexSync.get().upsert(List.of(id));
            // The sync is recorded against the quota only after a rename that was applied;
            // declines and failures use no quota.
            licenseService.recordSynced(List.of(id));
            // Nanoseconds become milliseconds by integer division, e.g. 2_500_000 ns gives 2 ms.
            long ms = (System.nanoTime() - started) / 1_000_000L;
            DiggoLog.info(log, DiggoLog.Kind.RENAME, "Renamed track {} in {}",
                    track.logLabel(), DurationFormat.formatElapsed(ms));
            if (fromCleanupList) {
                TrackRenamedTrigger.trigger(ctx, label, licenseService);
                // The cleanup list gets an empty 200 body; the response trigger carries the
                // message.
                ctx.status(200).result("");
                return;
            }
            QuotaRefresh.trigger(ctx, licenseService);
            Track updated = library.get().trackById(id).orElse(track);
            JteRenderer.render(templates, ctx, "tracks/_view_fragment.jte", viewParams(updated, false, ""));
            return;
        }
        // When the rename declines with its own message, that message is shown; otherwise the
        // generic fix-path message is used.
        String message = (infix != null && infix.message() != null)
                ? infix.message() : Messages.t("error.fix_path_not_possible");
        fixPathError(ctx, track, fromCleanupList, message);
    }

    /** Reports a decline: HTTP 400 for the cleanup list, otherwise the detail view with the message. */
    private void fixPathError(Context ctx, Track track, boolean fromCleanupList, String message) {
        if (fromCleanupList) {
            ctx.status(400).result(message);
            return;
        }
        JteRenderer.render(templates, ctx, "tracks/_view_fragment.jte", viewParams(track, false, message));
    }

    /** Normalises a track's genre to its canonical form and re-renders the detail view. */
    public void handleTrackFixGenre(Context ctx) {
        String id = ctx.pathParam("id");
        Optional<Track> optTrack = library.get().trackById(id);
        if (optTrack.isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", id));
            return;
        }
        Track track = optTrack.get();
        // The target is checked before the write so a genre that is already canonical causes no
        // write.
        if (GenreNormalizeApplyService.targetFor(track).isEmpty()) {
            // Nothing to normalise: decline without writing.
            fixPathError(ctx, track, false, Messages.t("error.fix_genre_not_needed"));
            return;
        }
        long started = System.nanoTime();
        GenreNormalizeApplyService.Result[] result = new GenreNormalizeApplyService.Result[1];
        if (!webWrites.run(ctx, WriteResponse.wizard(
                (c, msg) -> fixPathError(c, track, false, msg),
                e -> e instanceof DemoLibraryException
                        ? Messages.t("error.demo_writes")
                        : (e instanceof SchemaDriftException
                                ? Messages.t("error.schema_drift")
                                : (e instanceof LibraryLockedException
                                        ? Messages.t("error.rekordbox_running_save")
                                        : Messages.t("error.generic"))),
                false), log, () -> result[0] = new GenreNormalizeApplyService().applyOne(library.get().writer(), track))) return;
        GenreNormalizeApplyService.Result applied = result[0];
        if (applied != null && applied.applied()) {
            trackIndexSync.get().upsert(List.of(id));
            trackListCache.get().invalidate();
            // Name caches are dropped because a new genre value may not be in them yet.
            invalidateMetadataNameCaches();
            // Only the genre changed, so refreshing the facts is enough.
            afterWriteRefresh.refreshFacts(new WriteEffects(false, false, true), id);
            long ms = (System.nanoTime() - started) / 1_000_000L;
            DiggoLog.info(log, DiggoLog.Kind.ENRICH,
                    "Normalized genre of {} '{}' -> '{}' in {}",
                    track.logLabel(), applied.from(), applied.to(),
                    DurationFormat.formatElapsed(ms));
            // The purge result is reported so the user is told when a genre that is no longer used
            // got removed.
            AutoPurgeToastTrigger.trigger(ctx, applied.purge());
            FileOnlyToastTrigger.trigger(ctx, applied.outcome());
            QuotaRefresh.trigger(ctx, licenseService);
            // The filename may depend on the genre.
            renameAfterWrite(ctx, List.of(id), EnumSet.of(MetadataField.GENRE));
            Track updated = library.get().trackById(id).orElse(track);
            JteRenderer.render(templates, ctx, "tracks/_view_fragment.jte", viewParams(updated, false, ""));
            return;
        }
        fixPathError(ctx, track, false, Messages.t("error.fix_genre_not_needed"));
    }

    /** Where the MIR genre suggestions for a track id are read from. */
    private volatile Function<String, List<MirGenreSuggestion>> mirGenreSource =
            id -> StyleAnalyzeSupport.genreSuggestions().apply(id);
    private SessionNextPrefetch sessionNextPrefetch;

    /** Test seam: replaces the MIR genre-suggestion source; null restores the default. */
    void setMirGenreSourceForTests(Function<String, List<MirGenreSuggestion>> source) {
        this.mirGenreSource = source != null ? source : id -> StyleAnalyzeSupport.genreSuggestions().apply(id);
    }

    /**
     * The MIR genre chips offered on a track's detail view. Never throws: a runtime failure yields the
     * empty list, so the detail view still opens.
     */
    private List<MirGenreChip> mirGenreChipsFor(Track track) {
        try {
            // Any runtime failure from the source is caught here; checked exceptions can't come
            // through the Function interface.
            return new MirGenreChipService(mirGenreSource).chipsFor(track);
        } catch (RuntimeException e) {
            log.debug("MIR genre chips unavailable for {}: {}", track.logLabel(), e.toString());
            return List.of();
        }
    }

    /** Sets the track's genre to the MIR suggestion named by the {@code genre} form parameter. */
    public void handleTrackSetGenre(Context ctx) {
        String id = ctx.pathParam("id");
        Optional<Track> optTrack = library.get().trackById(id);
        if (optTrack.isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", id));
            return;
        }
        Track track = optTrack.get();
        // The label isn't checked here; chips.apply decides whether it names an offered
        // suggestion, and a null or unknown one ends as a decline below.
        String label = ctx.formParam("genre");
        MirGenreChipService chips = new MirGenreChipService(mirGenreSource);
        long started = System.nanoTime();
        MirGenreChipService.Result[] result = new MirGenreChipService.Result[1];
        if (!webWrites.run(ctx, WriteResponse.wizard(
                (c, msg) -> fixPathError(c, track, false, msg),
                e -> e instanceof DemoLibraryException
                        ? Messages.t("error.demo_writes")
                        : (e instanceof SchemaDriftException
                                ? Messages.t("error.schema_drift")
                                : (e instanceof LibraryLockedException
                                        ? Messages.t("error.rekordbox_running_save")
                                        : Messages.t("error.generic"))),
                false), log, () -> result[0] = chips.apply(library.get().writer(), track, label))) return;
        MirGenreChipService.Result applied = result[0];
        if (applied != null && applied.applied()) {
            trackIndexSync.get().upsert(List.of(id));
            trackListCache.get().invalidate();
            invalidateMetadataNameCaches();
            afterWriteRefresh.refreshFacts(new WriteEffects(false, false, true), id);
            long ms = (System.nanoTime() - started) / 1_000_000L;
            DiggoLog.info(log, DiggoLog.Kind.ENRICH, "Set genre of {} to MIR suggestion '{}' in {}",
                    track.logLabel(), applied.to(), DurationFormat.formatElapsed(ms));
            AutoPurgeToastTrigger.trigger(ctx, applied.purge());
            FileOnlyToastTrigger.trigger(ctx, applied.outcome());
            QuotaRefresh.trigger(ctx, licenseService);
            renameAfterWrite(ctx, List.of(id), EnumSet.of(MetadataField.GENRE));
            Track updated = library.get().trackById(id).orElse(track);
            JteRenderer.render(templates, ctx, "tracks/_view_fragment.jte", viewParams(updated, false, ""));
            return;
        }
        // Not applied: a decline, no write.
        fixPathError(ctx, track, false, Messages.t("error.set_genre_not_offered"));
    }

    /** Picker with the recent playlists, the full tree and the playlists the track is already in. */
    public void handlePlaylistPicker(Context ctx) {
        String trackId = ctx.pathParam("id");
        if (library.get().trackById(trackId).isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", trackId));
            return;
        }
        Set<String> assignedIds = library.get().playlistsOf(trackId).stream()
                .map(PlaylistRef::playlistId)
                .collect(Collectors.toSet());
        PlaylistTree tree = library.get().playlistTree();
        // Recent ids whose playlist no longer exists in the tree are dropped rather than rendered
        // empty.
        List<PlaylistRef> recentRefs = recentPlaylistsStore.recentIds().stream()
                .map(tree::findById)
                .filter(Optional::isPresent)
                .map(opt -> new PlaylistRef(opt.get().id(), opt.get().name(), 0, opt.get().trackCount(),
                        tree.folderPath(opt.get().id())))
                .toList();
        // `?bulk=1` flags the picker for the multi-select flow.
        JteRenderer.render(templates, ctx, "tracks/_playlist_picker.jte", Map.of(
                "trackId", trackId,
                "recentRefs", recentRefs,
                "roots", tree.roots(),
                "assignedIds", assignedIds,
                "pinOnly", false,
                "bulk", "1".equals(ctx.queryParam("bulk"))));
    }

    public void handleStripCreatePlaylist(Context ctx) {
        String name = ctx.formParam("name");
        if (name == null || name.isBlank()) {
            ctx.status(400).result(Messages.t("error.name_required_short"));
            return;
        }
        // The created id is passed out of the write lambda through this array.
        String[] out = new String[1];
        if (!webWrites.run(ctx, WriteResponse.PLAIN, log, () -> {
            PlaylistMutationResult result = library.get().writer().applyPlaylistMutation(
                    new PlaylistMutation.CreatePlaylist(name.strip(), ""));
            out[0] = result.createdId();
        })) return;
        String playlistId = out[0];
        recentPlaylistsStore.add(playlistId);
        ctx.json(Map.of("playlistId", playlistId, "name", name.strip(), "trackCount", 0));
    }

    public void handleStripPin(Context ctx) {
        String playlistId = ctx.pathParam("playlistId");
        if (!library.get().playlistExists(playlistId)) {
            ctx.status(404).result(Messages.t("error.playlist_not_found", playlistId));
            return;
        }
        recentPlaylistsStore.add(playlistId);
        ctx.status(200);
    }

    public void handleStripUnpin(Context ctx) {
        // An unknown id is passed on to the store without a check, unlike pinning.
        recentPlaylistsStore.remove(ctx.pathParam("playlistId"));
        ctx.status(200);
    }

    public void handleStripPicker(Context ctx) {
        boolean pinOnly = "true".equalsIgnoreCase(ctx.queryParam("pinOnly"));
        // A missing trackId becomes the empty string so the template map gets no null value;
        // Map.of rejects nulls.
        String trackId = ctx.queryParam("trackId") != null ? ctx.queryParam("trackId") : "";
        PlaylistTree tree = library.get().playlistTree();
        List<PlaylistRef> recent = recentPlaylistsStore.recentIds().stream()
                .map(id -> tree.findById(id)
                        .map(n -> new PlaylistRef(id, n.name(), 0, n.trackCount(), tree.folderPath(id)))
                        .orElse(null))
                .filter(Objects::nonNull)
                .toList();
        JteRenderer.render(templates, ctx, "tracks/_playlist_picker.jte", Map.of(
                "roots", tree.roots(),
                "recentRefs", recent,
                "trackId", trackId,
                "assignedIds", Set.of(),
                "pinOnly", pinOnly));
    }

    /** Append a track to a playlist and re-render the playlist section fragment. */
    public void handleAddToPlaylist(Context ctx) {
        if (webWrites.refuseIfDemo(ctx)) return;
        String trackId = ctx.pathParam("id");
        String playlistId = ctx.pathParam("playlistId");
        if (library.get().trackById(trackId).isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", trackId));
            return;
        }
        if (!library.get().playlistExists(playlistId)) {
            ctx.status(404).result(Messages.t("error.playlist_not_found", playlistId));
            return;
        }
        if (!webWrites.run(ctx, WriteResponse.PLAIN, log, () -> library.get().writer().applyPlaylistMutation(
                new PlaylistMutation.AddTrack(trackId, playlistId)))) return;
        // Remember the destination among the recent playlists.
        library.get().playlistTree().findById(playlistId)
                .ifPresent(node -> recentPlaylistsStore.add(playlistId));
        JteRenderer.render(templates, ctx, "tracks/_playlists_fragment.jte", Map.of(
                "trackId", trackId,
                "playlists", library.get().playlistsOf(trackId)));
    }

    /** Create a new playlist, append the track, re-render the fragment. */
    public void handleCreateAndAddToPlaylist(Context ctx) {
        if (webWrites.refuseIfDemo(ctx)) return;
        String trackId = ctx.pathParam("id");
        if (library.get().trackById(trackId).isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", trackId));
            return;
        }
        String name = ctx.formParam("name");
        if (name == null || name.isBlank()) {
            ctx.status(400).result(Messages.t("error.name_required"));
            return;
        }
        String[] out = new String[1];
        // Both mutations run inside one write call, so a failure in either is reported through the
        // same response.
        if (!webWrites.run(ctx, WriteResponse.PLAIN, log, () -> {
            PlaylistMutationResult created = library.get().writer().applyPlaylistMutation(
                    new PlaylistMutation.CreatePlaylist(name.strip(), ""));
            out[0] = created.createdId();
            // The add uses the id returned by the create, so the track goes into the new playlist
            // even if another one has the same name.
            library.get().writer().applyPlaylistMutation(
                    new PlaylistMutation.AddTrack(trackId, out[0]));
        })) return;
        String playlistId = out[0];
        recentPlaylistsStore.add(playlistId);
        JteRenderer.render(templates, ctx, "tracks/_playlists_fragment.jte", Map.of(
                "trackId", trackId,
                "playlists", library.get().playlistsOf(trackId)));
    }

    /**
     * Remove a playlist entry and re-render the fragment. When that empties the playlist and purging
     * empty playlists is enabled, asks for confirmation.
     */
    public void handleRemoveFromPlaylist(Context ctx) {
        if (webWrites.refuseIfDemo(ctx)) return;
        String trackId = ctx.pathParam("id");
        String playlistId = ctx.pathParam("playlistId");
        if (library.get().trackById(trackId).isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", trackId));
            return;
        }
        // The holder starts at none() so a write that returns early still leaves a result whose
        // playlistEmptied() can be read.
        final PlaylistMutationResult[] mutation = {PlaylistMutationResult.none()};
        if (!webWrites.run(ctx, WriteResponse.PLAIN, log, () -> mutation[0] = library.get().writer().applyPlaylistMutation(
                new PlaylistMutation.RemoveTrack(trackId, playlistId)))) return;
        // Confirmation is asked only when both the removal emptied the playlist and purging empty
        // playlists is on; otherwise the empty playlist is kept quietly.
        if (mutation[0].playlistEmptied() && SettingsHolder.get().getPurge().isEmptyPlaylists()) {
            EmptyPlaylistConfirmTrigger.trigger(ctx, mutation[0].emptiedPlaylistId(), mutation[0].emptiedPlaylistName());
        }
        JteRenderer.render(templates, ctx, "tracks/_playlists_fragment.jte", Map.of(
                "trackId", trackId,
                "playlists", library.get().playlistsOf(trackId)));
    }

}
