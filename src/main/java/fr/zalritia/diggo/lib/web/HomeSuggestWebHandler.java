package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.HelpDocsService;
import fr.zalritia.diggo.core.HelpSearchHit;
import fr.zalritia.diggo.core.HelpSearchService;
import fr.zalritia.diggo.core.HelpSectionHit;
import fr.zalritia.diggo.lib.model.Track;

import io.javalin.http.Context;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * HTTP handler for the home search-as-you-type suggest ({@code ?q=}).
 * Returns a small JSON payload of labelled, capped groups:
 * <ul>
 *     <li>{@code tracks} — matching tracks via the injected {@link #trackSearch} function,
 *         capped at {@value #MAX_TRACKS};</li>
 *     <li>{@code artists} — artist names matching the search, via {@link ArtistSuggester}
 *         over the {@link #tracksByArtist} map, each linking to {@code /tracks?artist=},
 *         capped at {@value #MAX_ARTISTS};</li>
 *     <li>{@code pages} — the navigable app pages via {@link AppPageSuggester},
 *         capped at {@value #MAX_PAGES};</li>
 *     <li>{@code soirees} / {@code playlists} — name matches from the injected suppliers,
 *         capped at {@value #MAX_SOIREES} and {@value #MAX_PLAYLISTS};</li>
 *     <li>{@code help} — help articles ({@value #MAX_HELP_ARTICLES} at most) followed by help
 *         sections, capped overall at {@value #MAX_HELP_TOTAL}.</li>
 * </ul>
 *
 * <p>Track search is injected as a function so this handler can be tested without a library.</p>
 */
public final class HomeSuggestWebHandler {

    static final int MAX_QUERY_LENGTH = 100;
    static final int MAX_PAGES = 4;
    static final int MAX_HELP_ARTICLES = 2;
    /**
     * Overall cap for the help group: article matches come first, then section matches fill
     * the remaining slots.
     */
    static final int MAX_HELP_TOTAL = 5;
    static final int MAX_TRACKS = 5;
    static final int MAX_ARTISTS = 3;

    /** Per-group cap for the soirée and playlist groups. */
    static final int MAX_SOIREES = 3;
    static final int MAX_PLAYLISTS = 3;

    /**
     * A named entry (soirée or playlist) the suggest can match by name.
     *
     * @param label display name, matched against the query
     * @param detail secondary line
     * @param url target page
     */
    public record Named(String label, String detail, String url) {}

    /** Page keys and paths; each key's message {@code home.suggest.page.<key>} holds "label|keywords". */
    private static final String[][] PAGES = {
            {"home", "/"},
            {"tracks", "/tracks"},
            {"cleanup", "/cleanup"},
            {"rename", "/cleanup/rename"},
            {"missing_files", "/cleanup/missing-files"},
            {"orphan_files", "/cleanup/orphan-files"},
            {"duplicates", "/duplicates/merge/start?source=cleanup"},
            {"genres", "/cleanup/genres"},
            {"artists", "/cleanup/artists"},
            {"download", "/discover/download"},
            {"discover", "/discover"},
            {"soirees", "/soirees"},
            {"stats", "/stats"},
            {"settings", "/settings"},
            {"plugins", "/settings/plugins"},
            {"library", "/settings/library"},
            {"advanced", "/settings/advanced"},
            {"chat_settings", "/settings/plugins?type=llm"},
            {"genre_mappings", "/settings/genre-mappings"},
            {"help", "/help"},
    };

    private static final ObjectMapper JSON = JsonMapper.builder().build();

    private final HelpSearchService helpSearch;
    private final BiFunction<String, Integer, List<Track>> trackSearch;
    private final Supplier<Map<String, Integer>> tracksByArtist;
    private final Supplier<List<Named>> soirees;
    private final Supplier<List<Named>> playlists;

    /** One suggestion row: label, optional detail, target URL, icon and optional thumbnail. */
    record Item(String label, String detail, String url, String icon, String image) {}

    /** A labelled group of items (omitted from the JSON entirely when it has no matches). */
    record Group(String type, String label, List<Item> items) {}

    /** The JSON payload: echoed query + non-empty groups. */
    record Response(String query, List<Group> groups) {}

    /**
     * Constructor without soirée / playlist groups.
     *
     * @param helpSearch help search service
     * @param trackSearch query + limit → matching tracks
     * @param tracksByArtist supplier of the artist → track-count map
     */
    public HomeSuggestWebHandler(final HelpSearchService helpSearch,
                                 final BiFunction<String, Integer, List<Track>> trackSearch,
                                 final Supplier<Map<String, Integer>> tracksByArtist) {
        this(helpSearch, trackSearch, tracksByArtist, List::of, List::of);
    }

    /**
     * @param helpSearch help search service
     * @param trackSearch query + limit → matching tracks
     * @param tracksByArtist supplier of the artist → track-count map
     * @param soirees supplier of the soirées to match (null → none)
     * @param playlists supplier of the playlists to match (null → none)
     */
    public HomeSuggestWebHandler(final HelpSearchService helpSearch,
                                 final BiFunction<String, Integer, List<Track>> trackSearch,
                                 final Supplier<Map<String, Integer>> tracksByArtist,
                                 final Supplier<List<Named>> soirees,
                                 final Supplier<List<Named>> playlists) {
        this.helpSearch = helpSearch;
        this.trackSearch = trackSearch;
        this.tracksByArtist = tracksByArtist;
        this.soirees = soirees != null ? soirees : List::of;
        this.playlists = playlists != null ? playlists : List::of;
    }

    /** Handles a suggest request on {@code ?q=}. Never errors on a missing/blank query (returns no groups). */
    public void handle(final Context ctx) {
        String query = ctx.queryParam("q");
        // A missing parameter becomes the empty string, so suggest() sees a blank query and
        // returns no groups instead of failing on null.
        query = query == null ? "" : query.strip();
        // Overlong input is cut to 100 characters after stripping, so a 250-character query is
        // searched and echoed as its first 100 characters.
        if (query.length() > MAX_QUERY_LENGTH) {
            query = query.substring(0, MAX_QUERY_LENGTH);
        }
        ctx.contentType("application/json")
                .result(JSON.writeValueAsString(suggest(query)));
    }

    /**
     * Group order in the JSON follows the call order here: tracks, artists, pages, soirées,
     * playlists, then help.
     */
    Response suggest(final String query) {
        List<Group> groups = new ArrayList<>();
        // A blank query skips every search, including the supplier calls, and yields an empty
        // groups list.
        if (!query.isBlank()) {
            // The help language is resolved once per request and shared by the article and section
            // searches.
            String lang = HelpDocsService.normalizeLang(Messages.resolvedLanguage());
            addIfNotEmpty(groups, "tracks", Messages.t("home.suggest.group.tracks"), tracks(query));
            addIfNotEmpty(groups, "artists", Messages.t("home.suggest.group.artists"), artists(query));
            addIfNotEmpty(groups, "pages", Messages.t("home.suggest.group.pages"), pages(query));
            addIfNotEmpty(groups, "soirees", Messages.t("home.suggest.group.soirees"),
                    named(soirees.get(), query, MAX_SOIREES, "fa-folder"));
            addIfNotEmpty(groups, "playlists", Messages.t("home.suggest.group.playlists"),
                    named(playlists.get(), query, MAX_PLAYLISTS, "fa-list"));
            addIfNotEmpty(groups, "help", Messages.t("home.suggest.group.help"), help(lang, query));
        }
        return new Response(query, groups);
    }

    private static void addIfNotEmpty(final List<Group> groups, final String type,
                                      final String label, final List<Item> items) {
        if (!items.isEmpty()) {
            groups.add(new Group(type, label, items));
        }
    }

    /**
     * Case/accent-insensitive name match: prefix matches first, then substring matches,
     * capped at {@code max}. Names are lowercased ({@link Locale#ROOT}) and accent-folded so
     * "ete" matches "Été".
     */
    static List<Item> named(final List<Named> all, final String query, final int max,
                            final String icon) {
        // The query is folded like each label, so the comparison is accent- and case-insensitive
        // on both sides.
        String q = fold(query);
        // A query that folds to nothing, or a null list, returns no items rather than matching
        // every name.
        if (q.isEmpty() || all == null) {
            return List.of();
        }
        List<Named> prefix = new ArrayList<>();
        List<Named> substring = new ArrayList<>();
        for (Named n : all) {
            String name = fold(n.label());
            // startsWith is tested before contains so a name lands in only one list and is never
            // duplicated.
            if (name.startsWith(q)) {
                prefix.add(n);
            } else if (name.contains(q)) {
                substring.add(n);
            }
        }
        // Prefix matches stay ahead of substring matches, each keeping the input order, before the
        // cap is applied.
        prefix.addAll(substring);
        return prefix.stream()
                .limit(max)
                .map(n -> new Item(n.label(), n.detail(), n.url(), icon, null))
                .toList();
    }

    /** Lowercase + strip accents, so "Été" and "ete" compare equal. */
    private static String fold(final String s) {
        // A null label folds to the empty string; the empty string is a prefix only of an empty
        // query, which was already rejected, so a null label never matches.
        if (s == null) {
            return "";
        }
        // NFD splits "É" into "E" plus a combining mark; removing \p{M} then leaves "E", and
        // lowercasing gives "e".
        return Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .strip();
    }

    private static List<Item> pages(final String query) {
        List<AppPageSuggester.Entry> entries = new ArrayList<>();
        for (String[] page : PAGES) {
            // The split limit of 2 keeps any further '|' inside the keywords; a message without
            // '|' gives an empty keyword string.
            String[] labelAndKeywords = Messages.t("home.suggest.page." + page[0]).split("\\|", 2);
            entries.add(new AppPageSuggester.Entry(page[0], page[1], labelAndKeywords[0],
                    labelAndKeywords.length > 1 ? labelAndKeywords[1] : ""));
        }
        return AppPageSuggester.suggest(entries, query, MAX_PAGES).stream()
                .map(e -> new Item(e.label(), "", e.path(), "fa-compass", null))
                .toList();
    }

    private List<Item> help(final String lang, final String query) {
        List<Item> items = new ArrayList<>();
        // Articles take at most MAX_HELP_ARTICLES slots and always come before section hits.
        for (HelpSearchHit hit : helpSearch.search(lang, query, MAX_HELP_ARTICLES)) {
            items.add(new Item(hit.title(), "", "/help/" + hit.slug(), "fa-circle-question", null));
        }
        // Section matches, with the article title as detail and a link to the heading anchor,
        // fill the remaining slots up to MAX_HELP_TOTAL.
        for (HelpSectionHit hit : helpSearch.searchSections(lang, query, MAX_HELP_TOTAL)) {
            // The check sits before the add so the group never exceeds MAX_HELP_TOTAL.
            if (items.size() >= MAX_HELP_TOTAL) {
                break;
            }
            items.add(new Item(hit.sectionTitle(), hit.articleTitle(),
                    "/help/" + hit.slug() + "#" + hit.anchor(), "fa-circle-question", null));
        }
        return items;
    }

    private List<Item> artists(final String query) {
        return ArtistSuggester.suggest(tracksByArtist.get(), query, MAX_ARTISTS).stream()
                .map(a -> new Item(a.name(),
                        Messages.t("home.suggest.artist_tracks", a.tracks()),
                        "/tracks?artist=" + URLEncoder.encode(a.name(), StandardCharsets.UTF_8),
                        "fa-user", null))
                .toList();
    }

    private List<Item> tracks(final String query) {
        return trackSearch.apply(query, MAX_TRACKS).stream()
                .map(track -> new Item(track.title() != null && !track.title().isBlank()
                                ? track.title() : Messages.t("home.suggest.untitled"),
                        track.artist() == null ? "" : track.artist().name(),
                        "/tracks/" + track.id(), "fa-music", "/artwork/" + track.id()))
                .toList();
    }
}
