/*
 * Turns loosely typed tool arguments (strings, maps, lists) into validated library reads and
 * guarded writes, and answers with insertion-ordered maps so JSON keys keep a stable order. All
 * state comes through the shared DiggoToolContext: the open library, the cleanup snapshot, the
 * help and facet services, the rename settings and the token store. Bad arguments raise
 * IllegalArgumentException; a missing library, snapshot or rename root raises
 * IllegalStateException. Each preview stores one private plan record under a token of its
 * ApplyKind. The matching apply gets that plan back by kind and type, checks writability again,
 * writes through the library writer and then calls afterWrite.
 */
package fr.zalritia.diggo.core.tools;

import fr.zalritia.diggo.core.HelpDocsService;
import fr.zalritia.diggo.core.HelpExcerpt;
import fr.zalritia.diggo.core.QueryFacets;
import fr.zalritia.diggo.core.SortParser;
import fr.zalritia.diggo.core.TracksBrowserService;
import fr.zalritia.diggo.core.TransitionMatch;
import fr.zalritia.diggo.core.TransitionMatchScorer;
import fr.zalritia.diggo.core.cleaning.CleaningDashboard;
import fr.zalritia.diggo.core.cleaning.CleaningIssue;
import fr.zalritia.diggo.core.cleaning.CleanupAdvice;
import fr.zalritia.diggo.core.cleaning.DiggoscoreFamily;
import fr.zalritia.diggo.core.cleaning.LibraryQualityScore;
import fr.zalritia.diggo.lib.duplicates.DuplicateFinder;
import fr.zalritia.diggo.lib.duplicates.DuplicateGroup;
import fr.zalritia.diggo.lib.duplicates.DuplicateReport;
import fr.zalritia.diggo.lib.enrich.EnrichPlanner;
import fr.zalritia.diggo.lib.enrich.TrackEnrichDecision;
import fr.zalritia.diggo.lib.enrich.source.EnrichCandidate;
import fr.zalritia.diggo.lib.enrich.source.EnrichSource;
import fr.zalritia.diggo.lib.library.DuplicateMergeRequest;
import fr.zalritia.diggo.lib.library.LibraryCapability;
import fr.zalritia.diggo.lib.library.PlaylistMutation;
import fr.zalritia.diggo.lib.library.PlaylistMutationResult;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.merge.CueStrategy;
import fr.zalritia.diggo.lib.merge.DuplicateMerger;
import fr.zalritia.diggo.lib.merge.MergeFailure;
import fr.zalritia.diggo.lib.merge.MergePreview;
import fr.zalritia.diggo.lib.merge.MergeReport;
import fr.zalritia.diggo.lib.merge.TrackMergeDecision;
import fr.zalritia.diggo.lib.metadata.MetadataApplyResult;
import fr.zalritia.diggo.lib.metadata.MetadataDecision;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.model.PlaylistRef;
import fr.zalritia.diggo.lib.model.PlaylistTree;
import fr.zalritia.diggo.lib.model.PlaylistTreeNode;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.search.FacetBucket;
import fr.zalritia.diggo.lib.write.MoveOperation;
import fr.zalritia.diggo.lib.write.MovePlan;
import fr.zalritia.diggo.lib.write.MovePlanner;
import fr.zalritia.diggo.lib.write.NamingTemplate;
import fr.zalritia.diggo.lib.write.apply.MoveReport;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The Diggo tools shared by Chat ({@code ChatToolBridge}) and the MCP server: read-only library,
 * cleanup and help queries, and preview/apply pairs for writes.
 *
 * <p>A preview checks the write is allowed, computes what would change and returns a summary
 * with an {@code applyToken} issued by {@link DiggoToolContext#tokens()}; the matching apply
 * takes only that token, checks again and runs the write through the library writer (which
 * enforces the licence gates). Results are plain maps and lists, ready for JSON.</p>
 */
public final class DiggoToolService {

    /**
     * Default page size for searchTracks; a missing or unparsable limit falls back to this before
     * clamping.
     */
    private static final int DEFAULT_LIMIT = 20;
    /**
     * Upper bound shared by searchTracks, suggestNextTracks and tracksUnderFolder, so one call
     * never lists more than 200 tracks.
     */
    private static final int MAX_LIMIT = 200;
    /**
     * Used by suggestNextTracks when the caller passes zero or a negative limit.
     */
    private static final int DEFAULT_SUGGESTIONS = 5;
    /**
     * Caps the groups listed by findDuplicates; groupCount still reports the full number found.
     */
    private static final int MAX_DUPLICATE_GROUPS = 50;
    private static final int MAX_HELP_EXCERPTS = 4;
    /**
     * Help excerpt text longer than this is cut and ends with an ellipsis.
     */
    private static final int MAX_EXCERPT_CHARS = 1200;
    /**
     * Caps the listed enrich candidates and rename moves in a preview; the counts beside them
     * still cover every item.
     */
    private static final int MAX_PREVIEW_ROWS = 20;
    /**
     * Matches on artist and title when findDuplicates gets no template.
     */
    private static final String DEFAULT_MATCH_TEMPLATE = "{artist} {title}";
    /**
     * Passed to DuplicateFinder as its display template, next to the match template.
     */
    private static final String DUPLICATE_DISPLAY_TEMPLATE = "{album} {bpm} {key}";
    /** Dashboard section keys, in the order the cleanup dashboard builds its sections. */
    private static final List<String> SECTION_KEYS = List.of("metadata", "inconsistencies", "files", "db");
    /**
     * Dimensions asked of the facet service when searchTracks is called with includeFacets.
     */
    private static final Set<String> FACET_DIMENSIONS = Set.of("genre", "key", "bpm", "rating", "year");

    /**
     * Source of every piece of state this service uses; it holds nothing else itself.
     */
    private final DiggoToolContext context;

    public DiggoToolService(DiggoToolContext context) {
        // Fails at construction on a null context instead of at the first tool call.
        this.context = Objects.requireNonNull(context, "context");
    }

    // ---- read-only -------------------------------------------------------------------------

    /** Provider, capabilities, track and playlist counts, and whether writes are open. */
    public Map<String, Object> libraryStatus() {
        // A null library means nothing is open; the answer then carries only open=false.
        TrackLibrary library = context.library();
        Map<String, Object> out = new LinkedHashMap<>();
        if (library == null) {
            out.put("open", false);
            return out;
        }
        out.put("open", true);
        out.put("provider", library.providerId());
        // Each LibraryCapability the provider reports is listed by name, in enum order.
        List<String> capabilities = new ArrayList<>();
        for (LibraryCapability capability : LibraryCapability.values()) {
            if (library.capabilities().has(capability)) {
                capabilities.add(capability.name());
            }
        }
        out.put("capabilities", capabilities);
        out.put("trackCount", library.tracks().size());
        out.put("playlistCount", library.playlistTree().allPlaylists().size());
        out.put("demoLibrary", context.demoLibrary());
        // A present reason means writes are blocked; the reason is added only in that case, so
        // writable and writesBlockedReason always agree.
        Optional<String> blocked = context.writesBlockedReason();
        out.put("writable", blocked.isEmpty());
        blocked.ifPresent(reason -> out.put("writesBlockedReason", reason));
        return out;
    }

    /** Diggoscore grade and its biggest factors, from the cleanup dashboard snapshot. */
    public Map<String, Object> diggoscoreStatus() {
        // Fails with IllegalStateException while the cleanup dashboard has no snapshot yet.
        CleanupToolSnapshot snapshot = snapshot();
        LibraryQualityScore score = LibraryQualityScore.of(snapshot.dashboard(), snapshot.trackCount(), snapshot.inclusion());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("grade", score.grade().name());
        // Rounds to one decimal: 73.46 becomes 734.6, rounds to 735, then 73.5.
        out.put("score", Math.round(score.value() * 10) / 10.0);
        out.put("complete", score.complete());
        out.put("pendingLabels", score.pendingLabels());
        out.put("trackCount", snapshot.trackCount());
        // Factors stay in the score's order (biggest contribution first).
        List<Map<String, Object>> factors = new ArrayList<>();
        for (LibraryQualityScore.Factor factor : score.factors()) {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("label", factor.label());
            f.put("count", factor.count());
            f.put("total", factor.total());
            // percent is added only when noPercent is false, so a client must read noPercent
            // before expecting it.
            f.put("noPercent", factor.noPercent());
            if (!factor.noPercent()) {
                f.put("percent", factor.percent());
            }
            // Rounds to two decimals: 0.1234 becomes 12.34, rounds to 12, then 0.12.
            f.put("contribution", Math.round(factor.contribution() * 100) / 100.0);
            factors.add(f);
        }
        out.put("factors", factors);
        List<String> families = new ArrayList<>();
        // Only the families the snapshot's inclusion settings count toward the score are listed,
        // in enum order.
        for (DiggoscoreFamily family : DiggoscoreFamily.values()) {
            if (snapshot.inclusion().includes(family)) {
                families.add(family.name());
            }
        }
        out.put("familiesIncluded", families);
        out.put("markdownLink", "[Cleanup](/cleanup)");
        return out;
    }

    /**
     * Cleanup dashboard sections with their issues and deep links.
     *
     * @param section     metadata | inconsistencies | files | db; null or blank for all
     * @param onlyNonZero leave out issues with nothing to do (default true)
     */
    public Map<String, Object> cleanupOverview(String section, Boolean onlyNonZero) {
        String wanted = blankToNull(section);
        // The filter is checked case-insensitively against SECTION_KEYS before any work, so an
        // unknown name fails even when the dashboard is empty.
        if (wanted != null && !SECTION_KEYS.contains(wanted.toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException("section must be one of " + String.join(", ", SECTION_KEYS));
        }
        // A null flag counts as true, so zero-count issues are hidden unless the caller passes
        // false.
        boolean nonZero = onlyNonZero == null || onlyNonZero;
        CleaningDashboard dashboard = snapshot().dashboard();
        List<Map<String, Object>> sections = new ArrayList<>();
        for (int i = 0; i < dashboard.sections().size(); i++) {
            CleaningDashboard.Section s = dashboard.sections().get(i);
            // Sections are named by position, which relies on the dashboard building them in
            // SECTION_KEYS order; a fifth or later section falls back to its title as key.
            String key = i < SECTION_KEYS.size() ? SECTION_KEYS.get(i) : s.title();
            if (wanted != null && !wanted.equalsIgnoreCase(key)) {
                continue;
            }
            List<Map<String, Object>> issues = new ArrayList<>();
            for (CleaningIssue issue : s.issues()) {
                // A pending count is unknown, not zero, so it is kept.
                if (issue == null || (nonZero && !issue.countPending() && issue.count() == 0)) {
                    continue;
                }
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("label", issue.label());
                row.put("count", issue.count());
                row.put("countPending", issue.countPending());
                // A share is given only when the issue allows it and the total is above zero,
                // avoiding a division by zero. Example: count 3 of total 8 gives 37.5, rounded to
                // 38; a negative count gives 0.
                if (!issue.noPercent() && issue.total() > 0) {
                    row.put("percent", (int) Math.round(100.0 * Math.max(0, issue.count()) / issue.total()));
                }
                // The link leads to the issue's own page, its library query or the dashboard, in
                // that order of preference.
                row.put("markdownLink", markdownLink(issue.label(), cleanupLink(issue.linkPath(), issue.query())));
                issues.add(row);
            }
            Map<String, Object> sec = new LinkedHashMap<>();
            sec.put("section", key);
            sec.put("title", s.title());
            sec.put("issues", issues);
            sections.add(sec);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("sections", sections);
        out.put("markdownLink", "[Cleanup](/cleanup)");
        return out;
    }

    /** The cleanup coaching: what drags the Diggoscore most and the cheapest easy win. */
    public Map<String, Object> cleanupAdvice() {
        CleanupToolSnapshot snapshot = snapshot();
        // The score is built the same way as in diggoscoreStatus, so the advice matches the grade
        // reported there.
        LibraryQualityScore score = LibraryQualityScore.of(snapshot.dashboard(), snapshot.trackCount(), snapshot.inclusion());
        CleanupAdvice advice = CleanupAdvice.of(snapshot.dashboard(), score);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("grade", score.grade().name());
        out.put("clean", advice.showCleanMessage());
        out.put("drag", advice.drag().stream().map(DiggoToolService::adviceCard).toList());
        // easyWin is present only when the advice has one; drag is always present, possibly empty.
        advice.easyWin().ifPresent(card -> out.put("easyWin", adviceCard(card)));
        out.put("markdownLink", "[Cleanup](/cleanup)");
        return out;
    }

    /**
     * Help excerpts for a how-to question, in the given language (default: the UI language).
     */
    public Map<String, Object> diggoHelp(String question, String lang) {
        String q = blankToNull(question);
        if (q == null) {
            throw new IllegalArgumentException("question is required");
        }
        // An explicit language is normalised by HelpDocsService; a blank one takes the context's
        // help language.
        String language = blankToNull(lang) == null ? context.helpLanguage() : HelpDocsService.normalizeLang(lang);
        List<Map<String, Object>> results = new ArrayList<>();
        for (HelpExcerpt excerpt : context.helpSearch().excerpts(language, q, MAX_HELP_EXCERPTS)) {
            // A section title is appended only when it is non-blank and differs from the article
            // title. Example: article Cleanup, section Duplicates gives "Cleanup › Duplicates".
            String title = excerpt.sectionTitle() == null || excerpt.sectionTitle().isBlank()
                    || excerpt.sectionTitle().equals(excerpt.articleTitle())
                    ? excerpt.articleTitle()
                    : excerpt.articleTitle() + " › " + excerpt.sectionTitle();
            // The help route is the slug, with a fragment added only when the excerpt has a
            // non-blank anchor.
            String path = "/help/" + excerpt.slug()
                    + (excerpt.anchor() == null || excerpt.anchor().isBlank() ? "" : "#" + excerpt.anchor());
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("title", title);
            row.put("text", truncate(excerpt.text(), MAX_EXCERPT_CHARS));
            row.put("markdownLink", markdownLink(title, path));
            results.add(row);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("question", q);
        out.put("lang", language);
        // found is false when the search returns no excerpt; the question and language are still
        // echoed back.
        out.put("found", !results.isEmpty());
        out.put("results", results);
        return out;
    }

    /**
     * Searches the library: Diggo query syntax and/or structured filters (the same fields as the
     * library panel, {@code minus-<field>} to exclude), scoped to a playlist or folder, sorted,
     * limited (default 20, max 200). Returns {@code {tracks, total, limit}} and, on request, facets.
     */
    public Map<String, Object> searchTracks(Map<String, Object> args) {
        // A null argument map is read as empty, which then fails the check below with a clear
        // message.
        Map<String, Object> a = args == null ? Map.of() : args;
        String query = blankToNull(stringOf(a.get("query")));
        String sort = blankToNull(stringOf(a.get("sort")));
        String playlistId = blankToNull(stringOf(a.get("playlistId")));
        String folderId = blankToNull(stringOf(a.get("folderId")));
        Map<String, List<String>> filters = filterParams(a.get("filters"));
        // At least one of query, filters, sort, playlistId or folderId must be set, so an
        // argument-less call never dumps the whole library.
        if (query == null && filters.isEmpty() && sort == null && playlistId == null && folderId == null) {
            throw new IllegalArgumentException("search_tracks needs a query, filters or a sort");
        }
        TrackLibrary library = requireLibrary();
        // The corpus is narrowed first: a playlist wins over a folder, and with neither the whole
        // library is searched.
        List<Track> corpus = playlistId != null ? library.tracksOf(playlistId)
                : folderId != null ? library.tracksUnderBrowseFolder(folderId)
                : library.tracks();
        QueryFacets facets = QueryFacets.fromRequest(query, filters);
        // The search service may be absent; null is passed so the browser works without it.
        TracksBrowserService browser = new TracksBrowserService(library, context.searchService().orElse(null));
        // Filtering runs before sorting, and total below counts every match before the limit cuts
        // the list.
        List<Track> matched = browser.sort(browser.filter(corpus, facets), SortParser.parse(sort, stringOf(a.get("dir"))));
        // Clamped to 1 to 200: a limit of 0 gives 1, 500 gives 200, and a non-numeric value gives
        // 20.
        int limit = Math.max(1, Math.min(MAX_LIMIT, intOf(a.get("limit"), DEFAULT_LIMIT)));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("tracks", matched.stream().limit(limit).map(DiggoToolService::trackSummary).toList());
        out.put("total", matched.size());
        out.put("limit", limit);
        // Accepts a JSON boolean true or the string "true"; any other value leaves facets out.
        if (Boolean.TRUE.equals(a.get("includeFacets")) || "true".equals(stringOf(a.get("includeFacets")))) {
            context.facetService().ifPresent(service -> {
                // A null scope leaves the facet count over the whole library; with a playlist or
                // folder it is limited to the corpus track ids.
                Set<String> scope = playlistId == null && folderId == null ? null
                        : corpus.stream().map(Track::id).collect(Collectors.toSet());
                Map<String, Object> buckets = new LinkedHashMap<>();
                service.facets(facets.toQuery(), FACET_DIMENSIONS, scope).asMap().forEach((dimension, list) ->
                        buckets.put(dimension, list.stream().limit(15).map(DiggoToolService::bucket).toList()));
                out.put("facets", buckets);
            });
        }
        return out;
    }

    /** One track with every field the library holds, and the playlists it is in. */
    public Map<String, Object> getTrack(String trackId) {
        TrackLibrary library = requireLibrary();
        Track track = requireTrack(library, trackId);
        // Starts from the compact row and adds the fields only this detail view carries.
        Map<String, Object> out = trackSummary(track);
        out.put("filePath", track.filePath() == null ? null : track.filePath().toString());
        out.put("sampleRate", track.sampleRate());
        // Reports only whether artwork exists; the artwork path is not exposed.
        out.put("hasArtwork", track.artworkPath() != null);
        List<Map<String, Object>> playlists = new ArrayList<>();
        for (PlaylistRef ref : library.playlistsOf(track.id())) {
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("id", ref.playlistId());
            p.put("name", ref.playlistName());
            p.put("folderPath", ref.folderPath());
            playlists.add(p);
        }
        out.put("playlists", playlists);
        return out;
    }

    /** The playlist tree, plus the flat list of real playlists (folders left out) and the counts. */
    public Map<String, Object> listPlaylists() {
        // The tree that keeps empty playlists, so a playlist with no tracks is still listed.
        PlaylistTree tree = requireLibrary().playlistsIncludingEmpty();
        List<PlaylistTreeNode> leaves = tree.allPlaylists();
        List<Map<String, Object>> flat = new ArrayList<>();
        for (PlaylistTreeNode leaf : leaves) {
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("id", leaf.id());
            p.put("name", leaf.name());
            p.put("folderPath", tree.folderPath(leaf.id()));
            p.put("trackCount", leaf.trackCount());
            flat.add(p);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("playlistCount", leaves.size());
        // Counts every folder at any depth, not only the roots.
        out.put("folderCount", countFolders(tree.roots()));
        out.put("playlists", flat);
        out.put("roots", tree.roots().stream().map(DiggoToolService::treeNode).toList());
        return out;
    }

    /** The tracks of one playlist, in playlist order. */
    public Map<String, Object> playlistTracks(String playlistId) {
        TrackLibrary library = requireLibrary();
        String id = required(playlistId, "playlistId");
        // An unknown id fails here rather than giving an empty track list.
        if (!library.playlistExists(id)) {
            throw new IllegalArgumentException("Unknown playlist: " + id);
        }
        List<Track> tracks = library.tracksOf(id);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("playlistId", id);
        // name is added only if the tree finds the node, so it can be missing from the answer.
        library.playlistsIncludingEmpty().findById(id).ifPresent(node -> out.put("name", node.name()));
        out.put("trackCount", tracks.size());
        // Tracks without a length are skipped in the sum; a zero total becomes null through
        // durationLabel.
        out.put("totalDuration", durationLabel(tracks.stream()
                .map(Track::length).filter(Objects::nonNull).reduce(Duration.ZERO, Duration::plus)));
        out.put("tracks", tracks.stream().map(DiggoToolService::trackSummary).toList());
        return out;
    }

    /** Duplicate groups: tracks sharing the values of the match template's placeholders. */
    public Map<String, Object> findDuplicates(String matchTemplate) {
        // A non-blank template is used stripped; a blank one takes "{artist} {title}".
        String template = blankToNull(matchTemplate) == null ? DEFAULT_MATCH_TEMPLATE : matchTemplate.strip();
        // Only checks for a placeholder opening; a template with no braces would match on nothing
        // useful and is refused.
        if (!template.contains("{")) {
            throw new IllegalArgumentException("matchTemplate needs placeholders such as {artist} {title}");
        }
        DuplicateReport report = DuplicateFinder.find(requireLibrary().tracks(), template, DUPLICATE_DISPLAY_TEMPLATE);
        List<Map<String, Object>> groups = new ArrayList<>();
        for (DuplicateGroup group : report.groups()) {
            // Stops listing at 50 groups while groupCount still gives the full total.
            if (groups.size() >= MAX_DUPLICATE_GROUPS) {
                break;
            }
            Map<String, Object> g = new LinkedHashMap<>();
            g.put("matchKey", group.matchKey());
            g.put("tracks", group.tracks().stream().map(DiggoToolService::trackSummary).toList());
            groups.add(g);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("matchTemplate", template);
        out.put("groupCount", report.groups().size());
        out.put("groups", groups);
        out.put("markdownLink", "[Duplicates](/duplicates)");
        return out;
    }

    /**
     * The tracks that mix best after the seed (key, BPM and genre transition score), best first.
     */
    public List<Map<String, Object>> suggestNextTracks(String seedTrackId, int limit) {
        TrackLibrary library = requireLibrary();
        Track seed = requireTrack(library, seedTrackId);
        // A limit of 0 or less gives 5; a larger one is capped at 200.
        int n = limit <= 0 ? DEFAULT_SUGGESTIONS : Math.min(limit, MAX_LIMIT);
        // Local record pairing a candidate with its score so the list can be sorted on the score.
        record Scored(Track track, TransitionMatch match) {
        }
        List<Scored> scored = new ArrayList<>();
        for (Track candidate : library.tracks()) {
            // The seed is skipped by id so it is never suggested after itself.
            if (candidate.id().equals(seed.id())) {
                continue;
            }
            TransitionMatch match = TransitionMatchScorer.score(seed, candidate);
            // Candidates whose score is not available are dropped rather than ranked.
            if (match.available()) {
                scored.add(new Scored(candidate, match));
            }
        }
        // Highest total first; List.sort is stable, so equal totals keep library order.
        scored.sort(Comparator.comparingInt((Scored s) -> s.match().total()).reversed());
        List<Map<String, Object>> out = new ArrayList<>();
        // subList protects against a library with fewer scorable tracks than requested.
        for (Scored s : scored.subList(0, Math.min(n, scored.size()))) {
            Map<String, Object> row = trackSummary(s.track());
            row.put("matchScore", s.match().total());
            row.put("matchBand", TransitionMatchScorer.band(s.match()));
            row.put("keyScore", s.match().keyScore());
            row.put("bpmScore", s.match().bpmScore());
            row.put("genreScore", s.match().genreScore());
            out.add(row);
        }
        return out;
    }

    /** The tracks under one file-system browse folder. */
    public Map<String, Object> tracksUnderFolder(String folderId) {
        String id = required(folderId, "folderId");
        List<Track> tracks = requireLibrary().tracksUnderBrowseFolder(id);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("folderId", id);
        out.put("trackCount", tracks.size());
        // trackCount is the full count while the listed tracks stop at 200.
        out.put("tracks", tracks.stream().limit(MAX_LIMIT).map(DiggoToolService::trackSummary).toList());
        return out;
    }

    // ---- previews --------------------------------------------------------------------------

    private record MetadataPlan(String trackId, List<MetadataDecision> decisions) {
    }

    /**
     * Holds the full enrich decision, including the chosen candidate, so the apply needs no new
     * search.
     */
    private record EnrichPlan(TrackEnrichDecision decision) {
    }

    /**
     * Keeps only ids and the strategy; the apply reloads both tracks.
     */
    private record MergePlan(String keepId, String removeId, CueStrategy cueStrategy) {
    }

    /**
     * Carries the computed move plan, so the apply moves exactly the previewed files.
     */
    private record RenamePlan(MovePlan plan) {
    }

    /**
     * Plan for adding one track to one playlist.
     */
    private record PlaylistAddPlan(String trackId, String playlistId) {
    }

    /**
     * The track ids are held in the order given, with duplicates already removed.
     */
    private record PlaylistCreatePlan(String name, List<String> trackIds) {
    }

    /**
     * Previews metadata edits on one track. Each field is {@code {field, value}} with field one of
     * {@link MetadataField} (TITLE, ARTIST, GENRE, KEY, BPM, RATING, COMMENT, ALBUM, YEAR, LABEL);
     * a blank value clears the field.
     */
    public Map<String, Object> previewMetadata(String trackId, List<Map<String, String>> fields) {
        // The write check comes first, so a blocked library fails before any track lookup.
        context.requireWritable(LibraryCapability.METADATA_WRITE);
        Track track = requireTrack(requireLibrary(), trackId);
        if (fields == null || fields.isEmpty()) {
            throw new IllegalArgumentException("fields is required");
        }
        List<MetadataDecision> decisions = new ArrayList<>();
        List<Map<String, Object>> changes = new ArrayList<>();
        for (Map<String, String> row : fields) {
            // Field names are matched case-insensitively; an unknown one fails with the full list
            // of valid names.
            MetadataField field = metadataField(row.get("field"));
            String value = blankToNull(row.get("value"));
            // BPM is only checked to parse as a number, with a comma accepted as decimal
            // separator; the decision keeps the stripped text.
            if (field == MetadataField.BPM && value != null) {
                parseNumber(value, "BPM");
            }
            // A blank value becomes a DELETE decision; otherwise the stripped value is used as the
            // custom value.
            decisions.add(value == null
                    ? new MetadataDecision(field, MetadataDecision.Resolution.DELETE)
                    : new MetadataDecision(field, MetadataDecision.Resolution.CUSTOM, value.strip(), value.strip()));
            Map<String, Object> change = new LinkedHashMap<>();
            change.put("field", field.name());
            // from is read from the track at preview time so the summary shows the current value.
            change.put("from", field.displayValue(track));
            change.put("to", value);
            changes.add(change);
        }
        String summary = "Edit " + describe(track) + ": " + changes.stream()
                .map(c -> c.get("field") + " " + quote(c.get("from")) + " → " + quote(c.get("to")))
                .collect(Collectors.joining(", "));
        // The decisions are copied into the plan so later changes to the local list cannot alter
        // what the token applies.
        Map<String, Object> out = preview(ApplyKind.METADATA, new MetadataPlan(track.id(), List.copyOf(decisions)), summary);
        out.put("trackId", track.id());
        out.put("trackTitle", track.title());
        out.put("changes", changes);
        return out;
    }

    /**
     * Previews enriching one track from an enrich source's candidate ({@code candidateIndex} in
     * the source's result order). Without a source name, the first source with results is used.
     */
    public Map<String, Object> previewEnrich(String trackId, String sourceName, int candidateIndex) {
        // Enrich writes metadata, so it uses the same capability check as previewMetadata.
        context.requireWritable(LibraryCapability.METADATA_WRITE);
        Track track = requireTrack(requireLibrary(), trackId);
        String wanted = blankToNull(sourceName);
        // Without a name every configured source is tried; with one it must match the source's
        // name or settings id, ignoring case.
        List<EnrichSource> sources = context.enrichSources().stream()
                .filter(s -> wanted == null || wanted.equalsIgnoreCase(s.name()) || wanted.equalsIgnoreCase(s.settingsId()))
                .toList();
        if (sources.isEmpty()) {
            throw new IllegalArgumentException(wanted == null ? "No enrich source is configured"
                    : "Unknown enrich source: " + wanted);
        }
        EnrichSource used = null;
        List<EnrichCandidate> candidates = List.of();
        // Sources are searched in order and the first with any candidate wins; later sources are
        // not queried.
        for (EnrichSource source : sources) {
            candidates = source.search(track);
            if (!candidates.isEmpty()) {
                used = source;
                break;
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("trackId", track.id());
        out.put("trackTitle", track.title());
        // No candidate from any source gives an answer with no applyToken.
        if (used == null) {
            out.put("summary", "No enrich candidate found for " + describe(track));
            return out;
        }
        // The index is checked only once candidates exist. Example: three candidates allow 0 to 2.
        if (candidateIndex < 0 || candidateIndex >= candidates.size()) {
            throw new IllegalArgumentException("candidateIndex must be between 0 and " + (candidates.size() - 1));
        }
        EnrichCandidate chosen = candidates.get(candidateIndex);
        List<MetadataDecision> decisions = EnrichPlanner.suggest(track, chosen);
        out.put("source", used.name());
        out.put("candidateIndex", candidateIndex);
        List<Map<String, Object>> listed = new ArrayList<>();
        for (int i = 0; i < candidates.size() && i < MAX_PREVIEW_ROWS; i++) {
            EnrichCandidate c = candidates.get(i);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("index", i);
            row.put("title", c.title());
            row.put("artist", c.artist());
            row.put("album", c.album());
            row.put("year", c.year());
            listed.add(row);
        }
        out.put("candidates", listed);
        out.put("changes", decisions.stream().map(d -> Map.of(
                "field", d.field().name(),
                "from", Objects.toString(d.field().displayValue(track), ""),
                "to", Objects.toString(d.customValue(), ""))).toList());
        // When the planner finds nothing to change, the answer has no applyToken.
        if (decisions.isEmpty()) {
            out.put("summary", describe(track) + " already matches " + used.name() + " candidate " + candidateIndex);
            return out;
        }
        String summary = "Enrich " + describe(track) + " from " + used.name() + ": " + decisions.stream()
                .map(d -> d.field().name() + " → " + quote(d.customValue()))
                .collect(Collectors.joining(", "));
        // The preview map goes first so applyToken, kind and summary lead; out has no summary on
        // this path, so nothing is overwritten.
        Map<String, Object> token = preview(ApplyKind.ENRICH,
                new EnrichPlan(new TrackEnrichDecision(track, chosen, null, decisions)), summary);
        token.putAll(out);
        return token;
    }

    /** Previews merging {@code removeId} into {@code keepId} (cues per {@code cueStrategy}). */
    public Map<String, Object> previewMerge(String keepId, String removeId, String cueStrategy) {
        context.requireWritable(LibraryCapability.DUPLICATES);
        TrackLibrary library = requireLibrary();
        String keep = required(keepId, "keepId");
        String remove = required(removeId, "removeId");
        if (keep.equals(remove)) {
            throw new IllegalArgumentException("keepId and removeId must differ");
        }
        // The preview is computed from the current library and gives the tracks, playlists and
        // default cue strategy.
        MergePreview preview = DuplicateMerger.preview(library, keep, remove);
        // A blank strategy takes the preview's default; a given one must be one of the three
        // accepted names.
        CueStrategy strategy = blankToNull(cueStrategy) == null ? preview.defaultCueStrategy() : cueStrategy(cueStrategy);
        String summary = "Merge " + describe(preview.removed()) + " into " + describe(preview.kept())
                + " (cues: " + strategy.name() + ", " + preview.removedOnlyPlaylists().size()
                + " playlist link(s) moved)";
        // The token holds only the ids and strategy; the tracks are read again at apply time.
        Map<String, Object> out = preview(ApplyKind.MERGE, new MergePlan(keep, remove, strategy), summary);
        out.put("trackId", keep);
        out.put("trackTitle", preview.kept().title());
        out.put("kept", trackSummary(preview.kept()));
        out.put("removed", trackSummary(preview.removed()));
        out.put("cueStrategy", strategy.name());
        out.put("cueConflict", preview.hasCueConflict());
        out.put("sharedPlaylists", preview.sharedPlaylists().size());
        out.put("removedOnlyPlaylists", preview.removedOnlyPlaylists().stream().map(PlaylistRef::playlistName).toList());
        return out;
    }

    /** Previews renaming the tracks' files with the template (default: the rename settings). */
    public Map<String, Object> previewRename(List<String> trackIds, String template) {
        context.requireWritable(LibraryCapability.RENAME);
        TrackLibrary library = requireLibrary();
        if (trackIds == null || trackIds.isEmpty()) {
            throw new IllegalArgumentException("trackIds is required");
        }
        List<Track> tracks = new ArrayList<>();
        // Duplicate ids are dropped while order is kept, and each id must name a known track.
        for (String id : new LinkedHashSet<>(trackIds)) {
            tracks.add(requireTrack(library, id));
        }
        Path root = context.renameRoot();
        if (root == null) {
            throw new IllegalStateException("No music root is configured for renames");
        }
        // A blank template takes the configured rename template.
        String pattern = blankToNull(template) == null ? context.renameTemplate() : template.strip();
        MovePlan plan = MovePlanner.plan(tracks, NamingTemplate.of(pattern), root);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("template", pattern);
        out.put("moves", plan.moves().stream().limit(MAX_PREVIEW_ROWS).map(DiggoToolService::move).toList());
        out.put("moveCount", plan.moves().size());
        out.put("skipped", plan.skipped().size());
        out.put("collisions", plan.collisions().size());
        if (tracks.size() == 1) {
            out.put("trackId", tracks.getFirst().id());
            out.put("trackTitle", tracks.getFirst().title());
        }
        // No moves gives an answer with no applyToken, noting whether some files were skipped.
        if (plan.moves().isEmpty()) {
            out.put("summary", "Nothing to rename: every file already matches " + pattern
                    + (plan.skipped().isEmpty() ? "" : " or was skipped"));
            return out;
        }
        // Any target collision refuses the whole rename, so no token is issued.
        if (!plan.collisions().isEmpty()) {
            out.put("summary", "Rename refused: " + plan.collisions().size() + " target collision(s)");
            return out;
        }
        String summary = "Rename " + plan.moves().size() + " file(s) with " + pattern
                + (plan.skipped().isEmpty() ? "" : " (" + plan.skipped().size() + " skipped)");
        // As in previewEnrich, the preview keys lead and the descriptive fields follow.
        Map<String, Object> token = preview(ApplyKind.RENAME, new RenamePlan(plan), summary);
        token.putAll(out);
        return token;
    }

    /** Previews adding one track to an existing playlist. */
    public Map<String, Object> previewPlaylistAdd(String trackId, String playlistId) {
        context.requireWritable(LibraryCapability.PLAYLISTS);
        TrackLibrary library = requireLibrary();
        Track track = requireTrack(library, trackId);
        String pid = required(playlistId, "playlistId");
        // Folders are treated as unknown so tracks can only be added to real playlists.
        PlaylistTreeNode playlist = library.playlistsIncludingEmpty().findById(pid)
                .filter(node -> !node.isFolder())
                .orElseThrow(() -> new IllegalArgumentException("Unknown playlist: " + pid));
        if (playlist.isSmartPlaylist()) {
            throw new IllegalArgumentException("Tracks cannot be added to the smart playlist " + playlist.name());
        }
        Map<String, Object> out = new LinkedHashMap<>();
        boolean member = library.playlistsOf(track.id()).stream().anyMatch(ref -> ref.playlistId().equals(pid));
        // Already a member: only the summary is given, with no applyToken.
        if (member) {
            out.put("summary", describe(track) + " is already in " + playlist.name());
        } else {
            // out is replaced by the preview map, so the fields put below land in whichever map is
            // returned.
            out = preview(ApplyKind.PLAYLIST_ADD, new PlaylistAddPlan(track.id(), pid),
                    "Add " + describe(track) + " to playlist " + playlist.name());
        }
        out.put("trackId", track.id());
        out.put("trackTitle", track.title());
        out.put("playlistId", pid);
        out.put("playlistName", playlist.name());
        return out;
    }

    /** Previews creating a new root playlist holding the given tracks (may be empty). */
    public Map<String, Object> previewPlaylistCreate(String name, List<String> trackIds) {
        context.requireWritable(LibraryCapability.PLAYLISTS);
        TrackLibrary library = requireLibrary();
        String playlistName = required(name, "name").strip();
        List<String> ids = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        // A null list is read as empty, so a playlist with no tracks can be created.
        for (String id : new LinkedHashSet<>(trackIds == null ? List.<String>of() : trackIds)) {
            Track track = requireTrack(library, id);
            ids.add(track.id());
            titles.add(describe(track));
        }
        // The summary names at most ten tracks and adds an ellipsis beyond that. Example: twelve
        // tracks list ten and end with ", …".
        String summary = "Create playlist " + playlistName + " with " + ids.size() + " track(s)"
                + (titles.isEmpty() ? "" : ": " + String.join(", ", titles.subList(0, Math.min(titles.size(), 10)))
                + (titles.size() > 10 ? ", …" : ""));
        Map<String, Object> out = preview(ApplyKind.PLAYLIST_CREATE, new PlaylistCreatePlan(playlistName, List.copyOf(ids)), summary);
        out.put("playlistName", playlistName);
        out.put("trackIds", ids);
        return out;
    }

    // ---- applies ---------------------------------------------------------------------------

    public Map<String, Object> applyMetadata(String applyToken) {
        // The plan comes only from the token, so the apply writes exactly what was previewed.
        MetadataPlan plan = consume(applyToken, ApplyKind.METADATA, MetadataPlan.class);
        // Writability is checked again because it may have changed since the preview.
        context.requireWritable(LibraryCapability.METADATA_WRITE);
        MetadataApplyResult result = requireLibrary().writer().applyMetadataWithOutcome(plan.trackId(), plan.decisions());
        context.afterWrite();
        // Starts with applied=true; the fileOnly branch below replaces it with false in place.
        Map<String, Object> out = applied(ApplyKind.METADATA);
        out.put("trackId", plan.trackId());
        out.put("fields", plan.decisions().stream().map(d -> d.field().name()).toList());
        if (result.fileOnly()) {
            // The library write was refused (past the free allowance): at most the file tags changed.
            out.put("applied", false);
            out.put("libraryWritten", false);
            out.put("savedInFileOnly", result.savedInFileOnly());
            out.put("notSaved", result.notSaved());
        }
        return out;
    }

    public Map<String, Object> applyEnrich(String applyToken) {
        EnrichPlan plan = consume(applyToken, ApplyKind.ENRICH, EnrichPlan.class);
        context.requireWritable(LibraryCapability.METADATA_WRITE);
        requireLibrary().writer().applyEnrichDecisions(List.of(plan.decision()));
        context.afterWrite();
        Map<String, Object> out = applied(ApplyKind.ENRICH);
        out.put("trackId", plan.decision().track().id());
        out.put("fields", plan.decision().metadataDecisions().stream().map(d -> d.field().name()).toList());
        return out;
    }

    /** Re-reads both tracks (they may have changed since the preview) and merges. */
    public Map<String, Object> applyMerge(String applyToken) {
        MergePlan plan = consume(applyToken, ApplyKind.MERGE, MergePlan.class);
        context.requireWritable(LibraryCapability.DUPLICATES);
        TrackLibrary library = requireLibrary();
        // The preview is redone on the current library, so changes made after the preview are
        // taken into account.
        MergePreview preview = DuplicateMerger.preview(library, plan.keepId(), plan.removeId());
        MergeReport report = library.writer().mergeDuplicates(new DuplicateMergeRequest(
                List.of(new TrackMergeDecision(preview, plan.cueStrategy())), context.trashDir(), plan.keepId(), null));
        // afterWrite runs when at least one merge went through, even if the report then counts as
        // failed.
        if (!report.merged().isEmpty()) {
            context.afterWrite();
        }
        // A partial or failed merge is raised with all failure messages joined by "; ".
        if (!report.isFullSuccess()) {
            throw new IllegalStateException("Merge failed: " + report.failed().stream()
                    .map(MergeFailure::message).collect(Collectors.joining("; ")));
        }
        Map<String, Object> out = applied(ApplyKind.MERGE);
        out.put("trackId", plan.keepId());
        out.put("removedId", plan.removeId());
        // Only the first merged entry is reported, since the request holds a single decision.
        report.merged().stream().findFirst().ifPresent(m -> {
            out.put("cuesTransferred", m.cuesTransferred());
            out.put("playlistRefsRepointed", m.playlistRefsRepointed());
        });
        return out;
    }

    public Map<String, Object> applyRename(String applyToken) {
        RenamePlan plan = consume(applyToken, ApplyKind.RENAME, RenamePlan.class);
        context.requireWritable(LibraryCapability.RENAME);
        MoveReport report = requireLibrary().writer().applyRename(plan.plan());
        // afterWrite is skipped when no file moved; fullSuccess tells the caller whether some
        // moves failed.
        if (!report.applied().isEmpty()) {
            context.afterWrite();
        }
        Map<String, Object> out = applied(ApplyKind.RENAME);
        out.put("moved", report.applied().size());
        out.put("fullSuccess", report.isFullSuccess());
        return out;
    }

    public Map<String, Object> applyPlaylistAdd(String applyToken) {
        PlaylistAddPlan plan = consume(applyToken, ApplyKind.PLAYLIST_ADD, PlaylistAddPlan.class);
        context.requireWritable(LibraryCapability.PLAYLISTS);
        PlaylistMutationResult result = requireLibrary().writer()
                .applyPlaylistMutation(new PlaylistMutation.AddTrack(plan.trackId(), plan.playlistId()));
        context.afterWrite();
        Map<String, Object> out = applied(ApplyKind.PLAYLIST_ADD);
        out.put("trackId", plan.trackId());
        out.put("playlistId", plan.playlistId());
        // added reports what the writer says, which can differ from the preview if the track was
        // added meanwhile.
        out.put("added", result.added());
        return out;
    }

    /** Creates the playlist at the root, then adds the tracks in order. */
    public Map<String, Object> applyPlaylistCreate(String applyToken) {
        PlaylistCreatePlan plan = consume(applyToken, ApplyKind.PLAYLIST_CREATE, PlaylistCreatePlan.class);
        context.requireWritable(LibraryCapability.PLAYLISTS);
        TrackLibrary library = requireLibrary();
        String playlistId = library.writer()
                .applyPlaylistMutation(new PlaylistMutation.CreatePlaylist(plan.name(), null)).createdId();
        // A missing id stops the apply before any track is added.
        if (playlistId == null || playlistId.isBlank()) {
            throw new IllegalStateException("The library did not create playlist " + plan.name());
        }
        int added = 0;
        // The finally block calls afterWrite once the playlist exists, even if adding a track
        // throws.
        try {
            for (String trackId : plan.trackIds()) {
                // Only adds the writer confirms are counted, so added can be lower than the number
                // of planned tracks.
                if (library.writer().applyPlaylistMutation(new PlaylistMutation.AddTrack(trackId, playlistId)).added()) {
                    added++;
                }
            }
        } finally {
            context.afterWrite();
        }
        Map<String, Object> out = applied(ApplyKind.PLAYLIST_CREATE);
        out.put("playlistId", playlistId);
        out.put("playlistName", plan.name());
        out.put("added", added);
        return out;
    }

    // ---- helpers ---------------------------------------------------------------------------

    private Map<String, Object> preview(ApplyKind kind, Object payload, String summary) {
        Map<String, Object> out = new LinkedHashMap<>();
        // The token store keeps the payload under the kind; the caller only ever sees the token.
        out.put("applyToken", context.tokens().issue(kind, payload));
        out.put("kind", kind.name());
        out.put("summary", summary);
        return out;
    }

    private <T> T consume(String applyToken, ApplyKind kind, Class<T> type) {
        // The token is stripped and must be non-blank; the store checks that it belongs to this
        // kind and plan type.
        return context.tokens().consume(required(applyToken, "applyToken"), kind, type);
    }

    private static Map<String, Object> applied(ApplyKind kind) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("applied", true);
        out.put("kind", kind.name());
        return out;
    }

    private CleanupToolSnapshot snapshot() {
        return context.cleanupSnapshot()
                .orElseThrow(() -> new IllegalStateException("The cleanup dashboard is not available yet"));
    }

    private TrackLibrary requireLibrary() {
        TrackLibrary library = context.library();
        if (library == null) {
            throw new IllegalStateException("No library is open");
        }
        return library;
    }

    private static Track requireTrack(TrackLibrary library, String trackId) {
        String id = required(trackId, "trackId");
        // Both a blank id and an unknown id fail with IllegalArgumentException, with different
        // messages.
        return library.trackById(id).orElseThrow(() -> new IllegalArgumentException("Unknown track: " + id));
    }

    private static String required(String value, String name) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(name + " is required");
        }
        // Returns the stripped value, so ids and names are never padded with spaces.
        return value.strip();
    }

    /** Compact track row: what a DJ reads in a list, with both the release year and the date added. */
    static Map<String, Object> trackSummary(Track t) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", t.id());
        row.put("title", t.title());
        row.put("artist", t.artist() == null ? null : t.artist().name());
        row.put("album", t.album() == null ? null : t.album().name());
        row.put("genre", t.genre() == null ? null : t.genre().name());
        row.put("key", t.key() == null ? null : t.key().name());
        // A BPM of zero or less becomes null; others keep two decimals, so 127.996 gives 128.0.
        row.put("bpm", t.bpm() > 0 ? Math.round(t.bpm() * 100) / 100.0 : null);
        row.put("rating", t.ratingStars());
        // Zero years and bit rates are treated as unknown and reported as null.
        row.put("year", t.year() > 0 ? t.year() : null);
        row.put("dateAdded", t.dateAdded() == null ? null : t.dateAdded().toString());
        row.put("duration", durationLabel(t.length()));
        row.put("bitRate", t.bitRate() > 0 ? t.bitRate() : null);
        row.put("label", t.label() == null ? null : t.label().name());
        row.put("comment", t.comment() == null || t.comment().isBlank() ? null : t.comment());
        return row;
    }

    private static Map<String, Object> treeNode(PlaylistTreeNode node) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", node.id());
        out.put("name", node.name());
        out.put("folder", node.isFolder());
        // Uses the aggregated count, so a folder shows the tracks of everything below it.
        out.put("trackCount", node.aggregatedTrackCount());
        if (node.isFolder() && node.children() != null) {
            out.put("children", node.children().stream().map(DiggoToolService::treeNode).toList());
        }
        return out;
    }

    /**
     * Counts folders recursively. Example: root folder A holding folder B and one playlist gives
     * 2.
     */
    private static int countFolders(Collection<PlaylistTreeNode> nodes) {
        int count = 0;
        for (PlaylistTreeNode node : nodes) {
            if (node.isFolder()) {
                count += 1 + (node.children() == null ? 0 : countFolders(node.children()));
            }
        }
        return count;
    }

    private static Map<String, Object> adviceCard(CleanupAdvice.Card card) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("label", card.label());
        out.put("count", card.count());
        if (!card.noPercent()) {
            out.put("percent", card.percent());
        }
        out.put("effort", card.effort() == null ? null : card.effort().name());
        out.put("markdownLink", markdownLink(card.label(), cleanupLink(card.linkPath(), card.query())));
        return out;
    }

    private static Map<String, Object> bucket(FacetBucket b) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("value", b.value());
        out.put("count", b.count());
        return out;
    }

    private static Map<String, Object> move(MoveOperation op) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("trackId", op.trackId());
        out.put("from", op.source() == null ? null : op.source().toString());
        out.put("to", op.target() == null ? null : op.target().toString());
        return out;
    }

    /** The page a cleanup row opens: its own page, else its library query, else the dashboard. */
    private static String cleanupLink(String linkPath, String query) {
        if (linkPath != null && !linkPath.isBlank()) {
            return linkPath;
        }
        if (query != null && !query.isBlank()) {
            // The query is form-encoded and tagged with from=cleanup. Example: query "bpm:0" gives
            // "/tracks?q=bpm%3A0&from=cleanup".
            return "/tracks?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8) + "&from=cleanup";
        }
        return "/cleanup";
    }

    /** A relative markdown link; brackets in the label are dropped so the link stays well formed. */
    private static String markdownLink(String label, String path) {
        // A null label shows the path itself. Example: label "[Missing] BPM" becomes "Missing
        // BPM".
        String text = label == null ? path : label.replace("[", "").replace("]", "");
        // Spaces and closing parentheses in the path are percent-encoded so they cannot end the
        // link early.
        return "[" + text + "](" + path.replace(" ", "%20").replace(")", "%29") + ")";
    }

    /** Structured filters as request params: a string or a list of strings per field. */
    private static Map<String, List<String>> filterParams(Object raw) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        // Anything but a map gives no filters. Example: {genre: ["House", " "], minus-key: "8A"}
        // gives genre=[House], minus-key=[8A].
        if (raw instanceof Map<?, ?> map) {
            map.forEach((key, value) -> {
                if (key == null || value == null) {
                    return;
                }
                List<String> values = new ArrayList<>();
                if (value instanceof Collection<?> list) {
                    list.forEach(v -> {
                        if (v != null && !String.valueOf(v).isBlank()) {
                            values.add(String.valueOf(v).strip());
                        }
                    });
                } else if (!String.valueOf(value).isBlank()) {
                    values.add(String.valueOf(value).strip());
                }
                // A field whose values are all blank is left out entirely, not sent as empty.
                if (!values.isEmpty()) {
                    params.put(String.valueOf(key), values);
                }
            });
        }
        return params;
    }

    private static MetadataField metadataField(String raw) {
        // Upper-cased so "bpm" and "BPM" both resolve.
        String name = required(raw, "field").toUpperCase(Locale.ROOT);
        try {
            return MetadataField.valueOf(name);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Unknown field " + raw + "; use one of "
                    + java.util.Arrays.stream(MetadataField.values()).map(Enum::name).collect(Collectors.joining(", ")));
        }
    }

    private static CueStrategy cueStrategy(String raw) {
        try {
            CueStrategy strategy = CueStrategy.valueOf(raw.strip().toUpperCase(Locale.ROOT));
            // Only these three strategies are accepted; any other enum value, or an unknown name,
            // ends at the same error.
            if (strategy == CueStrategy.KEEP_KEPT || strategy == CueStrategy.KEEP_REMOVED || strategy == CueStrategy.MERGE_ALL) {
                return strategy;
            }
        } catch (IllegalArgumentException ignored) {
            // reported below
        }
        throw new IllegalArgumentException("cueStrategy must be KEEP_KEPT, KEEP_REMOVED or MERGE_ALL");
    }

    private static void parseNumber(String value, String field) {
        try {
            // Validation only: the parsed value is discarded and only a NumberFormatException
            // matters.
            Double.parseDouble(value.strip().replace(',', '.'));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(field + " must be a number: " + value);
        }
    }

    private static String describe(Track t) {
        String artist = t.artist() == null || t.artist().name() == null ? "" : t.artist().name();
        // With no artist only the quoted title is shown; otherwise artist, dash and quoted title.
        return artist.isBlank() ? quote(t.title()) : artist + " – " + quote(t.title());
    }

    private static String quote(Object value) {
        // Null and blank both show as "(empty)", so a cleared field reads clearly in summaries.
        return value == null || String.valueOf(value).isBlank() ? "(empty)" : "\"" + value + "\"";
    }

    private static String durationLabel(Duration length) {
        // Zero, negative or missing lengths give null rather than "0:00".
        if (length == null || length.isZero() || length.isNegative()) {
            return null;
        }
        long seconds = length.getSeconds();
        // Hours appear only from one hour up. Example: 3725 seconds give "1:02:05", 245 seconds
        // give "4:05".
        return seconds >= 3600
                ? String.format("%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60)
                : String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    private static String truncate(String text, int max) {
        if (text == null) {
            return "";
        }
        // Cuts at max characters and adds an ellipsis, so the result can be one character longer
        // than max.
        return text.length() <= max ? text : text.substring(0, max) + "…";
    }

    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.strip();
    }

    private static String stringOf(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static int intOf(Object value, int fallback) {
        if (value instanceof Number n) {
            // Numbers are truncated by intValue, so 12.9 gives 12.
            return n.intValue();
        }
        try {
            // Strings are stripped before parsing; null or unparsable text gives the fallback.
            return value == null ? fallback : Integer.parseInt(String.valueOf(value).strip());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
