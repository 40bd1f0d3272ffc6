/*
 * Starts one Rekordbox test server with both the onboarding intro and the setup wizard marked
 * unfinished, then walks each flow over HTTP. Both tests change the shared SettingsHolder, which
 * settings reads back for the assertions. Each wizard step answers with a Location or HX-Redirect
 * header naming the next step, and location reads that header.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.SettingsHolder;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The first-run dialogs: the welcome questions (onboarding) and the setup wizard. */
class WelcomeWizardsWebTest {

    @TempDir static Path home;
    static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.rekordbox(home, s -> {
            // The intro flag is boxed; the finish test compares it with Boolean.TRUE.
            s.getOnboarding().setIntroCompleted(Boolean.FALSE);
            s.getSetup().setWizardCompleted(false);
        });
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void theWelcomeAnswersAreKeptAndABadKeyOrStepIsRefused() throws Exception {
        assertEquals(200, server.get("/onboarding").statusCode());
        // Step 9 lies outside the onboarding steps, so it gets 400.
        assertEquals(400, server.post("/onboarding/step/9").statusCode());
        // A blank key is refused with a prompt to enter one.
        assertTrue(server.post("/onboarding/license", "licenseKey", " ").body().contains("Enter your licence key."));
        // The licence server answers nothing here: the key is not taken.
        String refused = server.post("/onboarding/license", "licenseKey", "DIGGO-TEST-KEY").body();
        assertTrue(refused.contains("class=\"onb-error\""), refused);
        // BEDROOM is still the tier, which shows the refused key changed nothing.
        assertEquals("BEDROOM", server.server.license().status().tier().name());

        HttpResponse<String> finished = server.post("/onboarding/finish",
                "software", "rekordbox", "criteria", "genre", "criteria", "bpm");
        assertEquals("/", finished.headers().firstValue("HX-Redirect").orElseThrow());
        assertEquals(Boolean.TRUE, settings().getOnboarding().getIntroCompleted());
        assertEquals(List.of("rekordbox"), settings().getOnboarding().getSoftware());
        assertEquals(List.of("genre", "bpm"), settings().getOnboarding().getCriteria());
    }

    @Test
    void theSetupWizardChoosesAFolderLibraryThenCompletes() throws Exception {
        assertEquals(400, server.post("/setup/source", "provider", "nope").statusCode());
        assertEquals("/setup?step=filesystem", location(server.post("/setup/source", "provider", "filesystem")));
        // A root folder that does not exist is refused with 400.
        assertEquals(400, server.post("/setup/filesystem", "rename.rootDir", home.resolve("missing").toString()).statusCode());
        Path music = Files.createDirectories(home.resolve("music"));
        TestServer.wav(music.resolve("Intro.wav"));
        assertEquals("/setup?step=music", location(server.post("/setup/filesystem", "rename.rootDir", music.toString())));
        // The wizard stays unfinished until the catalogs step completes it.
        assertEquals("/setup?step=catalogs", location(server.post("/setup/music")));
        assertFalse(settings().getSetup().isWizardCompleted());
        assertEquals("/", location(server.post("/setup/catalogs")));

        assertEquals(List.of("filesystem"), settings().getLibrary().getProviders());
        assertEquals(music.toString(), settings().getRename().getRootDir());
        assertTrue(settings().getSetup().isWizardCompleted());
    }

    private static String location(HttpResponse<String> res) {
        // Falls back to the status and body, so a failed step shows up in the assertion message
        // instead of as an empty value.
        return res.headers().firstValue("Location").or(() -> res.headers().firstValue("HX-Redirect")).orElse(res.statusCode() + " " + res.body());
    }

    private static DiggoSettings settings() {
        return SettingsHolder.get();
    }
}
