package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.GenreNormalizeApplyService;
import fr.zalritia.diggo.core.cleaning.CleaningActionKind;
import fr.zalritia.diggo.core.cleaning.CleaningIssue;
import fr.zalritia.diggo.lib.stats.StatsQueryBuilder;
import fr.zalritia.diggo.library.rekordbox.RekordboxTestDb;

import gg.jte.ContentType;
import gg.jte.TemplateEngine;
import gg.jte.output.StringOutput;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Cleanup pages on the Rekordbox test library, with "nova lights" (track 2) beside "Nova Lights" and
 * one soft-deleted artist planted before the start. Its files are not on disk, so all five tracks
 * are missing.
 */
class CleanupWebHandlerTest {

    @TempDir static Path home;
    static TestServer app;

    @BeforeAll
    static void start() throws Exception {
        app = TestServer.rekordbox(home, s -> {
            try (Connection c = RekordboxTestDb.open(home.resolve("master.db")); Statement st = c.createStatement()) {
                st.execute("INSERT INTO djmdArtist(ID, Name, UUID, rb_local_deleted, created_at, updated_at) VALUES "
                        + "('4', 'nova lights', 'a-4', 0, datetime('now'), datetime('now')), "
                        + "('5', 'Gone', 'a-5', 1, datetime('now'), datetime('now'))");
                st.execute("UPDATE djmdContent SET ArtistID = '4' WHERE ID = '2'");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @AfterAll
    static void stop() {
        app.close();
    }

    /** The events of an SSE route, as an EventSource asks for them. */
    private static String events(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(app.base() + path))
                .header("Accept", "text/event-stream").build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void missingFilesScanEndsWithAnEventTheBrowserDispatches() throws Exception {
        // An EventSource drops an event that has no data line, and the page then scans again.
        assertTrue(events("/cleanup/missing-files/progress").endsWith("event: done\ndata: {}\n\n"));
    }

    @Test
    void relocatingWithoutATargetAsksForAFile() throws Exception {
        HttpResponse<String> res = app.post("/cleanup/missing-files/1/relocate", "target", "");
        assertEquals(400, res.statusCode());
        assertEquals("Choose a file.", res.body());
    }

    @Test
    void artistGroupingStreamsToItsEndAndThePageShowsWhatItFound() throws Exception {
        assertTrue(events("/cleanup/artists/progress").endsWith("event: done\ndata: {}\n\n"));
        String page = app.get("/cleanup/artists?from=scan").body();
        assertTrue(page.contains("1 high-confidence group"), page);
    }

    @Test
    void softDeletedRowsPageCountsRows() throws Exception {
        assertTrue(app.get("/cleanup/soft-deleted/artists").body().contains("Deleted rows: 1"));
    }

    @Test
    void genreNormalizeApplyAllCountsGenresNotTracks() {
        // Unlocked only with a paid licence, so the template is rendered the way the page renders it.
        Map<String, Object> model = new HashMap<>();
        model.put("pairs", List.of(new GenreNormalizeApplyService.Pair("DnB", "Drum & Bass", List.of("3", "4")),
                new GenreNormalizeApplyService.Pair("Electronic / House", "House", List.of("1", "2"))));
        model.put("pairCount", 2);
        model.put("trackTotal", 4);
        model.put("batchCap", 500);
        model.put("applyAllCount", 2);
        model.put("creditsLocked", false);
        model.put("appliedCount", 0);
        model.put("failedCount", 0);
        StringOutput out = new StringOutput();
        TemplateEngine.createPrecompiled(ContentType.Html).render("cleanup/genre_normalize.jte", model, out);
        assertTrue(out.toString().contains("hx-confirm=\"Normalise 2 genres?\""));
        assertTrue(out.toString().contains("Apply all (2 genres)"));
    }

    @Test
    void artworkRowAwaitingItsScanLinksToItsSearch() {
        // The dashboard shows this row only until the warmup artwork scan settles, a moment too
        // short to catch on the page, so the row is rendered the way the page renders it.
        CleaningIssue pending = CleaningIssue.pendingScan("No artwork", 5, StatsQueryBuilder.forNoArtwork(),
                CleaningActionKind.SCAN_ARTWORK, "/cleanup/scan/artwork", "Scan library for missing artwork");
        StringOutput out = new StringOutput();
        TemplateEngine.createPrecompiled(ContentType.Html).render("cleanup/_table_row.jte",
                Map.of("item", CleaningViewMapper.toItem(pending)), out);
        assertTrue(out.toString().contains(
                "<a href=\"/tracks?q=artwork%3A%22%22&amp;from=cleanup\" hx-boost=\"false\">No artwork</a>"), out.toString());
    }
}
