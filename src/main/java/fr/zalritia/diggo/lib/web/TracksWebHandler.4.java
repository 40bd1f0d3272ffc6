package fr.zalritia.diggo.lib.web;
import fr.zalritia.diggo.core.CleanupSimilarityIndex;
import fr.zalritia.diggo.core.FreeSyncedFilter;
import fr.zalritia.diggo.core.QueryFacets;
import fr.zalritia.diggo.core.ScoreWarnToken;
import fr.zalritia.diggo.core.SimilarCriteria;
import fr.zalritia.diggo.core.SortKey;
import fr.zalritia.diggo.core.SortParser;
import fr.zalritia.diggo.core.TracksBrowserService;
import fr.zalritia.diggo.core.cleaning.DiggoscoreFamily;
import fr.zalritia.diggo.core.cleaning.DiggoscoreInclusion;
import fr.zalritia.diggo.core.cleaning.LibraryWarmup;
import fr.zalritia.diggo.core.license.LicenseService;
import fr.zalritia.diggo.lib.library.FilesystemSidebarIds;
import fr.zalritia.diggo.lib.library.PlaylistMutation;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.model.PlaylistTree;
import fr.zalritia.diggo.lib.model.PlaylistTreeNode;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.DiggoSettingsWriter;
import fr.zalritia.diggo.lib.settings.EffectivePaths;
import fr.zalritia.diggo.lib.settings.SettingsHolder;
import fr.zalritia.diggo.lib.write.NamingTemplate;

import gg.rentaren.TemplateEngine;

import io.javalin.http.Context;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TracksWebHandler {

    private static final Logger log = LoggerFactory.getLogger(TracksWebHandler.class);

    private final Supplier<TrackLibrary> library;
    private final TemplateEngine templates;
    private final WebWriteSupport webWrites;
    private final Supplier<TracksBrowserService> browser;
    private final Supplier<TrackListCache> trackListCache;
    private final RecentPlaylistsStore recentPlaylistsStore;
    private final CueDataJson cueDataJson;
    private final LicenseService licenseService;
    private final CleanupSimilarityIndex similarityIndex;
    private final Supplier<LibraryWarmup> libraryWarmup;

    record TracksBrowseResult(
            String query,
            String queryEncoded,
            String browseQuery,
            String sortParam,
            String dirParam,
            String highlightId,
            int page,
            int totalPages,
            int filteredSize,
            List<Track> pageItems,
            List<SortKey> sortKeys,
            Map<String, List<String>> cueGrids,
            Map<String, String> cueDatas,
            Set<String> playableIds
    ) {}

    /**
     * Adds the catalog root id of the given source to the expanded ids; returns the set
     * unchanged when no source id is given.
     */
    static Set<String> withCatalogRootExpanded(Set<String> expanded, String sourceId) {
        if (sourceId == null || sourceId.isBlank()) {
            return expanded;
        }
        LinkedHashSet<String> ids = new LinkedHashSet<>(expanded);
        // The root id is built as the stripped source id followed by ":root". For example, " usb1
        // " becomes "usb1:root".
        ids.add(sourceId.strip() + ":root");
        // Returns an immutable copy. The input set itself is returned unchanged only when there is
        // no source id.
        return Set.copyOf(ids);
    }

    /**
     * Ancestor ids of {@code selectedId} in the current tree, plus the selected node itself
     * when it is a folder that still contains children.
     */
    static Set<String> expandedFolderIds(PlaylistTree tree, String selectedId) {
        Optional<PlaylistTreeNode> selected = tree.findById(selectedId);
        if (selected.isEmpty()) {
            // An unknown id still yields whatever ancestors the tree reports for it, and the node
            // itself is never added.
            return Set.copyOf(tree.ancestorIds(selectedId));
        }
        PlaylistTreeNode node = selected.get();
        ArrayList<String> ids = new ArrayList<>(tree.ancestorIds(node.id()));
        // An empty folder is left collapsed so the tree does not show an expanded folder with
        // nothing under it.
        if (node.isFolder() && !node.children().isEmpty()) {
            ids.add(node.id());
        }
        return Set.copyOf(ids);
    }

    /** Adds the column facets for the table header to the template params. */
    private static Map<String, Object> withColumnFacets(Map<String, Object> params, QueryFacets facets) {
        params.put("columnFacets", facets);
        return params;
    }

    /** Whether tracks can be removed from the given playlist (plain playlists only). */
    void putPlaylistRemoval(Map<String, Object> params, String playlistId) {
        // Every key is reset to a non-removable default first, so the template always sees all
        // three keys even when the method returns early.
        params.put("playlistRemovable", false);
        params.put("playlistRemovableId", "");
        params.put("playlistName", "");
        if (playlistId == null || playlistId.isBlank() || "__all__".equals(playlistId)) {
            return;
        }
        Optional<PlaylistTreeNode> node = library.get().playlistsIncludingEmpty().findById(playlistId);
        // Removal is offered only for plain playlists. Folders and smart playlists stay
        // non-removable, as do ids that cannot be found.
        if (node.isPresent() && !node.get().isFolder() && !node.get().isSmartPlaylist()) {
            params.put("playlistRemovable", true);
            params.put("playlistRemovableId", playlistId);
            params.put("playlistName", node.get().name());
        }
    }

    Map<String, Object> toTracksTableParams(TracksBrowseResult result, String playlistId, String folderId) {
        Map<String, Object> params = new HashMap<>();
        params.put("tracks", result.pageItems());
        params.put("query", result.query());
        params.put("queryEncoded", result.queryEncoded());
        params.put("browseQuery", result.browseQuery());
        params.put("page", result.page());
        params.put("totalPages", result.totalPages());
        params.put("total", result.filteredSize());
        params.put("cueGrids", result.cueGrids());
        params.put("cueDatas", result.cueDatas());
        params.put("playableIds", result.playableIds());
        params.put("missingFileIds", TrackFilePresence.missingIds(result.pageItems()));
        params.put("scoreHints", scoreHintsFor(result.pageItems()));
        params.put("sortKeys", result.sortKeys());
        params.put("sortParam", result.sortParam());
        params.put("dirParam", result.dirParam());
        // A blank playlist id is still put into the params here, unlike the folder id below, which
        // is only added when it is non-blank.
        if (playlistId != null && !"__all__".equals(playlistId)) {
            params.put("playlistId", playlistId);
        }
        putPlaylistRemoval(params, playlistId);
        if (folderId != null && !folderId.isBlank()) {
            params.put("folderId", folderId);
        }
        params.put("highlightId", result.highlightId());
        params.put("pageFn", "triggerPage");
        return params;
    }

    /** Score hints of a single track, or none when the track is missing or has none. */
    private TrackScoreHints scoreHintsForTrack(Track track) {
        if (track == null) {
            return TrackScoreHints.none();
        }
        // Computes hints for a one-track page and falls back to none when the resolver has no
        // entry for that id.
        return scoreHintsFor(List.of(track)).getOrDefault(track.id(), TrackScoreHints.none());
    }

    /** Per-row score warnings for the given tracks, keyed by track id. */
    private Map<String, TrackScoreHints> scoreHintsFor(List<Track> pageItems) {
        DiggoSettings settings = SettingsHolder.get();
        DiggoscoreInclusion inclusion = DiggoscoreInclusion.from(settings.getDiggoscore());
        String tmpl = settings.getRename().getTemplate();
        // A null or blank rename template falls back to the default naming template.
        NamingTemplate naming = tmpl != null && !tmpl.isBlank()
                ? NamingTemplate.of(tmpl)
                : NamingTemplate.defaultTemplate();
        // Duplicates come from the similarity snapshot; none are flagged while it is not ready.
        Set<String> duplicates = inclusion.includes(DiggoscoreFamily.DUPLICATES)
                ? duplicateTrackIdsFromSnapshot()
                : Set.of();
        Set<String> missingArtwork = inclusion.includes(DiggoscoreFamily.ARTWORK)
                ? missingArtworkIdsForPage(pageItems)
                : Set.of();
        return TrackScoreHintsResolver.forPage(
                pageItems, inclusion, naming, EffectivePaths.of(settings).musicRoot(), duplicates, missingArtwork);
    }

    private Set<String> missingArtworkIdsForPage(List<Track> pageItems) {
        LibraryWarmup warmup = libraryWarmup.get();
        // With no warmup, or an empty page, no track is flagged as missing artwork.
        if (warmup == null || pageItems == null || pageItems.isEmpty()) {
            return Set.of();
        }
        List<String> ids = pageItems.stream()
                .filter(t -> t != null && t.id() != null)
                .map(Track::id)
                .toList();
        return warmup.missingArtworkAmong(ids);
    }

    /**
     * Ids of the tracks in duplicate groups of at least two members. Returns an empty set
     * while the similarity snapshot is not ready.
     */
    private Set<String> duplicateTrackIdsFromSnapshot() {
        CleanupSimilarityIndex.Snapshot snap = similarityIndex.snapshot();
        if (!snap.ready()) {
            return Set.of();
        }
        Set<String> ids = new HashSet<>();
        for (List<Track> group : snap.duplicateGroups()) {
            // Groups with fewer than two members are not duplicates, so none of their tracks are
            // flagged.
            if (group != null && group.size() >= 2) {
                for (Track t : group) {
                    if (t != null && t.id() != null) {
                        ids.add(t.id());
                    }
                }
            }
        }
        // Returns an immutable copy, so callers cannot change the set that was built here.
        return Set.copyOf(ids);
    }

    /** Apply the active filter + score-warn facets to the current playlist/folder base. */
    private List<Track> matchingTracks(String playlistIdParam, String folderIdParam, QueryFacets facets) {
        return matchingTracks(playlistIdParam, folderIdParam, facets, null);
    }

    /**
     * As {@link #matchingTracks(String, String, QueryFacets)}, but when the session id names a
     * session track list, that list is the base instead of the playlist/folder.
     */
    private List<Track> matchingTracks(String playlistIdParam, String folderIdParam, QueryFacets facets, String sessionId) {
        List<Track> all = trackListCache.get().allTracks();
        // An existing session list replaces the playlist or folder as the base. The playlist and
        // folder parameters are then ignored, although the facets still apply.
        List<Track> base = SessionTrackList.of(sessionId, all)
                .orElseGet(() -> resolveBase(playlistIdParam, folderIdParam, all));
        // Score-warn tokens are applied separately against the score hints, so strip them
        // before filtering.
        List<Track> filtered = browser.get().filter(base, ScoreWarnToken.withoutScore(facets));
        // The score-warn modes are applied after the text filter, and score hints are computed
        // only for the rows that survived it. Reordering these steps would compute hints for
        // tracks that are about to be dropped.
        filtered = ScoreWarnFilter.apply(filtered, ScoreWarnToken.modesOf(facets), this::scoreHintsFor);
        // The free-synced filter runs last, on what remains, using the current set of free-synced
        // track ids from the license service.
        return FreeSyncedFilter.apply(filtered, facets, licenseService.freeSyncedTrackIds());
    }

    /** Track ids matching the active filter (capped) -- for check-all-across-pages. */
    public void handleTrackIds(Context ctx) {
        QueryFacets facets = facetsFrom(ctx);
        String playlistParam = blankToNull(ctx.queryParam("playlist"));
        String folderParam = blankToNull(ctx.queryParam("folder"));
        // Reject unknown playlist ids, folders used as playlists and unknown folder ids.
        if (playlistParam != null) {
            Optional<PlaylistTreeNode> node = browser.get().playlistTreeIncludingEmpty().findById(playlistParam);
            if (node.isEmpty() || node.get().isFolder()) {
                ctx.status(404).result(Messages.t("playlists.not_found"));
                return;
            }
        } else if (folderParam != null) {
            if (!FilesystemSidebarIds.isFolderBrowseId(folderParam)
                    || library.get().resolveBrowseFolder(folderParam).isEmpty()) {
                ctx.status(404).result(Messages.t("playlists.not_found"));
                return;
            }
        }
        List<String> ids = matchingTracks(
                        playlistParam != null ? playlistParam : "__all__",
                        playlistParam == null ? folderParam : null,
                        facets,
                        blankToNull(ctx.queryParam("session")))
                .stream().map(Track::id).limit(5000).toList();
        // Builds the JSON by hand; only backslash and double quote are escaped in each id, so any
        // control characters in an id are copied into the output unchanged.
        StringBuilder json = new StringBuilder("{\"ids\":[");
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) {
                json.append(',');
            }
            json.append('"')
                    .append(ids.get(i).replace("\\", "\\\\").replace("\"", "\\\""))
                    .append('"');
        }
        ctx.contentType("application/json").result(json.append("]}").toString());
    }

    /**
     * Filters, sorts and pages the tracks of the requested playlist, folder or session
     * for the track table.
     */
    private TracksBrowseResult browseTracks(Context ctx, String playlistIdParam, String folderIdParam, QueryFacets facets) {
        boolean allTracks = (playlistIdParam == null || playlistIdParam.isBlank()
                || "__all__".equals(playlistIdParam))
                && (folderIdParam == null || folderIdParam.isBlank());
        // A session id only counts when it names an existing session track list.
        String sessionId = blankToNull(ctx.queryParam("session"));
        // Looks the session up against an empty track list. The only question here is whether the
        // id names a session list, so the sort defaults below can keep that list's order; its
        // contents are resolved later in matchingTracks.
        boolean sessionScoped = sessionId != null && SessionTrackList.of(sessionId, List.of()).isPresent();
        String sortParam;
        String dirParam;
        // An explicit sort parameter always wins, even an empty one. A missing "dir" becomes "",
        // which is handed to SortParser as it is.
        if (ctx.queryParam("sort") != null) {
            sortParam = ctx.queryParam("sort");
            dirParam = ctx.queryParam("dir") != null ? ctx.queryParam("dir") : "";
        } else if (sessionScoped) {
            // Keep the session's own order.
            sortParam = "";
            dirParam = "";
        } else if (allTracks) {
            // A free-text search on all tracks keeps the filter's order instead of the date-added
            // sort.
            if (facets.hasFreeText()) {
                // Free-text search: keep the filtered order.
                sortParam = "";
                dirParam = "";
            } else {
                // All tracks without a search: most recently added first.
                sortParam = "date_added";
                dirParam = "desc";
            }
        } else {
            sortParam = "";
            dirParam = "";
        }
        String highlightId = ctx.queryParam("highlight") != null ? ctx.queryParam("highlight") : "";
        // A page parameter that is missing or not an integer falls back to 0. Negative or
        // too-large values are passed on to page() unchanged.
        int page = ctx.queryParamAsClass("page", Integer.class).getOrDefault(0);
        List<SortKey> sortKeys = SortParser.parse(sortParam, dirParam);
        List<Track> filtered = matchingTracks(playlistIdParam, folderIdParam, facets, sessionId);
        List<Track> sorted = browser.get().sort(filtered, sortKeys);
        List<Track> pageItems = browser.get().page(sorted, page, 50);
        // The page count comes from the filtered size, not the page slice. With 120 matches and 50
        // per page this gives 3 pages, and the page index from the request defaults to 0.
        int totalPages = browser.get().pageCount(filtered.size(), 50);
        String remainder = facets.remainder();
        String queryEncoded = URLEncoder.encode(remainder, StandardCharsets.UTF_8);
        return new TracksBrowseResult(
                remainder,
                queryEncoded,
                facets.toUrlQueryString(),
                sortParam,
                dirParam,
                highlightId,
                page,
                totalPages,
                filtered.size(),
                pageItems,
                sortKeys,
                cueDataJson.grids(pageItems),
                cueDataJson.dataMap(pageItems),
                pageItems.stream().filter(TracksWebHandler::isPlayable).map(Track::id).collect(Collectors.toSet()));
    }

    /** Similar-track browser for the seed track given in the path. */
    public void handleSimilarBrowser(Context ctx) {
        String id = ctx.pathParam("id");
        Track source = library.get().trackById(id).orElse(null);
        if (source == null) {
            ctx.status(404);
            return;
        }
        renderSimilarBrowser(ctx, source, ctx.queryParam("playlist"));
    }

    /**
     * Entry point of the similar-track assistant. A folder opens it through the folder's
     * playlists, a non-empty playlist seeds it with its last track, and anything else
     * shows the seed picker.
     */
    public void handleAssistantEntry(Context ctx) {
        String playlistId = ctx.queryParam("playlist");
        if (playlistId != null && !playlistId.isBlank()) {
            PlaylistTree tree = browser.get().playlistTreeIncludingEmpty();
            Optional<PlaylistTreeNode> node = tree.findById(playlistId);
            // A folder id takes the folder path. Any other id, including one that is not in the
            // tree, falls through to tracksOf, and if that returns no tracks the seed picker is
            // shown.
            if (node.isPresent() && node.get().isFolder()) {
                openFolderAssistant(ctx, tree, playlistId);
                return;
            }
            List<Track> playlistTracks = browser.get().tracksOf(playlistId);
            if (!playlistTracks.isEmpty()) {
                // The playlist's last track is the seed here, while a folder seeds from the first
                // track of its first non-empty playlist.
                Track source = playlistTracks.get(playlistTracks.size() - 1);
                renderSimilarBrowser(ctx, source, playlistId);
                return;
            }
        }
        renderAssistantSeedPicker(ctx, playlistId);
    }

    /**
     * Opens the assistant for a folder: takes the folder's first 10 descendant playlists,
     * records them as recent, and seeds from the first track of the first non-empty one.
     * Without any track the seed picker is shown for the first playlist, or for the folder
     * itself when it has no playlists.
     */
    private void openFolderAssistant(Context ctx, PlaylistTree tree, String folderId) {
        // Only the first 10 descendant playlists are recorded and searched for a seed track; any
        // playlists after them are ignored here.
        List<PlaylistTreeNode> leaves = tree.descendantPlaylists(folderId)
                .stream()
                .limit(10)
                .toList();
        // Added in reverse so the first playlist is added last.
        for (int i = leaves.size() - 1; i >= 0; i--) {
            recentPlaylistsStore.add(leaves.get(i).id());
        }
        for (PlaylistTreeNode leaf : leaves) {
            List<Track> tracks = browser.get().tracksOf(leaf.id());
            if (!tracks.isEmpty()) {
                renderSimilarBrowser(ctx, tracks.get(0), leaf.id());
                return;
            }
        }
        // If no leaf has a track, the picker targets the first playlist. Only when the folder has
        // no playlists at all is the folder id itself used as the target.
        String seedTarget = leaves.isEmpty() ? folderId : leaves.get(0).id();
        renderAssistantSeedPicker(ctx, seedTarget);
    }

    /** Search results for the assistant's seed picker. */
    public void handleAssistantSeedSearch(Context ctx) {
        String q = ctx.queryParamAsClass("q", String.class).getOrDefault("");
        String playlistId = ctx.queryParamAsClass("playlist", String.class).getOrDefault("");
        // A blank query skips the search and returns no tracks; otherwise at most 20 matches are
        // returned.
        List<Track> matches = q.isBlank() ? List.of() : library.get().search(q, 20);
        Map<String, Object> params = new HashMap<>();
        params.put("tracks", matches);
        params.put("playlistId", playlistId);
        params.put("q", q);
        JteRenderer.render(templates, ctx, "playlists/_assistant_seed_results.jte", params);
    }

    /**
     * Adds the picked seed track to the given playlist, if any, and redirects to the
     * assistant for that track, keeping the playlist in the {@code playlist} parameter.
     */
    public void handleAssistantSeedPick(Context ctx) {
        // Demo mode refuses the request before any validation or write is attempted.
        if (webWrites.refuseIfDemo(ctx)) return;
        String trackId = ctx.formParam("trackId");
        String playlistId = ctx.formParam("playlist");
        if (trackId == null || trackId.isBlank()) {
            ctx.status(400).result(Messages.t("error.track_id_required"));
            return;
        }
        if (library.get().trackById(trackId).isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", trackId));
            return;
        }
        // The playlist id is stripped once and that same value is used for the existence check,
        // the write and the redirect, so padded input resolves consistently in all three.
        String effectivePlaylistId = playlistId == null ? "" : playlistId.strip();
        if (!effectivePlaylistId.isBlank()) {
            if (!library.get().playlistExists(effectivePlaylistId)) {
                ctx.status(404).result(Messages.t("error.playlist_not_found", effectivePlaylistId));
                return;
            }
            // The track is added to the playlist before the playlist is recorded as recent. If the
            // write fails, webWrites has already sent the response, so nothing is recorded and
            // there is no redirect.
            if (!webWrites.run(ctx, WriteResponse.PLAIN, log,
                    () -> library.get().writer().applyPlaylistMutation(
                            new PlaylistMutation.AddTrack(trackId, effectivePlaylistId)))) {
                return;
            }
            recentPlaylistsStore.add(effectivePlaylistId);
        }
        String location = "/playlists/assistant/" + trackId;
        if (!effectivePlaylistId.isBlank()) {
            // The playlist id is URL-encoded so that ids containing '&', '?' or spaces still
            // arrive as a single parameter.
            location = location + "?playlist="
                    + URLEncoder.encode(effectivePlaylistId, StandardCharsets.UTF_8);
        }
        ctx.redirect(location);
    }

    /** Renders the seed picker for the given playlist (empty when there is none). */
    private void renderAssistantSeedPicker(Context ctx, String playlistId) {
        String effectivePlaylistId = playlistId == null ? "" : playlistId;
        String playlistName = playlistDisplayName(effectivePlaylistId);
        Map<String, Object> params = new HashMap<>();
        params.put("playlistId", effectivePlaylistId);
        params.put("playlistName", playlistName);
        JteRenderer.render(templates, ctx, "playlists/_assistant_seed.jte", params);
    }

    /**
     * Renders the similar-track browser for {@code source}: the similar tracks are filtered,
     * sorted server-side via {@link SortParser} and paged. {@code pinnedPlaylistId} (possibly
     * null or blank) is the playlist shown beside the results.
     */
    private void renderSimilarBrowser(Context ctx, Track source, String pinnedPlaylistId) {
        SimilarCriteria criteria = SimilarCriteria.fromParams(flatQueryParams(ctx));
        QueryFacets facets = facetsFrom(ctx);
        String remainder = facets.remainder();
        String sortParam = ctx.queryParam("sort") != null ? ctx.queryParam("sort") : "";
        String dirParam = ctx.queryParam("dir") != null ? ctx.queryParam("dir") : "";
        int page = ctx.queryParamAsClass("page", Integer.class).getOrDefault(0);
        List<SortKey> sortKeys = SortParser.parse(sortParam, dirParam);
        // The hideInPlaylists value is passed through raw and may be null.
        List<Track> filtered = buildSimilarResults(source, criteria, facets, ctx.queryParam("hideInPlaylists"));
        List<Track> sorted = browser.get().sort(filtered, sortKeys);
        List<Track> pageItems = browser.get().page(sorted, page, 50);
        int totalPages = browser.get().pageCount(filtered.size(), 50);
        String effectivePinnedId = pinnedPlaylistId == null ? "" : pinnedPlaylistId;
        // Keep the pinned playlist in the recently opened playlists.
        if (!effectivePinnedId.isBlank()) {
            recentPlaylistsStore.add(effectivePinnedId);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("source", source);
        params.put("criteria", criteria);
        params.put("tracks", pageItems);
        params.put("displayQuery", criteria.toDisplayQuery(source));
        params.put("q", remainder);
        params.put("browseQuery", facets.toUrlQueryString());
        params.put("page", page);
        params.put("totalPages", totalPages);
        params.put("total", filtered.size());
        params.put("cueGrids", cueDataJson.grids(pageItems));
        params.put("cueDatas", cueDataJson.dataMap(pageItems));
        params.put("playableIds", pageItems.stream().filter(TracksWebHandler::isPlayable).map(Track::id)
                .collect(Collectors.toSet()));
        params.put("missingFileIds", TrackFilePresence.missingIds(pageItems));
        params.put("scoreHints", scoreHintsFor(pageItems));
        params.put("sortKeys", sortKeys);
        params.put("sortParam", sortParam);
        params.put("dirParam", dirParam);
        params.put("stripPlaylists", buildStrip());
        params.put("pinnedPlaylistId", effectivePinnedId);
        params.put("pinnedPlaylistName", playlistDisplayName(effectivePinnedId));
        // Table model of the pinned playlist, first page.
        params.putAll(playlistTableModel(effectivePinnedId, 0));
        JteRenderer.render(templates, ctx, "tracks/similar.jte", params);
    }

    /**
     * Similar criteria from the {@code sim*} params; fields absent from {@code params} keep
     * their stored value.
     */
    static SimilarCriteria editorCriteria(Map<String, String> params) {
        var stored = SettingsHolder.get().getSimilar();
        // Values are taken from the "sim"-prefixed keys, while handleSimilarEditorCriteria reads
        // unprefixed form fields.
        return SimilarCriteria.fromChoices(
                params.getOrDefault("simBpm", stored.getBpm()),
                params.getOrDefault("simKey", stored.getKey()),
                params.getOrDefault("simGenre", stored.getGenre()),
                params.getOrDefault("simYear", stored.getYear()));
    }

    /**
     * Persists the similar-track editor's criterion choices to the app settings. Each sent
     * value must be a valid choice for its criterion; only the sent fields are updated, and
     * the previous values are restored when saving fails.
     */
    public void handleSimilarEditorCriteria(Context ctx) {
        String[] criteria = {"bpm", "key", "genre", "year"};
        Map<String, String> chosen = new HashMap<>();
        for (String criterion : criteria) {
            String value = ctx.formParam(criterion);
            // A criterion absent from the form keeps its stored value. An empty string counts as
            // present and is validated like any other value.
            if (value != null) {
                // Validation covers every sent criterion before any setting is touched, so one
                // invalid choice rejects the whole request with nothing changed.
                if (!SimilarEditorView.isValidChoice(criterion, value)) {
                    ctx.status(400).contentType("text/plain").result(Messages.t("error.generic"));
                    return;
                }
                chosen.put(criterion, value);
            }
        }
        DiggoSettings settings = SettingsHolder.get();
        var similar = settings.getSimilar();
        // The previous values are captured before the setters run, because the settings object is
        // mutated in place and must be restored if saving fails.
        String previousBpm = similar.getBpm();
        String previousKey = similar.getKey();
        String previousGenre = similar.getGenre();
        String previousYear = similar.getYear();
        similar.setBpm(chosen.getOrDefault("bpm", previousBpm));
        similar.setKey(chosen.getOrDefault("key", previousKey));
        similar.setGenre(chosen.getOrDefault("genre", previousGenre));
        similar.setYear(chosen.getOrDefault("year", previousYear));
        try {
            // The shared settings are changed before they are saved. Other readers of
            // SettingsHolder can therefore see the new values briefly, even on a save that is
            // rolled back.
            DiggoSettingsWriter.save(settings);
        } catch (IOException e) {
            similar.setBpm(previousBpm);
            similar.setKey(previousKey);
            similar.setGenre(previousGenre);
            similar.setYear(previousYear);
            log.warn("Could not save the similar criteria: {}", e.toString());
            ctx.status(500).contentType("text/plain").result(Messages.t("error.save_settings", e.getMessage()));
            return;
        }
        log.debug("Similar criteria saved: {}", chosen);
        ctx.status(204);
    }

}
