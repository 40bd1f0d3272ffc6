/*
 * Checks that starting the Spotify connect flow from the Tracks page redirects the browser to
 * Spotify's authorization page. TestServer is set up with a client id and secret in its
 * credentials before the request is made.
 */
package fr.zalritia.diggo.provider.spotify;

import fr.zalritia.diggo.lib.web.TestServer;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Spotify sign-in the Tracks page's catalog folder starts. */
class SpotifyOAuthHandlersTest {

    @TempDir Path home;

    @Test
    void tracksConnectSendsTheBrowserToSpotifysConsentPage() throws Exception {
        // The lambda fills in the Spotify client id and secret; the redirect URL carries the id.
        try (TestServer srv = TestServer.rekordbox(home, s -> {
            s.getCredentials().setSpotifyClientId("client");
            s.getCredentials().setSpotifyClientSecret("secret");
        })) {
            HttpResponse<String> res = srv.get("/oauth/spotify/connect?return_to=tracks");
            assertEquals(302, res.statusCode(), res.body());
            // orElse("") makes a missing header fail the prefix check below instead of throwing.
            String location = res.headers().firstValue("Location").orElse("");
            // The prefix fixes the endpoint, the code response type and the configured client id
            // "client".
            assertTrue(location.startsWith("https://accounts.spotify.com/authorize?response_type=code&client_id=client"),
                    location);
        }
    }
}
