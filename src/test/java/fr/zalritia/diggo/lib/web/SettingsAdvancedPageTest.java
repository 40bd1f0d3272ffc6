/*
 * Starts the web app directly through WebApp.run with the test default settings and a null
 * database path, the same steps TestServer performs, and sends requests with a bare HttpClient.
 * All tests share the one server and the global settings in SettingsHolder. The French page test
 * restores English in a finally block, while the diggoscore test's changes to the rename mode and
 * relocation stay in place for any test run after it. The tests cover clearing the cache, the
 * diggoscore form's effect on the rename auto mode, and the translated advanced page with its
 * backup count.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.DiggoSettingsLoader;
import fr.zalritia.diggo.lib.settings.RenameAuto;
import fr.zalritia.diggo.lib.settings.SettingsHolder;
import fr.zalritia.diggo.wiring.WiringBootstrap;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The advanced settings page and its maintenance forms, on the demo library (a plain start). */
class SettingsAdvancedPageTest {

    @TempDir static Path home;
    static WebServer server;
    static final HttpClient http = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        // The licence config is written into the temporary home and set as a system property
        // before WiringBootstrap.install, then cleared in stop so it does not leak into other
        // classes.
        Path licence = Files.writeString(home.resolve("polar.properties"), "api.base=http://localhost:1/\n");
        System.setProperty("diggo.license.config", licence.toString());
        WiringBootstrap.install();
        SettingsHolder.set(DiggoSettingsLoader.loadTestDefaults(home));
        // Port 0 lets the system pick a free port; getPort reports the one actually bound.
        server = WebApp.run(0, null, false);
    }

    @AfterAll
    static void stop() {
        server.stop();
        System.clearProperty("diggo.license.config");
    }

    /**
     * Unlike TestServer.send, adds no HX-Request header and never a form body.
     */
    static HttpResponse<String> send(String method, String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void clearingTheDiggoCacheKeepsTheDemoLibraryOpen() throws Exception {
        // The clear answers with a 303 redirect; the three pages must then still render 200, so
        // the library stays open after the cache is gone.
        assertEquals(303, send("POST", "/settings/cache/clear").statusCode());
        for (String path : new String[] {"/", "/settings/library", "/tracks"}) {
            HttpResponse<String> res = send("GET", path);
            assertEquals(200, res.statusCode(), path + ": " + res.body());
        }
    }

    @Test
    void turningRelocationOnFromNeverKeepsFilesystemClutterAsSaved() throws Exception {
        DiggoSettings settings = SettingsHolder.get();
        // Starting from NEVER makes the form's effect on the auto mode visible.
        settings.getRename().setAutoMode(RenameAuto.NEVER);
        // Only relocation is in the form; the asserts check that it moves the auto mode from NEVER
        // to ASK while filesystem clutter stays false.
        HttpResponse<String> res = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/settings/diggoscore"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("diggoscore.relocation=on")).build(), HttpResponse.BodyHandlers.ofString());

        // Any status below 400 passes, so a redirect or a 200 are both accepted.
        assertTrue(res.statusCode() < 400, res.body());
        assertEquals(RenameAuto.ASK, settings.getRename().autoMode());
        assertTrue(settings.getDiggoscore().isRelocation());
        assertFalse(settings.getDiggoscore().isFilesystemClutter());
    }

    @Test
    void advancedPageSpeaksFrenchWithTheCleanedBackupCount() throws Exception {
        // Changes the shared language setting; the finally block sets it back to "en" for the
        // other tests.
        SettingsHolder.get().getDisplay().setLanguage("fr");
        try {
            // The backupsCleaned=2 query value drives the cleaned-backups message checked next.
            String page = send("GET", "/settings/advanced?backupsCleaned=2").body();
            assertTrue(page.contains("2 anciennes sauvegardes supprimées."), page);
            assertTrue(page.contains("Garder les sauvegardes (jours)"));
            assertTrue(page.contains("<legend>Score de correspondance</legend>"));
            assertTrue(page.contains("Vider le cache de Diggo</button>"));
            // A raw setting key shown as a label would mean an untranslated entry.
            assertFalse(page.contains("<span>backup.retentionDays</span>"));
        } finally {
            SettingsHolder.get().getDisplay().setLanguage("en");
        }
    }
}
