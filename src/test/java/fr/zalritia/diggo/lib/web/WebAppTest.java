/*
 * Boots the real web app through WebApp.run, as the launcher would, after installing the wiring
 * and loading test default settings into the shared holder. It then fetches / and /tracks over
 * HTTP. Port 0 lets run pick a free port, which is read back with getPort. The licence config
 * system property is set before install and is cleared in finally, along with stopping the server,
 * so later tests inherit neither.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.settings.DiggoSettingsLoader;
import fr.zalritia.diggo.lib.settings.SettingsHolder;
import fr.zalritia.diggo.wiring.WiringBootstrap;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Starting the web UI the way the launcher does, then loading the home page and the tracks. */
class WebAppTest {

    @TempDir Path home;

    @Test
    void startsOnAFreePortAndServesHomeAndTracks() throws Exception {
        // The licence API points at a closed port on this machine, so no request leaves it.
        Path licence = Files.writeString(home.resolve("polar.properties"), "api.base=http://localhost:1/\n");
        System.setProperty("diggo.license.config", licence.toString());
        WiringBootstrap.install();
        SettingsHolder.set(DiggoSettingsLoader.loadTestDefaults(home));

        WebServer server = WebApp.run(0, null, false);
        try {
            // Redirects are followed, so / may answer through a redirect and still end on a 200
            // page.
            HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
            for (String path : new String[] {"/", "/tracks"}) {
                HttpResponse<String> res = http.send(
                        HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path)).build(),
                        HttpResponse.BodyHandlers.ofString());
                assertEquals(200, res.statusCode(), path + ": " + res.body());
                // The closing html tag shows that the whole page was rendered.
                assertTrue(res.body().contains("</html>"), path);
            }
        } finally {
            server.stop();
            System.clearProperty("diggo.license.config");
        }
    }
}
