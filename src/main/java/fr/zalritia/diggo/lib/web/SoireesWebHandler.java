/*
 * Serves the soirée pages and actions, and supplies soirée and playlist data for the home page and
 * global search. Each entry point fetches the current library, checks that it allows soirées,
 * reads the playlist tree with empty playlists included, and finds soirées through SoireeCatalog.
 * Read routes build a parameter map and render a jte template. Write routes validate form input,
 * run their playlist mutations through write(), then redirect. A per-request Readiness object
 * memoizes track lists and readiness by playlist id, so rows, cards and pick trees on one page
 * reuse the same values.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.TracksBrowserService;
import fr.zalritia.diggo.core.cleaning.DiggoscoreInclusion;
import fr.zalritia.diggo.core.cleaning.WriteEffects;
import fr.zalritia.diggo.core.readiness.PlaylistReadiness;
import fr.zalritia.diggo.core.readiness.PlaylistReadinessService;
import fr.zalritia.diggo.core.readiness.TrackReadinessProbe;
import fr.zalritia.diggo.core.rekordbox.RekordboxLauncher;
import fr.zalritia.diggo.core.soiree.Soiree;
import fr.zalritia.diggo.core.soiree.SoireeAgenda;
import fr.zalritia.diggo.core.soiree.SoireeCatalog;
import fr.zalritia.diggo.core.soiree.SoireeName;
import fr.zalritia.diggo.core.timesaved.TimeSavedAction;
import fr.zalritia.diggo.lib.library.LibraryCapability;
import fr.zalritia.diggo.lib.library.PlaylistMutation;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.model.PlaylistTree;
import fr.zalritia.diggo.lib.model.PlaylistTreeNode;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.settings.SettingsHolder;

import gg.jte.TemplateEngine;

import io.javalin.http.Context;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web handler for the "Soirées" section: listing, creating, renaming and deleting soirées,
 * and copying playlists into them. Every route answers "unavailable" when the library does
 * not support soirées. Writes go through the playlist-write capability.
 */
public final class SoireesWebHandler {

    private static final Logger log = LoggerFactory.getLogger(SoireesWebHandler.class);

    /**
     * Read through the supplier at each entry point, so every request sees whatever library it
     * currently returns; most handlers fetch it once into a local and reuse that.
     */
    private final Supplier<TrackLibrary> library;
    private final Supplier<TracksBrowserService> browser;
    private final TemplateEngine templates;
    private final WebWriteSupport webWrites;
    private final LibraryWriteRefresh afterWriteRefresh;
    /**
     * Builds a readiness probe for one track list. It is applied once per playlist in Readiness.of
     * and once over the flattened tracks of a whole soirée in ofSoiree.
     */
    private final Function<List<Track>, TrackReadinessProbe> probes;
    private final Supplier<RekordboxLauncher> launcher;
    /**
     * Decides "today" when the agenda splits soirées into upcoming, undated and past, so a fixed
     * clock gives a stable split.
     */
    private final Clock clock;
    private final SoireeSharingWebHandler sharing;

    public SoireesWebHandler(Supplier<TrackLibrary> library,
                             Supplier<TracksBrowserService> browser,
                             TemplateEngine templates,
                             WriteCoordinator writeCoordinator,
                             LibraryWriteRefresh afterWriteRefresh,
                             Function<List<Track>, TrackReadinessProbe> probes,
                             Supplier<RekordboxLauncher> launcher,
                             Clock clock,
                             SoireeSharingWebHandler sharing) {
        this.library = library;
        this.browser = browser;
        this.templates = templates;
        // The write helper is built here around the coordinator, so every write in this handler
        // shares the coordinator passed in.
        this.webWrites = new WebWriteSupport(writeCoordinator);
        this.afterWriteRefresh = afterWriteRefresh;
        this.probes = probes;
        this.launcher = launcher;
        // A null clock falls back to the system clock in the default zone.
        this.clock = clock != null ? clock : Clock.systemDefaultZone();
        this.sharing = sharing;
    }

    /**
     * Gate for the soirée routes: false when there is no library or its capabilities do not show
     * soirées. searchablePlaylists checks the PLAYLISTS capability instead, and
     * handleOpenRekordbox does not check.
     */
    static boolean available(TrackLibrary lib) {
        return lib != null
                && LibraryViewSupport.showSoirees(lib.capabilities());
    }

    public void handleList(Context ctx) {
        TrackLibrary lib = library.get();
        if (!available(lib)) {
            ctx.status(404).result(Messages.t("soirees.unavailable"));
            return;
        }
        // Empty playlists are kept in the tree, so empty ones can still appear as soirée content
        // or copy candidates.
        PlaylistTree tree = lib.playlistsIncludingEmpty();
        // One Readiness per request: the candidate rows, the pick tree and the three card groups
        // share its caches, so each playlist's tracks are resolved at most once for this page.
        Readiness readiness = new Readiness();
        DisplayFormats formats = DisplayFormats.current();
        List<Soiree> soirees = SoireeCatalog.soirees(tree);
        // The agenda splits the soirées against today's date from the injected clock.
        SoireeAgenda agenda = SoireeAgenda.of(soirees, LocalDate.now(clock));

        // Every source playlist of the lib (without the already-dropped ones) + its parent path
        List<SoireesView.PlaylistRowView> playlists = new ArrayList<>();
        for (PlaylistTreeNode p : SoireeCatalog.copyCandidates(tree)) {
            playlists.add(SoireesView.row(p, path(tree, p.id()), readiness.of(p.id())));
        }

        Map<String, Object> params = new HashMap<>();
        params.put("upcoming", cards(agenda.upcoming(), readiness, formats));
        params.put("undated", cards(agenda.undated(), readiness, formats));
        params.put("past", cards(agenda.past(), readiness, formats));
        params.put("playlists", playlists);
        // Nothing is excluded by name on the list page, and readiness::of supplies each node's
        // gauge from the shared cache.
        List<SoireesView.PickNode> pickTree = SoireesView.pickTree(tree, List.of(), readiness::of);
        params.put("pickTree", pickTree);
        params.put("pickable", SoireesView.pickable(pickTree));
        params.put("folderPrefix", SoireesView.folderPath(""));
        // The creation form opens only when the query parameter is exactly "1"; any other value or
        // its absence gives false.
        params.put("openNew", "1".equals(ctx.queryParam("new")));
        // The sharing handler receives the same map before rendering, so whatever it puts there
        // reaches the template too.
        sharing.listParams(ctx, tree, params);
        JteRenderer.render(templates, ctx, "soirees/index.jte", params);
    }

    public void handleSoiree(Context ctx) {
        TrackLibrary lib = library.get();
        if (!available(lib)) {
            ctx.status(404).result(Messages.t("soirees.unavailable"));
            return;
        }
        PlaylistTree tree = lib.playlistsIncludingEmpty();
        // An unknown id gets its own not_found message, which differs from the unavailable one
        // above.
        Optional<Soiree> found = SoireeCatalog.find(tree, ctx.pathParam("id"));
        if (found.isEmpty()) {
            ctx.status(404).result(Messages.t("soirees.not_found"));
            return;
        }
        Soiree soiree = found.get();
        Readiness readiness = new Readiness();
        DisplayFormats formats = DisplayFormats.current();
        // Evaluating the whole soirée also fills the per-playlist cache, so the row loop below
        // reuses those results instead of recomputing them.
        PlaylistReadiness all = readiness.ofSoiree(soiree);
        SoireesView.SoireeCardView card =
                SoireesView.card(soiree, all, readiness.cache, formats::soireeDate);

        List<SoireesView.PlaylistRowView> rows = new ArrayList<>();
        for (PlaylistTreeNode p : soiree.playlists()) {
            // Rows get an empty path because each copy already sits inside the soirée folder.
            rows.add(SoireesView.row(p, "", readiness.of(p.id())));
        }

        // In add mode, the source playlists (not already dropped) are offered.
        List<SoireesView.PickNode> pickTree = SoireesView.pickTree(tree, playlistNames(soiree), readiness::of);
        // Whether the launcher is supported is asked on every render, through a fresh supplier
        // call.
        RekordboxEndView end = new RekordboxEndView(
                SoireesView.endSub(all),
                SoireesView.guideTarget(soiree.folderName()),
                true,
                launcher.get().supported());

        Map<String, Object> params = new HashMap<>();
        params.put("soiree", soiree);
        params.put("card", card);
        params.put("readiness", all);
        params.put("rows", rows);
        params.put("pickTree", pickTree);
        params.put("pickable", SoireesView.pickable(pickTree));
        params.put("end", end);
        params.put("folderPath", SoireesView.folderPath(soiree.folderName()));
        params.put("isoDate", soiree.name().isoDate());
        // Displayed date = same logic as the list (date badge / "No date" if not parsed)
        params.put("dateSub", soiree.name().date().isPresent()
                ? formats.soireeDate(soiree.name())
                : Messages.t("soirees.no_date"));
        sharing.soireeParams(ctx, tree, soiree, card.meta(), params);
        JteRenderer.render(templates, ctx, "soirees/soiree.jte", params);
    }

    /**
     * Soirées block of the home page: up to 5 upcoming cards (dated, then undated), the 3 first
     * past ones, and the total count.
     */
    public HomeView.Soirees homeSoirees() {
        // Without soirée support the home block is the NONE constant, never an empty list of
        // cards.
        TrackLibrary lib = library.get();
        if (!available(lib)) {
            return HomeView.Soirees.NONE;
        }
        List<Soiree> soirees = SoireeCatalog.soirees(lib.playlistsIncludingEmpty());
        SoireeAgenda agenda = SoireeAgenda.of(soirees, LocalDate.now(clock));
        Readiness readiness = new Readiness();
        DisplayFormats formats = DisplayFormats.current();
        // Upcoming = next sets (dated, then undated "to date"): up to 5, as in "Upcoming set(s)"
        List<Soiree> next = new ArrayList<>(agenda.upcoming());
        // Undated soirées are appended after the dated upcoming ones, so the dated ones fill the
        // cap first. With 3 upcoming, 4 undated and a cap of 5, the block shows the 3 dated then
        // the first 2 undated.
        next.addAll(agenda.undated());
        List<HomeView.UpcomingSoiree> upcoming = new ArrayList<>();
        // Math.min keeps subList in range when there are fewer soirées than the cap; an empty list
        // gives subList(0, 0), so no cards.
        for (Soiree s : next.subList(0, Math.min(next.size(), HomeView.MAX_UPCOMING))) {
            PlaylistReadiness all = readiness.ofSoiree(s);
            upcoming.add(new HomeView.UpcomingSoiree(
                    SoireesView.card(s, all, readiness.cache, formats::soireeDate),
                    all.total(), all.ready(), s.name().date().isPresent()));
        }
        // Past soirées keep the agenda's order and are cut to MAX_PAST the same way.
        List<Soiree> past = agenda.past()
                .subList(0, Math.min(agenda.past().size(), HomeView.MAX_PAST));
        // The count is all soirées, not just the cards shown.
        return new HomeView.Soirees(true, upcoming,
                cards(past, readiness, formats), soirees.size());
    }

    /**
     * The detail page link of the next soirée, if there is one. Same date/order logic as the
     * upcoming soirées of the home page.
     */
    public Optional<String> nextSoireeHref() {
        TrackLibrary lib = library.get();
        if (!available(lib)) {
            return Optional.empty();
        }
        SoireeAgenda agenda = SoireeAgenda.of(SoireeCatalog.soirees(lib.playlistsIncludingEmpty()),
                LocalDate.now(clock));
        // Same ordering as homeSoirees, so an undated soirée is returned only when no dated
        // upcoming one exists.
        List<Soiree> next = new ArrayList<>(agenda.upcoming());
        next.addAll(agenda.undated());
        return next.isEmpty()
                ? Optional.empty()
                : Optional.of(SoireesView.soireeHref(next.getFirst().id()));
    }

    /** Soirées for the global search: title + date + detail link. */
    public List<HomeSuggestWebHandler.Named> searchableSoirees() {
        TrackLibrary lib = library.get();
        if (!available(lib)) {
            return List.of();
        }
        DisplayFormats formats = DisplayFormats.current();
        List<HomeSuggestWebHandler.Named> out = new ArrayList<>();
        // One entry per soirée, in catalog order, whether or not its name carries a date.
        for (Soiree s : SoireeCatalog.soirees(lib.playlistsIncludingEmpty())) {
            out.add(new HomeSuggestWebHandler.Named(
                    s.name().title(), formats.soireeDate(s.name()),
                    SoireesView.soireeHref(s.id())));
        }
        return out;
    }

    /**
     * Playlists for the global search: those NOT copied into a soirée, each tagged with its
     * parent path so the same-named ones are distinguished. Empty if the library does not
     * expose playlists. Links to the tracks view filtered on the playlist.
     */
    public List<HomeSuggestWebHandler.Named> searchablePlaylists() {
        TrackLibrary lib = library.get();
        // Gated on the PLAYLISTS capability rather than on soirée support. With no soirées in the
        // tree, nothing is excluded below.
        if (lib == null || !lib.capabilities().has(LibraryCapability.PLAYLISTS)) {
            return List.of();
        }
        PlaylistTree tree = lib.playlistsIncludingEmpty();
        // Ids of every playlist inside any soirée; matching is by id, so a source playlist with
        // the same name as a copy still appears.
        Set<String> copies = new HashSet<>();
        for (Soiree s : SoireeCatalog.soirees(tree)) {
            s.playlists().forEach(p -> copies.add(p.id()));
        }
        List<HomeSuggestWebHandler.Named> out = new ArrayList<>();
        for (PlaylistTreeNode p : tree.allPlaylists()) {
            if (copies.contains(p.id())) {
                continue;
            }
            String parent = path(tree, p.id());
            // The id is form-encoded for the query string, so a space becomes "+".
            out.add(new HomeSuggestWebHandler.Named(p.name(), parent,
                    "/tracks?playlist=" + URLEncoder.encode(p.id(),
                            StandardCharsets.UTF_8)));
        }
        return out;
    }

    public void handleCreate(Context ctx) {
        TrackLibrary lib = library.get();
        if (!available(lib)) {
            ctx.status(404).result(Messages.t("soirees.unavailable"));
            return;
        }
        // Flexible name: title required, date optional.
        String folderName;
        // An IllegalArgumentException from folderName is answered as a missing title with a 400.
        try {
            folderName = folderName(ctx);
        } catch (IllegalArgumentException ex) {
            ctx.status(400).contentType("text/plain").result(Messages.t("soirees.name_required"));
            return;
        }
        PlaylistTree tree = lib.playlistsIncludingEmpty();
        // Null means an unknown or forbidden id. An empty pick is allowed here, so a soirée can be
        // created with no copies.
        List<String> picked = pickedPlaylists(ctx, tree);
        if (picked == null) {
            ctx.status(400).contentType("text/plain").result(Messages.t("soirees.bad_playlist"));
            return;
        }
        // Soirées are grouped under a "Soirées" root folder, created once at need
        final String[] created = new String[1];
        long start = System.nanoTime();
        // The lambda cannot assign a local, so the new soirée id goes through the one-slot created
        // array for the redirect below.
        boolean ok = write(ctx, () -> {
            // The root lookup uses the tree read before the write. When no root folder exists, one
            // named "Soirées" is created with an empty parent, then the soirée folder goes under
            // it.
            String rootId = SoireeCatalog.rootFolder(tree).map(PlaylistTreeNode::id).orElse(null);
            if (rootId == null) {
                rootId = lib.writer().applyPlaylistMutation(
                        new PlaylistMutation.CreateFolder("Soirées", "")).createdId();
            }
            String soireeId = lib.writer().applyPlaylistMutation(
                    new PlaylistMutation.CreateFolder(folderName, rootId)).createdId();
            // Copies are made in pickedPlaylists order, each into the new soirée folder.
            for (String playlistId : picked) {
                lib.writer().applyPlaylistMutation(
                        new PlaylistMutation.CopyPlaylist(playlistId, soireeId, null));
            }
            created[0] = soireeId;
        });
        // On failure write() has already dealt with the response, so no redirect is sent.
        if (!ok) {
            return;
        }
        // One time-saved mark per soirée, whatever the number of copies.
        TimeSavedMarks.mark(ctx, TimeSavedAction.SOIREE_CREATED, 1);
        DiggoLog.info(log, DiggoLog.Kind.LIBRARY,
                "Soirée created with {} playlist copy(ies) in {} ms",
                picked.size(), (System.nanoTime() - start) / 1_000_000L);
        ctx.redirect(SoireesView.soireeHref(created[0]));
    }

    public void handleRename(Context ctx) {
        // requireSoiree has already answered 404 when the result is empty, so the handler just
        // returns.
        Optional<Soiree> soiree = requireSoiree(ctx);
        if (soiree.isEmpty()) {
            return;
        }
        String folderName;
        try {
            folderName = folderName(ctx);
        } catch (IllegalArgumentException ex) {
            ctx.status(400).contentType("text/plain").result(Messages.t("soirees.name_required"));
            return;
        }
        String id = soiree.get().id();
        // The writer is fetched again from the supplier inside the operation. The redirect reuses
        // the same id after the rename.
        if (write(ctx, () -> library.get().writer().applyPlaylistMutation(
                new PlaylistMutation.Rename(id, folderName)))) {
            DiggoLog.info(log, DiggoLog.Kind.LIBRARY, "Soirée renamed");
            ctx.redirect(SoireesView.soireeHref(id));
        }
    }

    public void handleDelete(Context ctx) {
        Optional<Soiree> soiree = requireSoiree(ctx);
        if (soiree.isEmpty()) {
            return;
        }
        String id = soiree.get().id();
        // Copies are counted before the delete, since the soirée folder is gone afterwards.
        int copies = soiree.get().playlists().size();
        if (write(ctx, () -> library.get().writer().applyPlaylistMutation(
                new PlaylistMutation.DeleteFolder(id)))) {
            DiggoLog.info(log, DiggoLog.Kind.LIBRARY,
                    "Soirée deleted with {} playlist copy(ies) (soft-delete)", copies);
            ctx.redirect("/soirees");
        }
    }

    public void handleAddPlaylists(Context ctx) {
        Optional<Soiree> soiree = requireSoiree(ctx);
        if (soiree.isEmpty()) {
            return;
        }
        // The tree is read again here, separately from the read inside requireSoiree.
        PlaylistTree tree = library.get().playlistsIncludingEmpty();
        List<String> picked = pickedPlaylists(ctx, tree);
        // Unlike creation, an empty pick is refused because there would be nothing to add.
        if (picked == null || picked.isEmpty()) {
            ctx.status(400).contentType("text/plain").result(Messages.t("soirees.bad_playlist"));
            return;
        }
        // A playlist already copied in this set is ignored (not duplicated)
        List<String> names = playlistNames(soiree.get());
        // Playlists whose name matches a copy already in this soirée (by SoireeCatalog.sameName)
        // are dropped; ids not found in the tree are kept. With "Warmup" already present and
        // "Warmup" and "Peak" picked, only "Peak" is copied.
        picked = picked.stream()
                .filter(pid -> tree.findById(pid).map(n -> !alreadyIn(names, n.name())).orElse(true))
                .toList();
        // When every pick was filtered out, the 400 uses the already_in_soiree message rather than
        // bad_playlist.
        if (picked.isEmpty()) {
            ctx.status(400).contentType("text/plain").result(Messages.t("soirees.already_in_soiree"));
            return;
        }
        // Reassigning picked made it not effectively final, so the lambda captures this final
        // copy.
        final List<String> toCopy = picked;
        String id = soiree.get().id();
        long start = System.nanoTime();
        if (write(ctx, () -> {
            for (String playlistId : toCopy) {
                library.get().writer().applyPlaylistMutation(
                        new PlaylistMutation.CopyPlaylist(playlistId, id, null));
            }
        })) {
            // The mark counts each playlist actually copied, after the name filter.
            TimeSavedMarks.mark(ctx, TimeSavedAction.PLAYLIST_ADDED_TO_SOIREE,
                    toCopy.size());
            DiggoLog.info(log, DiggoLog.Kind.LIBRARY,
                    "{} playlist(s) copied into a soirée in {} ms",
                    toCopy.size(), (System.nanoTime() - start) / 1_000_000L);
            ctx.redirect(SoireesView.soireeHref(id));
        }
    }

    public void handleRemovePlaylist(Context ctx) {
        Optional<Soiree> soiree = requireSoiree(ctx);
        if (soiree.isEmpty()) {
            return;
        }
        String playlistId = ctx.pathParam("playlistId");
        // Only a playlist copy of the set is deletable (not the source library, not even
        // another set)
        boolean inSoiree = soiree.get().playlists().stream()
                .anyMatch(p -> p.id().equals(playlistId));
        // Ids are compared exactly against this soirée's own copies. A miss answers 404 with the
        // not_found message, so source playlists and other soirées' copies cannot be deleted
        // through this route.
        if (!inSoiree) {
            ctx.status(404).result(Messages.t("soirees.not_found"));
            return;
        }
        String id = soiree.get().id();
        if (write(ctx, () -> library.get().writer().applyPlaylistMutation(
                new PlaylistMutation.DeletePlaylist(playlistId)))) {
            DiggoLog.info(log, DiggoLog.Kind.LIBRARY,
                    "Playlist copy removed from a soirée (soft-delete)");
            ctx.redirect(SoireesView.soireeHref(id));
        }
    }

    /** Shares the soirée through the sharing handler. */
    public void handleShare(Context ctx) {
        // Absence has already been answered by requireSoiree; only a found soirée reaches the
        // sharing handler.
        Optional<Soiree> soiree = requireSoiree(ctx);
        if (soiree.isPresent()) {
            sharing.handleShare(ctx, soiree.get());
        }
    }

    /** Receives a shared soirée through the sharing handler. */
    public void handleReceive(Context ctx) {
        // Only availability is checked here, since receiving does not target an existing soirée
        // id.
        if (!available(library.get())) {
            ctx.status(404).result(Messages.t("soirees.unavailable"));
            return;
        }
        sharing.handleReceive(ctx);
    }

    /** "Open Rekordbox": a failure stays graceful. */
    public void handleOpenRekordbox(Context ctx) {
        // Any RuntimeException from the launcher is logged at debug and turned into FAILED, so the
        // request still gets a normal JSON answer.
        RekordboxLauncher.Result result;
        try {
            result = launcher.get().launch();
        } catch (RuntimeException ex) {
            log.debug("Rekordbox launcher threw: {}", ex.getMessage());
            result = RekordboxLauncher.Result.FAILED;
        }
        // The body is built by concatenation; an enum constant name is a Java identifier, so it
        // needs no JSON escaping.
        ctx.contentType("application/json").result("{\"result\":\"" + result.name() + "\"}");
    }

    /**
     * Runs one write operation for a route and tells the caller whether to go on. It returns false
     * when the write helper reports false, adding nothing to the response. An
     * IllegalArgumentException becomes a logged 400 with the write_failed message. Only on success
     * is the after-write refresh run, with no write effects, before true is returned.
     */
    private boolean write(Context ctx, WriteCoordinator.WriteOperation op) {
        try {
            if (!webWrites.run(ctx, WriteResponse.PLAIN, log, op)) {
                return false;
            }
        } catch (IllegalArgumentException ex) {
            log.warn("Soirée write refused: {}", ex.getMessage());
            ctx.status(400).contentType("text/plain").result(Messages.t("soirees.write_failed"));
            return false;
        }
        afterWriteRefresh.afterWrite(WriteEffects.NONE);
        return true;
    }

    /**
     * Shared lookup for routes that target one soirée. Both failure cases write a 404 themselves,
     * so callers only need to return on empty.
     */
    private Optional<Soiree> requireSoiree(Context ctx) {
        TrackLibrary lib = library.get();
        if (!available(lib)) {
            ctx.status(404).result(Messages.t("soirees.unavailable"));
            return Optional.empty();
        }
        Optional<Soiree> soiree = SoireeCatalog.find(lib.playlistsIncludingEmpty(), ctx.pathParam("id"));
        if (soiree.isEmpty()) {
            ctx.status(404).result(Messages.t("soirees.not_found"));
        }
        return soiree;
    }

    /**
     * A missing or unparsable date becomes null, giving an undated name. Callers treat an
     * IllegalArgumentException from here as a missing title.
     */
    private static String folderName(Context ctx) {
        LocalDate date = SoireeName.parseDateInput(ctx.formParam("date")).orElse(null);
        return SoireeName.format(date, ctx.formParam("name"));
    }

    /** Picked track sources; null if a `playlistId` is unknown or a forbidden source. */
    private static List<String> pickedPlaylists(Context ctx, PlaylistTree tree) {
        // The LinkedHashSet drops duplicate ids, and blank or null entries are removed before
        // checking.
        Set<String> wanted = new LinkedHashSet<>(ctx.formParams("playlistIds"));
        wanted.removeIf(s -> s == null || s.isBlank());
        List<String> allowed = SoireeCatalog.copyCandidates(tree).stream()
                .map(PlaylistTreeNode::id).toList();
        // Every wanted id must be a copy candidate, otherwise the whole pick is refused with null.
        // An empty pick passes, because containsAll of nothing is true.
        if (!allowed.containsAll(wanted)) {
            return null;
        }
        // The result follows the candidates' order, not the form's: a form of [b, a, b] with
        // candidates [a, b, c] gives [a, b].
        return allowed.stream().filter(wanted::contains).toList();
    }

    /**
     * Name equality is decided by SoireeCatalog.sameName, not by plain string equality.
     */
    private static boolean alreadyIn(List<String> names, String name) {
        return names.stream().anyMatch(m -> SoireeCatalog.sameName(m, name));
    }

    private static List<String> playlistNames(Soiree soiree) {
        return soiree.playlists().stream().map(PlaylistTreeNode::name).toList();
    }

    /**
     * Each card evaluates its soirée through the shared Readiness, so playlists already seen on
     * the page reuse their cached values.
     */
    private List<SoireesView.SoireeCardView> cards(List<Soiree> soirees, Readiness readiness,
                                                   DisplayFormats formats) {
        List<SoireesView.SoireeCardView> out = new ArrayList<>();
        for (Soiree s : soirees) {
            out.add(SoireesView.card(s, readiness.ofSoiree(s), readiness.cache, formats::soireeDate));
        }
        return out;
    }

    /** Parent path of a playlist, or source-library root (empty). */
    private static String path(PlaylistTree tree, String id) {
        // With no folder path the playlist is at the library root and gets "". Otherwise
        // separators are swapped: "Techno / Warmup" becomes "Techno › Warmup".
        String path = tree.folderPath(id);
        return path == null ? "" : path.replace(" / ", " › ");
    }

    /**
     * Per-render readiness evaluator, memoized by playlist id: rows, pick tree, cards and
     * gauges of the same page share the same computed {@link PlaylistReadiness}.
     */
    private final class Readiness {

        /**
         * Per-playlist readiness keyed by id; it is also handed to the card views.
         */
        final Map<String, PlaylistReadiness> cache = new HashMap<>();
        final Map<String, List<Track>> tracks = new HashMap<>();
        /**
         * The Diggoscore inclusion settings are read once, when this evaluator is created, and
         * used for every evaluation it makes.
         */
        final DiggoscoreInclusion inclusion =
                DiggoscoreInclusion.from(SettingsHolder.get().getDiggoscore());

        /** Resolved playlist tracks, memoized. */
        List<Track> tracksOf(String playlistId) {
            // Each playlist's tracks are fetched from the browser service at most once per
            // evaluator.
            return tracks.computeIfAbsent(playlistId, id -> browser.get().tracksOf(id));
        }

        PlaylistReadiness of(String playlistId) {
            // The probe is built from the playlist's own track list and then evaluates that same
            // list.
            return cache.computeIfAbsent(playlistId, id -> {
                List<Track> list = tracksOf(id);
                return new PlaylistReadinessService(probes.apply(list))
                        .evaluate(list, inclusion);
            });
        }

        /**
         * Readiness of a whole set, evaluated over all its playlists together.
         */
        PlaylistReadiness ofSoiree(Soiree soiree) {
            // The set-level result is not cached: every call rebuilds the per-playlist lists and a
            // flattened list of all tracks, builds one probe over the flattened list, and
            // evaluates the lists together.
            List<List<Track>> lists = new ArrayList<>();
            List<Track> flat = new ArrayList<>();
            for (PlaylistTreeNode p : soiree.playlists()) {
                of(p.id()); // fills the per-playlist cache for this playlist
                List<Track> list = tracksOf(p.id());
                lists.add(list);
                flat.addAll(list);
            }
            return new PlaylistReadinessService(probes.apply(flat))
                    .evaluateAll(lists, inclusion);
        }
    }
}
