/*
 * Starts one folder-library server for the whole class, with three silent WAV files under in/ and
 * the rename template set, then finds each track's id by scanning rename offers for its file name.
 * The first test applies one offer, ignores a second and renames the third through the plain
 * rename route. The second test checks that malformed decisions are refused and move nothing. Both
 * tests share the server, its files and the three ids, and the second test's file check holds in
 * either run order because the second track is only ever ignored, never moved.
 */
package fr.zalritia.diggo.lib.web;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 47: the rename offer on a folder library whose two files sit in "in/" while the template
 * {@code {title}.{ext}} puts them at the root.
 */
class RenameOfferWebHandlerTest {

    /**
     * The same template goes into the settings at startup and into every decision post below.
     */
    static final String TEMPLATE = "{title}.{ext}";

    @TempDir static Path home;
    static TestServer app;
    static Path root;
    static String first;
    static String second;
    static String third;

    @BeforeAll
    static void start() throws Exception {
        // The first lambda fills home/collection before the server starts, so the library already
        // holds all three files at startup; the second sets the template on the loaded default
        // settings.
        app = TestServer.folder(home, r -> {
            TestServer.wav(r.resolve("in/first take.wav"));
            TestServer.wav(r.resolve("in/second take.wav"));
            TestServer.wav(r.resolve("in/third take.wav"));
        }, s -> s.getRename().setTemplate(TEMPLATE));
        // Matches the folder TestServer.folder creates, so paths named in offers can be compared
        // with files on disk.
        root = home.resolve("collection");
        // Ids are found by file name because the server assigns them; each lookup may issue one
        // offer request per listed id.
        first = idOf("first take.wav");
        second = idOf("second take.wav");
        third = idOf("third take.wav");
    }

    @AfterAll
    static void stop() {
        app.close();
    }

    /** The id of the track whose offer names {@code file}. */
    static String idOf(String file) throws Exception {
        // Takes every double-quoted token from the ids body; for ["a","b"] it yields a, then b.
        Matcher m = Pattern.compile("\"([^\"]+)\"").matcher(app.get("/tracks/ids").body());
        while (m.find()) {
            // A substring match on the whole offer body: the offer that names "first take.wav"
            // belongs to that track, and no file name here contains another.
            if (app.get("/tracks/" + m.group(1) + "/rename-offer").body().contains(file)) {
                return m.group(1);
            }
        }
        // Fails the setup when no listed track's offer names the file, instead of returning a null
        // id.
        throw new AssertionError("no offer for " + file);
    }

    @Test
    void anOfferIsShownThenAppliedOrIgnored() throws Exception {
        String offer = app.get("/tracks/" + first + "/rename-offer").body();
        // The target is the collection root joined with the bare file name, the place
        // {title}.{ext} puts it.
        assertTrue(offer.contains(root.resolve("first take.wav").toString()), offer);
        // All three files sit away from their template path, so three offers are counted before
        // any is acted on.
        assertTrue(app.get("/cleanup/rename/offer-count").body().contains("data-rename-count=\"3\""));

        HttpResponse<String> renamed = app.post("/tracks/" + first + "/rename-offer", "action", "rename", "template", TEMPLATE,
                "rootDir", root.toString(), "remember", "ask");
        assertTrue(renamed.body().contains("\"ok\":true"), renamed.body());
        // Checking both paths shows the file was moved, not copied.
        assertTrue(Files.exists(root.resolve("first take.wav")));
        assertFalse(Files.exists(root.resolve("in/first take.wav")));

        // Ignoring answers 204 with no body; afterwards the offer route also answers 204 for that
        // track, and its file stays under in/.
        assertEquals(204, app.post("/tracks/" + second + "/rename-offer", "action", "ignore", "template", TEMPLATE,
                "rootDir", root.toString(), "remember", "ask").statusCode());
        assertEquals(204, app.get("/tracks/" + second + "/rename-offer").statusCode());
        assertTrue(Files.exists(root.resolve("in/second take.wav")));

        // The file tab renames from the saved tags, without the banner.
        assertTrue(app.post("/tracks/" + third + "/rename").body().contains("\"ok\":true"));
        assertTrue(Files.exists(root.resolve("third take.wav")));
    }

    @Test
    void aBadDecisionIsRefused() throws Exception {
        String id = second;
        // "move" is not an accepted action, so 400.
        assertEquals(400, app.post("/tracks/" + id + "/rename-offer", "action", "move", "template", TEMPLATE).statusCode());
        assertEquals(400, app.post("/tracks/" + id + "/rename-offer", "action", "rename", "template", TEMPLATE,
                "remember", "sometimes").statusCode());
        // A template of only a space counts as blank and is refused.
        assertEquals(400, app.post("/tracks/" + id + "/rename-offer", "action", "rename", "template", " ").statusCode());
        // An unknown track id gives 404, distinct from the 400s for bad form values.
        assertEquals(404, app.post("/tracks/nope/rename-offer", "action", "rename", "template", TEMPLATE).statusCode());
        assertTrue(Files.exists(root.resolve("in/second take.wav")));
    }
}
