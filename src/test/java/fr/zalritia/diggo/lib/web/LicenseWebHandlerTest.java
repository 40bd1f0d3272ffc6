/*
 * Starts LicenseServerStandIn on a port the system picks and points PolarClient at it through a
 * system property before the app starts. stop() undoes this in reverse order: it closes the app,
 * clears the property, then closes the licence server. One test checks that refused and blank keys
 * keep the Bedroom tier and write no cache file. The other checks that choosing Bedroom finishes
 * the welcome step and saves it.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.license.PolarClient;
import fr.zalritia.diggo.lib.path.DiggoPaths;
import fr.zalritia.diggo.lib.settings.SettingsHolder;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.license.LicenseServerStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 61: the licence page against the licence server stand-in, which refuses every key. */
class LicenseWebHandlerTest {

    @TempDir static Path home;
    static LicenseServerStandIn polar;
    static TestServer app;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 asks for any free port, so the base address is read back with apiBase() rather
        // than built by hand.
        polar = LicenseServerStandIn.start(0);
        // Set before the app starts and cleared in stop(), so later test classes in the same JVM
        // do not inherit it.
        System.setProperty(PolarClient.API_BASE_PROPERTY, polar.apiBase());
        app = TestServer.rekordbox(home);
    }

    @AfterAll
    static void stop() {
        app.close();
        System.clearProperty(PolarClient.API_BASE_PROPERTY);
        polar.close();
    }

    @Test
    void aRefusedKeyIsShownAndTheUserStaysOnBedroom() throws Exception {
        assertTrue(app.get("/license").body().contains(Messages.t("license.tier.bedroom")));

        HttpResponse<String> refused = app.post("/license/activate", "key", "SOME-KEY");
        assertEquals(400, refused.statusCode());
        assertTrue(refused.body().contains("License key not found"), refused.body());
        // A key made of a single space counts as missing and gets the required-key message.
        assertTrue(app.post("/license/activate", "key", " ").body().contains(Messages.t("error.license_key_required")));

        // Neither refusal leaves a licence cache file behind.
        assertFalse(Files.exists(DiggoPaths.licenseCacheFile()));
        assertTrue(app.get("/license").body().contains(Messages.t("license.tier.bedroom")));
    }

    @Test
    void continuingOnBedroomCompletesTheWelcome() throws Exception {
        // Posted with no form fields at all.
        HttpResponse<String> res = app.post("/license/bedroom");
        assertEquals(303, res.statusCode());
        assertEquals("/", res.headers().firstValue("Location").orElse(""));
        assertTrue(SettingsHolder.get().getLicense().isWelcomeCompleted());
        // The flag is checked both in memory and in the settings.yaml written to disk.
        assertTrue(Files.readString(DiggoPaths.settingsYaml()).contains("welcomeCompleted: true"));
    }
}
