package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.GenreMappingCandidates;
import fr.zalritia.diggo.core.GenreMappingEdit;
import fr.zalritia.diggo.core.GenreMappingStore;
import fr.zalritia.diggo.lib.genre.GenreMappingDefaults;
import fr.zalritia.diggo.lib.genre.GenreMappingEntry;
import fr.zalritia.diggo.lib.genre.GenreMappingFold;
import fr.zalritia.diggo.lib.genre.GenreMappingOrigin;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.model.Genre;
import fr.zalritia.diggo.lib.util.DurationFormat;

import gg.jte.TemplateEngine;

import io.javalin.http.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * The genre correspondence table: the settings page itself (GET, batch save, reset) and its
 * JSON API — candidates for a scanned label, editing one association at a time (POST/DELETE,
 * with an undo token), plus the recompute of a track's suggestions after an edit.
 *
 * <p>{@link #discoverLibraryGenres} seeds the table with the library's genres on load: a
 * genre already mapped resolves, while an unknown one becomes an unresolved row.</p>
 */
public final class GenreMappingsWebHandler {

    private static final Logger log = LoggerFactory.getLogger(GenreMappingsWebHandler.class);

    private static final ObjectMapper JSON = JsonMapper.builder().build();

    private static final String PAGE = "settings/genre_mappings.jte";

    /** Canonical URL of the correspondence table. */
    private static final String BASE = "/settings/genre-mappings";

    private final TemplateEngine templates;
    private final Supplier<TrackLibrary> library;
    private final BooleanSupplier demoLibrary;
    private final GenreRecompute recompute;
    private final Supplier<List<SourceChoice>> sourceChoices;
    private final Supplier<List<SourceChoice>> knownSources;

    /**
     * Binds the page to the shared engine; the library and the demo flag are read live (the
     * table must not discover demo genres). No recompute and no source roster: POST answers the
     * mapping with no suggestions refresh.
     */
    public GenreMappingsWebHandler(TemplateEngine templates, Supplier<TrackLibrary> library,
            BooleanSupplier demoLibrary) {
        // With no recompute, every POST or DELETE reply carries only the mapping or undo fields,
        // because an empty map adds no suggestions or take keys to the reply.
        this(templates, library, demoLibrary, (t, s, q) -> Map.of(), List::of);
    }

    /**
     * Binds the page to the shared engine, the track-view recompute and the configured sources.
     * POST then refreshes the track the row was edited from, so the genre suggestions reflect
     * the new association.
     */
    public GenreMappingsWebHandler(TemplateEngine templates, Supplier<TrackLibrary> library,
            BooleanSupplier demoLibrary, GenreRecompute recompute, Supplier<List<SourceChoice>> sourceChoices) {
        // Without a known-sources supplier, the offered sources are the configured ones plus the
        // ids already used by rows.
        this(templates, library, demoLibrary, recompute, sourceChoices, List::of);
    }

    /**
     * Full wiring of the table page: the recompute and the configured sources, plus the supplier
     * for known sources that the table can target for a mapping.
     */
    public GenreMappingsWebHandler(TemplateEngine templates, Supplier<TrackLibrary> library,
            BooleanSupplier demoLibrary, GenreRecompute recompute, Supplier<List<SourceChoice>> sourceChoices,
            Supplier<List<SourceChoice>> knownSources) {
        this.templates = templates;
        this.library = library;
        this.demoLibrary = demoLibrary;
        this.recompute = recompute;
        this.sourceChoices = sourceChoices;
        this.knownSources = knownSources;
    }

    /**
     * The rows' source choices: the configured sources, extended with the known ones and the
     * given ids ({@link SourceChoice#withKnown}).
     */
    List<SourceChoice> pageChoices(Collection<String> usedIds) {
        // The used ids keep a source offered even after it leaves the configuration, so a row
        // scoped to it still renders its chip.
        return SourceChoice.withKnown(currentSourceChoices(), usedIds, currentKnownSources());
    }

    /**
     * The known sources are optional: a null or throwing supplier yields an empty list so the page
     * and the candidates reply still render.
     */
    private List<SourceChoice> currentKnownSources() {
        try {
            List<SourceChoice> known = knownSources.get();
            return known == null ? List.of() : known;
        } catch (RuntimeException e) {
            log.debug("Known sources unavailable for the genre mappings page: {}", e.toString());
            return List.of();
        }
    }

    /** HTTP answer: status code plus JSON-ready body (tested without a running server). */
    record HttpReply(int status, Map<String, Object> body) {}

    // ===== Javalin entry points =====

    /** GET candidates for a scanned label: {@code {label, current, near, sources}}. */
    public void handleCandidates(Context ctx) {
        // A missing or blank label answers 400 before the store is read.
        HttpReply r = candidates(ctx.queryParam("label"), GenreMappingStore.get());
        ctx.status(r.status()).json(r.body());
    }

    /**
     * POST one association. The body is a JSON object: {@code source, diggo} required,
     * {@code sources} optional, plus {@code trackId, session, sq} to replay the recompute. The
     * reply carries the saved mapping and its {@code undo} token, plus the recompute block.
     */
    public void handlePostOne(Context ctx) {
        // Failures are never thrown out of this handler: every outcome becomes a status plus a
        // JSON body with an error code the client can branch on.
        HttpReply r = postOne(ctx.body(), GenreMappingStore.get());
        ctx.status(r.status()).json(r.body());
    }

    /**
     * DELETE undo: {@code ?undo=<token>&trackId=&session=&sq=} reverts the association, then
     * replays the same recompute block so the suggestions follow the undo. An unknown/expired
     * token is a clean 404, not a 500.
     */
    public void handleDeleteOne(Context ctx) {
        // All four parameters may be absent; only the undo token decides between 200 and 404.
        HttpReply r = deleteOne(ctx.queryParam("undo"), ctx.queryParam("trackId"),
                ctx.queryParam("session"), ctx.queryParam("sq"), GenreMappingStore.get());
        ctx.status(r.status()).json(r.body());
    }

    // ===== JSON API implementation =====

    /** Candidates for one scanned label. */
    HttpReply candidates(String label, GenreMappingStore store) {
        String raw = clean(label);
        if (raw == null) {
            return error(400, "bad_request", Messages.t("error.generic"));
        }
        // Labels compare on their folded form, so a label typed with different case or accents
        // still finds its associations.
        String labelFold = GenreMappingFold.fold(raw);
        List<GenreMappingEntry> entries = store.entries();
        // The current associations of the queried label, each with its sorted source ids.
        List<Map<String, Object>> current = new ArrayList<>();
        List<String> usedIds = new ArrayList<>();
        for (GenreMappingEntry e : entries) {
            // Rows with no canonical genre are unresolved placeholders and are not reported as
            // current associations.
            if (!GenreMappingFold.fold(e.sourceLabel()).equals(labelFold)
                    || e.diggoGenre() == null || e.diggoGenre().isBlank()) {
                continue;
            }
            List<String> ids = e.sources().stream().sorted().toList();
            current.add(obj("diggo", e.diggoGenre(),
                    "sources", ids,
                    "origin", e.origin().name()));
            usedIds.addAll(ids);
        }
        // The offered sources: configured and known ones, plus every source a current
        // association still points to.
        List<Map<String, Object>> sources = new ArrayList<>();
        for (SourceChoice choice : SourceChoice.withKnown(currentSourceChoices(),
                usedIds, currentKnownSources())) {
            sources.add(obj("id", choice.id(), "name", choice.name(),
                    "iconClass", choice.iconClass()));
        }
        List<Map<String, Object>> near = new ArrayList<>();
        // At most three near candidates are returned, computed from the raw label rather than the
        // folded one.
        for (GenreMappingCandidates.Candidate c : GenreMappingCandidates.near(raw, entries, 3)) {
            near.add(obj("genre", c.genre(), "reason", c.reason(), "via", c.via()));
        }
        log.debug("Genre candidates for '{}': {} current, {} near",
                raw, current.size(), near.size());
        return new HttpReply(200, obj("label", raw, "current", current, "near", near,
                "sources", sources));
    }

    /**
     * Associates one scanned genre with an existing or new canonical genre. Delegates to
     * {@link GenreMappingStore#saveOne} and answers the saved mapping plus the undo token and
     * the recompute block of the edited track.
     */
    HttpReply postOne(String body, GenreMappingStore store) {
        // The elapsed time covers parsing, validation and the save, but not the recompute, which
        // logs its own duration.
        long started = System.nanoTime();
        JsonNode node = parseObject(body);
        if (node == null) {
            return error(400, "bad_request", Messages.t("error.generic"));
        }
        String source = text(node, "source");
        String diggo = text(node, "diggo");
        // Both fields are cleaned, so a blank or non-string value counts as missing and answers
        // 400.
        if (source == null || diggo == null) {
            return error(400, "invalid", Messages.t("settings.genre_mappings.one_invalid"));
        }
        // The scope: an ABSENT `sources` key means "all sources"; a PRESENT array narrows the
        // association to exactly those sources, normalized server-side and rejected when it
        // carries ids but none valid — never a silent widening to "all sources".
        Set<String> scope = Set.of();
        JsonNode sourcesNode = node.get("sources");
        // A `sources` value that is not an array is ignored and leaves the scope at all sources.
        if (sourcesNode != null && sourcesNode.isArray()) {
            List<String> ids = new ArrayList<>();
            for (JsonNode id : sourcesNode) {
                // Non-string ids are dropped before normalizing, so [1, 2] is non-empty but yields
                // an empty scope and is rejected below.
                if (id.isString()) {
                    ids.add(id.asString());
                }
            }
            scope = GenreMappingEntry.normalizeSources(ids);
            // An empty array passes this check and means all sources, the same as an absent key.
            if (!sourcesNode.isEmpty() && scope.isEmpty()) {
                return error(400, "invalid", Messages.t("settings.genre_mappings.one_invalid"));
            }
        }
        GenreMappingStore.SaveOneResult result;
        try {
            result = store.saveOne(new GenreMappingEdit(source, diggo, scope, null));
        } catch (GenreMappingStore.ChainedMappingException e) {
            log.debug("Genre association rejected: {}", e.getMessage());
            return error(400, "chain", Messages.t("settings.genre_mappings.chain_rejected",
                    e.getMessage()));
        } catch (IllegalArgumentException e) {
            log.debug("Genre association rejected: {}", e.getMessage());
            return error(400, "scope", Messages.t("settings.genre_mappings.scope_rejected",
                    e.getMessage()));
        } catch (IllegalStateException e) {
            // A failed write answers the generic save message plus the store's diagnostic.
            log.warn("Could not save genre mappings: {}", e.toString());
            return error(500, "save", Messages.t("error.save_settings", e.getMessage()));
        }
        GenreMappingEntry saved = result.saved();
        // The scope in the log line: "all sources" or the explicit list.
        List<String> savedSources = saved.sources().stream().sorted().toList();
        String scopeLabel = savedSources.isEmpty() ? "all sources" : String.join(", ", savedSources);
        DiggoLog.info(log, DiggoLog.Kind.SETTINGS, "Associated genre '{}' with '{}' ({}) in {}",
                saved.diggoGenre(), saved.sourceLabel(), scopeLabel,
                DurationFormat.formatElapsed((System.nanoTime() - started) / 1_000_000L));
        Map<String, Object> reply = obj("mapping",
                obj("source", saved.sourceLabel(), "diggo", saved.diggoGenre(),
                        "sources", savedSources),
                "undo", result.undoToken());
        // The recompute runs only after a successful save; a failing recompute still leaves a 200
        // reply with the mapping and undo token.
        reply.putAll(recomputeBlock(text(node, "trackId"), text(node, "session"),
                text(node, "sq")));
        return new HttpReply(200, reply);
    }

    /**
     * Undoes one association. With a valid undo token the write is reverted and the recompute
     * block is replayed; a missing, unknown or expired token answers 404.
     */
    HttpReply deleteOne(String undoToken, String trackId, String session, String sq,
                        GenreMappingStore store) {
        long started = System.nanoTime();
        String token = clean(undoToken);
        boolean undone;
        try {
            // A blank token skips the store and falls through to 404, the same answer as an
            // unknown or expired token.
            undone = token != null && store.undo(token);
        } catch (IllegalStateException e) {
            log.warn("Could not undo genre association: {}", e.toString());
            return error(500, "save", Messages.t("error.save_settings", e.getMessage()));
        }
        if (!undone) {
            return error(404, "expired", Messages.t("settings.genre_mappings.undo_expired"));
        }
        DiggoLog.info(log, DiggoLog.Kind.SETTINGS, "Undid a genre association in {}",
                DurationFormat.formatElapsed((System.nanoTime() - started) / 1_000_000L));
        Map<String, Object> reply = obj("undone", true);
        reply.putAll(recomputeBlock(trackId, session, sq));
        return new HttpReply(200, reply);
    }

    // ===== Page controller =====

    /**
     * Parses a form's comma-separated scope back into a source selection: blank means an empty
     * set (all sources); a comma list is normalized like the JSON scope.
     */
    static Set<String> parseScope(String csv) {
        // Blank input means an empty set, which the store treats as all sources.
        if (csv == null || csv.isBlank()) {
            return Set.of();
        }
        // Entries such as "a,,b" or " a " are passed to normalizeSources as they are; any trimming
        // or dropping of empties is left to it.
        return GenreMappingEntry.normalizeSources(Arrays.asList(csv.split(",")));
    }

    /** The source names, by id. */
    static Map<String, String> namesById(List<SourceChoice> choices) {
        Map<String, String> names = new LinkedHashMap<>();
        for (SourceChoice choice : choices) {
            if (choice != null) {
                names.put(choice.id(), choice.name());
            }
        }
        return names;
    }

    /**
     * The source icon classes, by id. A null or blank icon falls back to a neutral glyph so a
     * chip never renders icon-less.
     */
    static Map<String, String> iconsById(List<SourceChoice> choices) {
        Map<String, String> icons = new LinkedHashMap<>();
        for (SourceChoice choice : choices) {
            if (choice == null) {
                continue;
            }
            String icon = choice.iconClass();
            icons.put(choice.id(), icon == null || icon.isBlank()
                    ? "fa-solid fa-circle" : icon);
        }
        return icons;
    }

    /**
     * The number of rows "copy all" would copy: the rows whose mapping cell is empty and that
     * have a non-blank copy value.
     */
    static long copyAllCount(List<GenreMappingRow> rows) {
        return rows.stream()
                .filter(r -> r.diggoGenre() == null || r.diggoGenre().isBlank())
                .filter(r -> !r.copyValue().isBlank())
                .count();
    }

    /**
     * Builds the row edits from parallel form arrays: each row carries its scanned label, its
     * mapping and, when all arrays line up, its current and previous scope. The optional new
     * row becomes one extra edit with its own scope. Pure — the store applies the edits.
     */
    static List<GenreMappingEdit> formEdits(List<String> sources, List<String> diggos,
                                            List<String> scopes, List<String> scopesWere,
                                            String newSource, String newDiggo, String newScope) {
        List<String> labels = sources == null ? List.of() : sources;
        List<String> genres = diggos == null ? List.of() : diggos;
        // The scope arrays are used only when all four arrays have the same length; otherwise a
        // stray or missing scope field could shift scopes onto the wrong rows.
        boolean scoped = scopes != null && scopesWere != null
                && scopes.size() == scopesWere.size()
                && scopes.size() == labels.size() && labels.size() == genres.size();
        List<GenreMappingEdit> edits = new ArrayList<>();
        // Bounded by both lists, so extra labels or genres with no partner are ignored.
        for (int i = 0; i < labels.size() && i < genres.size(); i++) {
            String label = labels.get(i) == null ? "" : labels.get(i).trim();
            if (label.isEmpty()) {
                continue;
            }
            // A blank genre is still sent as an edit, so the store can clear a row's mapping.
            String genre = genres.get(i) == null ? "" : genres.get(i);
            // Without aligned scope arrays, the target is all sources and there is no previous scope.
            Set<String> target = scoped ? parseScope(scopes.get(i)) : Set.of();
            // Null marks "no previous scope known", which differs from an empty set meaning a
            // previous scope of all sources.
            Set<String> previous = scoped ? parseScope(scopesWere.get(i)) : null;
            edits.add(new GenreMappingEdit(label, genre, target, previous));
        }
        if (newSource != null && !newSource.isBlank()) {
            // The new row never carries a previous scope because it did not exist before.
            edits.add(new GenreMappingEdit(newSource,
                    newDiggo == null ? "" : newDiggo,
                    parseScope(newScope), null));
        }
        // Returns an unmodifiable copy so the store cannot change the list the caller built.
        return List.copyOf(edits);
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Keys and values alternate; LinkedHashMap keeps the JSON field order as written.
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    private static HttpReply error(int status, String code, String message) {
        return new HttpReply(status, obj("error", message, "code", code));
    }

    private static String clean(String raw) {
        return raw == null || raw.isBlank() ? null : raw.trim();
    }

    private static String text(JsonNode node, String key) {
        JsonNode value = node.get(key);
        // Non-string values such as numbers or booleans read as absent, just like blank strings.
        return value != null && value.isString() ? clean(value.asString()) : null;
    }

    /** The body as a JSON object; null if blank, unparsable or not an object. */
    private static JsonNode parseObject(String body) {
        if (body == null || body.isBlank()) {
            return null;
        }
        try {
            JsonNode node = JSON.readTree(body);
            // A valid JSON array or scalar is rejected like unparsable text, because the callers
            // read object fields.
            return node != null && node.isObject() ? node : null;
        } catch (JacksonException e) {
            return null;
        }
    }

    /**
     * The recompute block after an edit: the suggestions and take rebuilt for the edited track.
     * No track or any failure degrades to no block.
     */
    private Map<String, Object> recomputeBlock(String trackId, String session, String sq) {
        String id = clean(trackId);
        if (id == null) {
            log.debug("Genre recompute skipped: no track");
            return Map.of();
        }
        long started = System.nanoTime();
        try {
            Map<String, Object> computed = recompute.recompute(id, clean(session), clean(sq));
            Map<String, Object> block = new LinkedHashMap<>();
            // Only the suggestions and take keys are copied, so the recompute cannot inject other
            // fields into the reply.
            if (computed != null) {
                if (computed.containsKey("suggestions")) {
                    block.put("suggestions", computed.get("suggestions"));
                }
                if (computed.containsKey("take")) {
                    block.put("take", computed.get("take"));
                }
            }
            log.debug("Genre suggestions recomputed for track {} in {}", id,
                    DurationFormat.formatElapsed((System.nanoTime() - started) / 1_000_000L));
            return block;
        } catch (RuntimeException e) {
            log.warn("Genre suggestions recompute failed for track {}: {}", id, e.toString());
            return Map.of();
        }
    }

    public void handleGet(Context ctx) {
        // Discovery runs only on this GET; error re-renders skip it to avoid a second write after
        // a failed one.
        boolean saved = "1".equals(ctx.queryParam("saved"));
        // The view filter rides the query string, so reloads keep the operator in the view
        // they chose.
        GenreMappingView view = GenreMappingView.parse(ctx.queryParam("view"));
        JteRenderer.render(templates, ctx, PAGE, viewParams(saved, "", true, view));
    }

    public void handlePost(Context ctx) {
        long started = System.nanoTime();
        // The view survives the redirect: the GET after the save pins it in the query string.
        GenreMappingView view = GenreMappingView.parse(ctx.formParam("view"));
        // 1. Row edits from the form's parallel arrays, plus the optional new row.
        List<GenreMappingEdit> edits = formEdits(ctx.formParams("source"), ctx.formParams("diggo"),
                ctx.formParams("scope"), ctx.formParams("scopeWas"),
                ctx.formParam("newSource"), ctx.formParam("newDiggo"), ctx.formParam("newScope"));
        try {
            // 2. Save the whole batch.
            int changed = GenreMappingStore.get().saveEdits(edits);
            DiggoLog.info(log, DiggoLog.Kind.SETTINGS, "Saved {} genre mapping(s) in {}", changed,
                    DurationFormat.formatElapsed((System.nanoTime() - started) / 1_000_000L));
        } catch (GenreMappingStore.ChainedMappingException e) {
            log.debug("Genre mapping edit rejected: {}", e.getMessage());
            ctx.status(400);
            JteRenderer.render(templates, ctx, PAGE, viewParams(false,
                    Messages.t("settings.genre_mappings.chain_rejected", e.getMessage()), false, view));
            return;
        } catch (IllegalArgumentException e) {
            log.debug("Genre mapping edit rejected: {}", e.getMessage());
            ctx.status(400);
            JteRenderer.render(templates, ctx, PAGE, viewParams(false,
                    Messages.t("settings.genre_mappings.scope_rejected", e.getMessage()), false, view));
            return;
        } catch (IllegalStateException e) {
            fail(ctx, e, view);
            return;
        }
        // 3. Redirect back to the GET, pinned on the saved view.
        ctx.status(303).header("Location", redirectLocation(view, true));
    }

    /**
     * Resets one line to its default: drops the entry on the scanned label and scope through
     * {@link GenreMappingStore#resetToDefault}. The scope comes from the query string, or else
     * from the form field.
     */
    public void handleReset(Context ctx) {
        long started = System.nanoTime();
        GenreMappingView view = GenreMappingView.parse(ctx.formParam("view"));
        String source = ctx.formParam("reset");
        if (source == null || source.isBlank()) {
            ctx.status(400);
            JteRenderer.render(templates, ctx, PAGE, viewParams(false,
                    Messages.t("error.generic"), false, view));
            return;
        }
        // A query-string scope takes precedence over the form field; both blank means all sources.
        String scopeCsv = ctx.queryParam("scope");
        if (scopeCsv == null || scopeCsv.isBlank()) {
            scopeCsv = ctx.formParam("scope");
        }
        Set<String> scope = parseScope(scopeCsv);
        try {
            boolean reset = GenreMappingStore.get().resetToDefault(source, scope);
            if (reset) {
                DiggoLog.info(log, DiggoLog.Kind.SETTINGS, "Reset genre mapping to default in {}",
                        DurationFormat.formatElapsed((System.nanoTime() - started) / 1_000_000L));
            } else {
                // Nothing was restored, but which line was clicked stays traceable.
                log.debug("Genre mapping reset skipped: nothing to restore for '{}'{}",
                        source, scope.isEmpty() ? "" : " (scope " + String.join(",", scope) + ")");
            }
        } catch (IllegalStateException e) {
            fail(ctx, e, view);
            return;
        }
        ctx.status(303).header("Location", redirectLocation(view, true));
    }

    private void fail(Context ctx, IllegalStateException e, GenreMappingView view) {
        log.warn("Could not save genre mappings: {}", e.toString());
        ctx.status(500);
        JteRenderer.render(templates, ctx, PAGE, viewParams(false,
                Messages.t("error.save_settings", e.getMessage()), false, view));
    }

    /** The redirect target after a write, pinned on the saved view. */
    private static String redirectLocation(GenreMappingView view, boolean saved) {
        StringBuilder loc = new StringBuilder(BASE);
        // The view is always written, so the redirect lands on the view the operator was in.
        loc.append("?view=").append(view.queryValue());
        if (saved) {
            loc.append("&saved=1");
        }
        return loc.toString();
    }

    private Map<String, Object> viewParams(boolean saved, String error, boolean discover,
                                           GenreMappingView view) {
        GenreMappingStore store = GenreMappingStore.get();
        if (discover) {
            discoverLibraryGenres(store);
        }
        // The labels of the bundled defaults, compared on their folded form.
        Set<String> defaultKeys = new HashSet<>();
        for (GenreMappingEntry e : GenreMappingDefaults.load()) {
            defaultKeys.add(GenreMappingFold.fold(e.sourceLabel()));
        }
        List<GenreMappingRow> allRows = store.entries().stream()
                .map(entry -> GenreMappingRow.from(entry,
                        defaultKeys.contains(GenreMappingFold.fold(entry.sourceLabel()))))
                .toList();
        // The rows the current view shows; the counts cover all rows.
        List<GenreMappingRow> rows = allRows.stream().filter(view::matches).toList();
        // Unresolved rows are counted apart from user and default rows, so the three counts add up
        // to allCount.
        long unresolvedCount = allRows.stream().filter(GenreMappingRow::unresolved).count();
        long userCount = allRows.stream()
                .filter(r -> !r.unresolved() && r.origin() != GenreMappingOrigin.DEFAULT).count();
        long defaultCount = allRows.stream()
                .filter(r -> !r.unresolved() && r.origin() == GenreMappingOrigin.DEFAULT).count();
        // Column floors: each column is at least as wide as its add-row placeholder.
        int sourceMin = Messages.t("settings.genre_mappings.new_source").length();
        int diggoMin = Messages.t("settings.genre_mappings.diggo_placeholder").length();
        List<String> diggoSuggestions = GenreMappingDiggoSuggestions.from(allRows);
        Map<String, Object> params = new HashMap<>();
        params.put("rows", rows);
        params.put("view", view);
        params.put("unresolvedCount", unresolvedCount);
        params.put("userCount", userCount);
        params.put("defaultCount", defaultCount);
        params.put("allCount", (long) allRows.size());
        params.put("sourceColSize", GenreMappingColumnSizes.sourceChars(rows, sourceMin));
        params.put("diggoColSize", GenreMappingColumnSizes.diggoChars(rows, diggoMin));
        params.put("diggoSuggestionsJson", diggoSuggestionsJson(diggoSuggestions));
        // The ids come from every row, not just the rows in the current view, so the source
        // choices stay the same across views.
        List<SourceChoice> choices = pageChoices(
                allRows.stream().flatMap(r -> r.sources().stream()).toList());
        params.put("sourceChoicesJson", sourceChoicesJson(choices));
        params.put("sourceNames", namesById(choices));
        params.put("sourceIcons", iconsById(choices));
        params.put("copyAllCount", copyAllCount(rows));
        params.put("saved", saved);
        params.put("error", error != null ? error : "");
        return params;
    }

    /** The configured sources, never letting a provider failure take the page down. */
    private List<SourceChoice> currentSourceChoices() {
        try {
            List<SourceChoice> choices = sourceChoices.get();
            return choices == null ? List.of() : choices;
        } catch (RuntimeException e) {
            log.debug("Source choices unavailable for the genre mappings page: {}", e.toString());
            return List.of();
        }
    }

    /** The autocomplete menu's suggestion list as a JSON array, or {@code []} on failure. */
    private static String diggoSuggestionsJson(List<String> suggestions) {
        try {
            return JSON.writeValueAsString(suggestions);
        } catch (JacksonException e) {
            return "[]";
        }
    }

    private static String sourceChoicesJson(List<SourceChoice> choices) {
        try {
            return JSON.writeValueAsString(choices);
        } catch (JacksonException e) {
            return "[]";
        }
    }

    /**
     * Adds the library's genres to the correspondence table so every distinct one gets a row.
     * Genres that already resolve are skipped; {@link GenreMappingStore#discoverAll} records the
     * others. No-op for the demo library: its fictitious genres must not land on disk. Never
     * fails the page: a library or persist error is logged and the table renders as it stands.
     */
    void discoverLibraryGenres(GenreMappingStore store) {
        // The demo check comes first, so the demo library is never listed or written.
        if (demoLibrary.getAsBoolean()) {
            log.debug("Genre mapping discovery skipped: demo library");
            return;
        }
        TrackLibrary lib = library.get();
        if (lib == null) {
            return;
        }
        List<Genre> genres;
        try {
            genres = lib.genres();
        } catch (RuntimeException e) {
            log.warn("Could not list library genres for mapping discovery: {}", e.toString());
            return;
        }
        // Skip genres that already resolve: only the unknown ones hit the disk write below.
        List<String> missing = new ArrayList<>();
        for (Genre genre : genres) {
            String name = genre == null ? null : genre.name();
            if (name != null && !name.isBlank()
                    && store.resolver().find(name).isEmpty()) {
                missing.add(name);
            }
        }
        if (missing.isEmpty()) {
            return;
        }
        try {
            int added = store.discoverAll(missing);
            log.debug("Discovered {} library genre(s) for the correspondence table", added);
        } catch (IllegalStateException e) {
            log.warn("Could not save discovered genres: {}", e.toString());
        }
    }
}
