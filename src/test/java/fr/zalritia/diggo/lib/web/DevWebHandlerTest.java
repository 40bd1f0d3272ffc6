/*
 * Starts a test server in a temporary home and checks that the /dev routes answer 404 and leave
 * the settings unchanged. Once developer mode is switched on in the shared settings, the same
 * routes answer 200.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.settings.SettingsHolder;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Dev menu exists only in developer mode. */
class DevWebHandlerTest {

    @TempDir Path home;

    @Test
    void devRoutesAnswerOnlyInDeveloperMode() throws Exception {
        try (TestServer app = TestServer.rekordbox(home)) {
            // The current flag is read first so the refused post can try to flip it, and the later
            // assertion can prove that nothing changed.
            boolean mcp = SettingsHolder.get().getFeatures().isMcpServer();
            assertEquals(404, app.get("/dev").statusCode());
            assertEquals(404, app.get("/dev/logs").statusCode());
            assertEquals(404, app.post("/dev/features", "features.mcpServer", String.valueOf(!mcp)).statusCode());
            assertEquals(mcp, SettingsHolder.get().getFeatures().isMcpServer());

            // Developer mode is set directly on the settings object that SettingsHolder.get()
            // returns, with no request, and the calls that follow see it at once.
            SettingsHolder.get().getDisplay().setDeveloperMode(true);
            assertEquals(200, app.get("/dev/paths").statusCode());
            assertTrue(app.get("/dev").body().contains("features.mcpServer"));
        }
    }
}
