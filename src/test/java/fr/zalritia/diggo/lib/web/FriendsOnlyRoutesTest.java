package fr.zalritia.diggo.lib.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 41, 42 and 57 on the free plan: the Deezer upgrade candidates, the Deezer versions and the
 * EffNet models download are Friends-only, and the licence stand-in refuses every key.
 */
class FriendsOnlyRoutesTest {

    @Test
    void deezerUpgradesVersionsAndEffnetModelsAreRefused(@TempDir Path home) throws Exception {
        try (TestServer server = TestServer.rekordbox(home)) {
            // Each entry is an HTTP method and a path.
            for (String[] call : new String[][] {{"GET", "/cleanup/low-bitrate/deezer"},
                    {"POST", "/cleanup/low-bitrate/deezer/1/ignore"}, {"GET", "/deezer/versions/1"},
                    {"POST", "/deezer/versions/1/replace"}, {"POST", "/settings/plugins/effnet/models/download"}}) {
                // Refused routes answer 404, as if absent, not 403. An empty body is sent for GET
                // and POST alike.
                assertEquals(404, server.send(call[0], call[1], "").statusCode(), call[1]);
            }
        }
    }
}
