/*
 * Serves the genre-suggestions cleanup page and its two POST actions. handlePage builds recap rows
 * from every library track through recapRows, slices one page, wraps each row in a
 * GenreSuggestionRowView with browser playability and the stored preselect level, and renders the
 * template. handlePreselect only stores the chosen level, which the next page render reads.
 * handleSave rebuilds the same recap so it accepts only recap track ids, turns each non-empty
 * posted genre into a custom GENRE decision, and filters the batch through the license sync plan.
 * It then writes the batch, refreshes the index, caches and quota, and redirects back with saved
 * and skipped counts.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.EnrichSaveAction;
import fr.zalritia.diggo.core.EnrichSaveActionStore;
import fr.zalritia.diggo.core.GenrePreselectStore;
import fr.zalritia.diggo.core.cleaning.WriteEffects;
import fr.zalritia.diggo.core.license.LicenseService;
import fr.zalritia.diggo.core.license.SyncPlan;
import fr.zalritia.diggo.core.mir.GenrePreselect;
import fr.zalritia.diggo.core.mir.GenreSuggestionReview;
import fr.zalritia.diggo.lib.audio.BrowserPlaybackAudio;
import fr.zalritia.diggo.lib.enrich.TrackEnrichDecision;
import fr.zalritia.diggo.lib.genre.GenreResolvers;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.metadata.MetadataDecision;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.model.Genre;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.settings.SettingsHolder;
import fr.zalritia.diggo.lib.util.DurationFormat;

import gg.jte.TemplateEngine;

import io.javalin.http.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cleanup → "Genre suggestions" recap page at {@code /cleanup/genre-suggestions}: paginated rows
 * with MIR genre chips per track and a bulk-save honouring the afterSave setting.
 */
public final class GenreSuggestionsWebHandler {

    private static final Logger log = LoggerFactory.getLogger(GenreSuggestionsWebHandler.class);

    private static final String PATH = "/cleanup/genre-suggestions";
    private static final String GENRE_PARAM_PREFIX = "genre-";

    private final Supplier<TrackLibrary> library;
    /**
     * Source of the recap rows; it is read again on every page render and every save, so both work
     * from the current track list.
     */
    private final Supplier<List<Track>> allTracks;
    private final TemplateEngine templates;
    private final WebWriteSupport webWrites;
    private final LicenseService licenseService;
    private final Supplier<TrackIndexSync> trackIndexSync;
    private final LibraryWriteRefresh libraryWriteRefresh;
    private final Runnable invalidateMetadataNames;

    public GenreSuggestionsWebHandler(
            Supplier<TrackLibrary> library,
            TemplateEngine templates,
            WriteCoordinator writeCoordinator,
            LicenseService licenseService,
            Supplier<TrackIndexSync> trackIndexSync,
            LibraryWriteRefresh libraryWriteRefresh,
            Supplier<List<Track>> allTracks,
            Runnable invalidateMetadataNames) {
        this.library = library;
        this.templates = templates;
        // Wraps the coordinator; handleSave uses it both for the demo refusal and to run the write
        // itself.
        this.webWrites = new WebWriteSupport(writeCoordinator);
        this.licenseService = licenseService;
        this.trackIndexSync = trackIndexSync;
        this.libraryWriteRefresh = libraryWriteRefresh;
        this.allTracks = allTracks;
        this.invalidateMetadataNames = invalidateMetadataNames;
    }

    /** GET {@code /cleanup/genre-suggestions}?offset=N&amp;saved=S&amp;skipped=K */
    public void handlePage(Context ctx) {
        // The page size is floored at 1, so a zero or negative setting still gives one row per
        // page; offset, saved and skipped are clamped at 0, so ?offset=-5 reads as the first page.
        int size = Math.max(1, SettingsHolder.get().getDisplay().getPageSize());
        int offset = Math.max(
                0, ctx.queryParamAsClass("offset", Integer.class).getOrDefault(0));
        int saved =
                Math.max(0, ctx.queryParamAsClass("saved", Integer.class).getOrDefault(0));
        int skipped =
                Math.max(0, ctx.queryParamAsClass("skipped", Integer.class).getOrDefault(0));
        // The whole recap is rebuilt and then sliced on each request; saved and skipped only echo
        // the counts carried by the redirect from handleSave.
        GenreSuggestionReview.Page page = GenreSuggestionReview.page(recapRows(), offset, size);

        GenrePreselect level = GenrePreselectStore.get().current();
        // Every row view gets the single level read above, so autoGenre on each row is judged
        // against the same threshold.
        List<GenreSuggestionRowView> rows = page.rows().stream()
                .map(row -> new GenreSuggestionRowView(
                        row, BrowserPlaybackAudio.isPlayable(row.track().filePath()), level))
                .toList();
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("rows", rows);
        params.put("offset", page.offset());
        params.put("total", page.total());
        params.put("from", page.from());
        params.put("to", page.to());
        params.put("hasPrev", page.hasPrev());
        params.put("prevOffset", page.prevOffset());
        params.put("hasNext", page.hasNext());
        params.put("nextOffset", page.nextOffset());
        params.put("saved", saved);
        params.put("skipped", skipped);
        params.put("enrichSaveAction", EnrichSaveActionStore.get().current().name());
        // applyLocked is true only when the page has rows and the sync plan allows none of their
        // track ids; an empty page is never locked.
        params.put(
                "applyLocked",
                !rows.isEmpty()
                        && licenseService
                                .syncPlan(rows.stream().map(r -> r.row().track().id())
                                        .toList())
                                .allowed()
                                .isEmpty());
        params.put("preselect", level.name());
        // Counts are taken over the rows of the current page, not the whole recap.
        params.put("preselectCounts", GenreSuggestionReview.preselectCounts(page.rows()));
        JteRenderer.render(templates, ctx, "cleanup/genre_suggestions.jte", params);
    }

    /**
     * Persists the posted preselect {@code level}; answers 204 with no body.
     */
    public void handlePreselect(Context ctx) {
        // Only stores the level; the next handlePage render is what reads it.
        GenrePreselectStore.get().set(GenrePreselect.parse(ctx.formParam("level")));
        ctx.status(204);
    }

    /**
     * POST {@code /cleanup/genre-suggestions} — bulk-save: {@code offset} + {@code afterSave} +
     * {@code genre-<trackId>} per row. Rows left empty or already tagged are skipped (proposals
     * never replace an existing genre); accepted edits go through the sync quota gate.
     */
    public void handleSave(Context ctx) {
        // When refuseIfDemo returns true the handler stops before reading the form, so no setting
        // is stored and nothing is written.
        if (webWrites.refuseIfDemo(ctx)) {
            return;
        }
        int offset = Math.max(
                0, ctx.formParamAsClass("offset", Integer.class).getOrDefault(0));
        // An absent or blank afterSave field keeps the stored setting.
        String afterSaveRaw = ctx.formParam("afterSave");
        EnrichSaveAction afterSave = EnrichSaveAction.parse(afterSaveRaw);
        if (afterSaveRaw != null && !afterSaveRaw.isBlank()) {
            EnrichSaveActionStore.get().set(afterSave);
        }
        // Fetched once so every lookup and the final write below use the same library instance.
        TrackLibrary lib = library.get();

        // Only ids of the current recap rows are accepted.
        Map<String, Track> recap = new LinkedHashMap<>();
        // Keyed by track id in recap order; posted fields whose id is not a key here are dropped
        // and are not counted as skipped.
        for (GenreSuggestionReview.Row row : recapRows()) {
            recap.put(row.track().id(), row.track());
        }
        // Active genre names with nulls removed; normalizeGenre checks each posted value against
        // them, and an empty result drops that field.
        List<String> knownNames =
                lib.activeGenres().stream().map(Genre::name).filter(Objects::nonNull).toList();

        List<String> pageIds = new ArrayList<>();
        List<TrackEnrichDecision> candidateDecisions = new ArrayList<>();
        int skipped = 0;
        // Fields are matched by name: only genre-<trackId> keys count, so offset and afterSave are
        // passed over.
        for (Map.Entry<String, List<String>> param : ctx.formParamMap().entrySet()) {
            if (!param.getKey().startsWith(GENRE_PARAM_PREFIX)) {
                continue;
            }
            String id = param.getKey().substring(GENRE_PARAM_PREFIX.length());
            if (!recap.containsKey(id)) {
                continue;
            }
            // The id is recorded before its value is checked, so pageIds counts every posted recap
            // row, including empty and skipped ones; redirectAfterSave relies on that count.
            pageIds.add(id);
            Optional<String> name = GenreSuggestionReview.normalizeGenre(ctx.formParam(param.getKey()), knownNames);
            if (name.isEmpty()) {
                continue;
            }
            // The track is re-read by id rather than taken from the recap, so the genre check
            // below sees its current state; an id that is no longer found is dropped and not
            // counted.
            Optional<Track> fresh = lib.trackById(id);
            if (fresh.isEmpty()) {
                continue;
            }
            // A track that got a genre since the page loaded is not re-tagged.
            if (hasGenre(fresh.get())) {
                skipped++;
                continue;
            }
            // Each accepted row becomes a decision holding only a GENRE field resolved as CUSTOM,
            // with the normalized name given as both values and the two middle arguments null.
            candidateDecisions.add(new TrackEnrichDecision(
                    fresh.get(),
                    null,
                    null,
                    List.of(new MetadataDecision(
                            MetadataField.GENRE,
                            MetadataDecision.Resolution.CUSTOM,
                            name.get(),
                            name.get()))));
        }
        // The sync plan caps the bulk: tracks outside the allowed set are not written.
        SyncPlan sync = licenseService.syncPlan(candidateDecisions.stream()
                .map(d -> d.track().id())
                .toList());
        // Example: 5 candidates and a plan allowing 2 of their ids leave 2 decisions; the other 3
        // are neither written nor counted as skipped.
        List<TrackEnrichDecision> decisions = candidateDecisions.stream()
                .filter(d -> sync.allowed().contains(d.track().id()))
                .toList();
        // 403 only when the plan refused every candidate; a partial cut still writes the allowed
        // tracks.
        if (decisions.isEmpty() && !candidateDecisions.isEmpty()) {
            ctx.status(403)
                    .contentType("text/plain")
                    .result(Messages.t("error.sync_quota", licenseService.status().freeSyncLimit()));
            return;
        }
        // With nothing to write, the answer is 409 when nothing was skipped either; otherwise the
        // redirect carries saved=0 and the skip count.
        if (decisions.isEmpty()) {
            if (skipped == 0) {
                ctx.status(409).contentType("text/plain").result(Messages.t("error.no_changes"));
                return;
            }
            redirectAfterSave(ctx, offset, pageIds, 0, skipped, afterSave);
            return;
        }
        long started = System.nanoTime();
        // Filled inside the write callback only after applyEnrichDecisions returns, so it lists
        // ids only once that call has completed.
        List<String> writtenIds = new ArrayList<>();
        // When run returns false the handler returns at once, so none of the index, refresh,
        // cache, license or quota steps below run.
        if (!webWrites.run(ctx, WriteResponse.PLAIN, log, () -> {
            lib.writer().applyEnrichDecisions(decisions);
            writtenIds.addAll(decisions.stream().map(d -> d.track().id()).toList());
        })) {
            return;
        }
        // Follow-ups run in order after a completed write: index upsert of the written ids,
        // library refresh, the names cache, the synced-track record, then the quota refresh.
        trackIndexSync.get().upsert(writtenIds);
        libraryWriteRefresh.afterWrite(WriteEffects.fromEnrich(true, false, false));
        // Refresh cached metadata names so newly written genres are known.
        invalidateMetadataNames.run();
        licenseService.recordSynced(writtenIds);
        QuotaRefresh.trigger(ctx, licenseService);
        // Nanoseconds divided by 1,000,000 give whole milliseconds; for example 2,500,000 ns
        // becomes 2 ms.
        long elapsedMs = (System.nanoTime() - started) / 1_000_000L;
        DiggoLog.info(
                log,
                DiggoLog.Kind.ENRICH,
                "Genre suggestions saved: {} track(s) written, {} skipped (genre already set) in {}",
                writtenIds.size(),
                skipped,
                DurationFormat.formatElapsed(elapsedMs));
        redirectAfterSave(ctx, offset, pageIds, writtenIds.size(), skipped, afterSave);
    }

    /**
     * Shared by the page and the save: rows come from all tracks, StyleAnalyzeSupport.cachedStyles
     * and the current genre resolvers, rebuilt on each call.
     */
    private List<GenreSuggestionReview.Row> recapRows() {
        return GenreSuggestionReview.rows(allTracks.get(), StyleAnalyzeSupport::cachedStyles, GenreResolvers.current());
    }

    /**
     * A genre counts as set only when it is present with a non-blank name; a genre whose name is
     * null or only spaces still lets the row be tagged.
     */
    private static boolean hasGenre(Track track) {
        return track.genre() != null
                && track.genre().name() != null
                && !track.genre().name().isBlank();
    }

    /** 303 back to the page: advance past the unwritten rows or stay, per the afterSave setting. */
    private static void redirectAfterSave(
            Context ctx, int offset, List<String> pageIds, int written, int skipped, EnrichSaveAction afterSave) {
        // remaining counts posted recap rows that were not written, skipped ones included.
        // Example: offset 20, 10 ids posted, 3 written, 2 skipped gives remaining 7, so an
        // advancing afterSave redirects to offset 27 with saved=3&skipped=2, and any other setting
        // stays at 20.
        int remaining = pageIds.size() - written;
        int nextOffset = afterSave.advances() ? offset + remaining : offset;
        Redirects.seeOther(ctx, PATH + "?offset=" + nextOffset + "&saved=" + written + "&skipped=" + skipped);
    }
}
