/*
 * Serves the help section: doc pages by slug, a full-text search page, and the files those pages
 * reference. Page and search requests both resolve the request language through
 * HelpDocsService.normalizeLang and pass the page and release lists for navigation. Both then
 * render either the bare or the full template, depending on the chrome query parameter. Search
 * runs on a HelpSearchService built once in the constructor over the same docs service.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.HelpDocsService;
import fr.zalritia.diggo.core.HelpPage;
import fr.zalritia.diggo.core.HelpSearchHit;
import fr.zalritia.diggo.core.HelpSearchService;

import gg.jte.TemplateEngine;

import io.javalin.http.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class HelpWebHandler {

    /**
     * Package-private alias slug; render compares the requested slug against the same literal to
     * map it to the first release notes page.
     */
    static final String WHATS_NEW_ALIAS = "whats-new";
    /** Guard against pathological query sizes. */
    private static final int MAX_QUERY_LENGTH = 200;
    /** Results cap on the full docs page. */
    private static final int MAX_RESULTS = 20;
    private final TemplateEngine templates;
    private final HelpDocsService helpDocs;
    private final HelpSearchService search;

    public HelpWebHandler(TemplateEngine templates, HelpDocsService helpDocs) {
        this.templates = templates;
        this.helpDocs = helpDocs;
        this.search = new HelpSearchService(helpDocs);
    }

    /** The search index over the help docs. */
    HelpSearchService search() {
        return search;
    }

    /** GET /help — the "index" page. */
    public void handleIndex(Context ctx) {
        render(ctx, "index");
    }

    /** GET /help/{slug} */
    public void handlePage(Context ctx) {
        render(ctx, ctx.pathParam("slug"));
    }

    /**
     * GET /help/search?q=… — full docs page with the results section.
     */
    public void handleSearch(Context ctx) {
        String raw = ctx.queryParam("q");
        // A missing q becomes an empty query; stripped input longer than 200 characters keeps only
        // its first 200.
        String query = raw == null ? "" : raw.strip();
        if (query.length() > MAX_QUERY_LENGTH) {
            query = query.substring(0, MAX_QUERY_LENGTH);
        }
        String lang = HelpDocsService.normalizeLang(Messages.resolvedLanguage());
        List<HelpSearchHit> hits = search.search(lang, query, MAX_RESULTS);
        Map<String, Object> params = new HashMap<>();
        params.put("pages", helpDocs.listPages(lang));
        params.put("releases", helpDocs.listReleasePages(lang));
        params.put("title", Messages.t("help.search.title"));
        // notFound stays false even when there are no hits, so an empty search still renders
        // normally with the default status.
        params.put("notFound", false);
        params.put("searchQuery", query);
        params.put("hits", hits);
        JteRenderer.render(templates, ctx, isBareChrome(ctx) ? "help/bare.jte" : "help/page.jte", params);
    }

    /** GET /help/assets/{path}: serve files referenced by help pages. */
    public void handleAsset(Context ctx) {
        Optional<HelpDocsService.HelpAsset> asset = helpDocs.findAsset(ctx.pathParam("path"));
        if (asset.isEmpty()) {
            // A missing asset answers 404 with no body and no content type set.
            ctx.status(404);
            return;
        }
        ctx.contentType(asset.get().contentType());
        // Cacheable for one hour.
        ctx.header("Cache-Control", "public, max-age=3600");
        ctx.result(asset.get().bytes());
    }

    private static boolean isBareChrome(Context ctx) {
        // Only the exact value bare selects the stripped template; any other or missing value gets
        // the full page.
        return "bare".equals(ctx.queryParam("chrome"));
    }

    private void render(Context ctx, String requestedSlug) {
        String lang = HelpDocsService.normalizeLang(Messages.resolvedLanguage());
        // Alias "whats-new" resolves to the first release notes page; any other slug is used as is.
        String slug = "whats-new".equals(requestedSlug)
                ? helpDocs.releaseMinors().stream()
                        .findFirst()
                        .map(HelpDocsService::releaseSlug)
                        .orElse(requestedSlug)
                : requestedSlug;
        // When there are no release minors the alias falls through, and whats-new itself is looked
        // up as a slug.
        Optional<HelpPage> page = helpDocs.findPage(lang, slug);
        Map<String, Object> params = new HashMap<>();
        params.put("pages", helpDocs.listPages(lang));
        params.put("releases", helpDocs.listReleasePages(lang));
        boolean bareChrome = isBareChrome(ctx);
        String view = bareChrome ? "help/bare.jte" : "help/page.jte";
        // A missing page still renders the chosen template with a 404 status, and the navigation
        // lists set above are still passed.
        if (page.isEmpty()) {
            ctx.status(404);
            params.put("title", "Not found");
            params.put("notFound", true);
            JteRenderer.render(templates, ctx, view, params);
            return;
        }
        HelpPage resolved = page.get();
        params.put("title", resolved.title());
        params.put("page", resolved);
        // Wrapping in HelpHtml makes the template write the page HTML as raw content instead of
        // escaping it; a null html renders as empty.
        params.put("bodyHtml", new HelpHtml(resolved.html()));
        params.put("notFound", false);
        JteRenderer.render(templates, ctx, view, params);
    }
}
