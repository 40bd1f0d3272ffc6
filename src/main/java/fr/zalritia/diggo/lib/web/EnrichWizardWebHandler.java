/*
 * Starts completion-wizard sessions from either an explicit id list or a named filter, then
 * redirects to the /tracks list opened on the first track in the fill tab. For a filter,
 * RENAME_BLOCKED ids come from RenameCleanupAnalyzer using the rename template and the music root.
 * Every other filter uses its own predicate, with an artwork index built only for NO_ARTWORK. An
 * empty result redirects to /cleanup without creating a session. The two other handlers store the
 * after-save action and the hidden sources and answer 204.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.EnrichSaveAction;
import fr.zalritia.diggo.core.EnrichSaveActionStore;
import fr.zalritia.diggo.core.EnrichSourceFilterStore;
import fr.zalritia.diggo.core.cleaning.RenameCleanupAnalyzer;
import fr.zalritia.diggo.lib.artwork.ArtworkIndex;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.settings.EffectivePaths;
import fr.zalritia.diggo.lib.settings.RenameSettings;
import fr.zalritia.diggo.lib.settings.SettingsHolder;
import fr.zalritia.diggo.lib.write.NamingTemplate;

import io.javalin.http.Context;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Handler Javalin pour le wizard de complétion des métadonnées (cf.
// EnrichWizardFilter pour la sémantique des filtres, EnrichWizardSession
// pour le state en mémoire).
public final class EnrichWizardWebHandler {

    private static final Logger log = LoggerFactory.getLogger(EnrichWizardWebHandler.class);

    private final TrackLibrary library;

    public EnrichWizardWebHandler(TrackLibrary library) {
        this.library = library;
    }

    // ?filter=NO_BPM ou ?ids=id1,id2,... ; filter ET ids absents ou invalides :
    // 400. La sélection est stockée dans une session, puis on redirige vers
    // la liste /tracks ouverte sur la première piste, onglet fill.
    public void handleStart(Context ctx) {
        long startNanos = System.nanoTime();
        String idsParam = ctx.queryParam("ids");
        // ids takes precedence: when it is present and not blank, the filter parameter is ignored.
        if (idsParam != null && !idsParam.isBlank()) {
            // Example: "a, b,,a " gives [a, b], since parts are stripped, blanks are dropped and
            // duplicates are removed keeping the first occurrence.
            List<String> trackIds = Arrays.stream(idsParam.split(","))
                    .map(String::strip).filter(s -> !s.isBlank())
                    .distinct().toList();
            // An ids value made only of commas and spaces ends up here and reuses the
            // unknown_filter message.
            if (trackIds.isEmpty()) {
                ctx.status(400).result(Messages.t("error.unknown_filter"));
                return;
            }
            EnrichWizardSession session = EnrichWizardSessionStore.get().create(
                    Messages.t("enrich.filter.custom_selection"),
                    "CUSTOM",
                    trackIds);
            logSessionStarted(session, startNanos);
            Redirects.send(ctx, sessionListUrl(session.id(), session.currentTrackId()));
            return;
        }
        String filterParam = ctx.queryParam("filter");

        Optional<EnrichWizardFilter> filterOpt = EnrichWizardFilter.parse(filterParam);
        if (filterOpt.isEmpty()) {
            ctx.status(400).result(Messages.t("error.unknown_filter"));
            return;
        }

        EnrichWizardFilter filter = filterOpt.get();
        List<Track> tracks = library.tracks();
        List<String> trackIds;
        if (filter == EnrichWizardFilter.RENAME_BLOCKED) {
            RenameSettings rename =
                    SettingsHolder.get().getRename();
            Path rootDir = EffectivePaths
                    .of(SettingsHolder.get()).musicRoot();
            String tmpl = rename.getTemplate();
            // Rename settings and the music root are read at request time. A null or blank
            // template falls back to the default template.
            NamingTemplate namingTemplate =
                    tmpl == null || tmpl.isBlank()
                            ? NamingTemplate.defaultTemplate()
                            : NamingTemplate.of(tmpl);
            trackIds = RenameCleanupAnalyzer.renameBlockedIds(
                    tracks, namingTemplate, rootDir);
        } else {
            // The index is built only for NO_ARTWORK: resolve throws for that filter without one,
            // and the other predicates ignore it.
            ArtworkIndex artworkIndex =
                    filter == EnrichWizardFilter.NO_ARTWORK
                            ? ArtworkIndex.build(tracks)
                            : null;
            trackIds = filter.resolve(tracks, artworkIndex);
        }
        if (trackIds.isEmpty()) {
            Redirects.send(ctx, "/cleanup");
            return;
        }

        EnrichWizardSession session = EnrichWizardSessionStore.get()
                .create(filter.displayLabel(), filter.name(), trackIds);
        logSessionStarted(session, startNanos);
        // listQuery is empty only for RENAME_BLOCKED, which therefore gets the unfiltered list
        // without select=page, like a custom selection.
        Redirects.send(ctx, sessionListUrl(
                session.id(), session.currentTrackId(), filter.listQuery().orElse(null)));
    }

    private static void logSessionStarted(EnrichWizardSession session, long startNanos) {
        // Elapsed nanoseconds are divided down to whole milliseconds, truncating.
        DiggoLog.info(log, DiggoLog.Kind.ENRICH,
                "Completion session started: {} ({} title(s)) in {} ms",
                session.filterLabel(), session.total(),
                (System.nanoTime() - startNanos) / 1_000_000L);
    }

    // Enregistre l'action choisie après sauvegarde (paramètre "action").
    public void handleSaveAction(Context ctx) {
        // Handling of the action value, including a missing parameter, is left to
        // EnrichSaveAction.parse. The response is 204 with no body.
        EnrichSaveActionStore.get().set(
                EnrichSaveAction.parse(ctx.formParam("action")));
        ctx.status(204);
    }

    // Enregistre les sources masquées (paramètres "hidden").
    public void handleSourceFilter(Context ctx) {
        EnrichSourceFilterStore.get()
                .setHidden(ctx.formParams("hidden"));
        ctx.status(204);
    }

    static String sessionListUrl(String sessionId, String trackId) {
        return sessionListUrl(sessionId, trackId, null);
    }

    /**
     * URL de la liste {@code /tracks} ouverte sur une piste de la session,
     * onglet {@code fill}.
     *
     * @param searchQuery la requête équivalente au filtre du wizard, sinon
     *                    {@code null} ; avec une requête, la liste est filtrée
     *                    et la sélection porte sur la page.
     */
    static String sessionListUrl(String sessionId, String trackId, String searchQuery) {
        // Example: session s1, track t9 and query bpm:0 give
        // /tracks?q=bpm%3A0&from=cleanup&session=s1&edit=t9&tab=fill&select=page. With no query,
        // the URL is /tracks?session=s1&edit=t9&tab=fill. Every value is URL-encoded as UTF-8.
        String scope = searchQuery == null ? "/tracks?"
                : "/tracks?q=" + URLEncoder.encode(searchQuery, StandardCharsets.UTF_8)
                + "&from=cleanup&";
        return scope
                + "session=" + URLEncoder.encode(sessionId, StandardCharsets.UTF_8)
                + "&edit=" + URLEncoder.encode(trackId, StandardCharsets.UTF_8)
                + "&tab=fill"
                + (searchQuery == null ? "" : "&select=page");
    }
}
