/*
 * Runs a JDK HttpServer on a local port that answers the few Deezer gateway and API paths the
 * tests need, then starts a Rekordbox test server whose settings carry the ARL test-arl. An Apache
 * HttpClient whose route planner sends every request to that port is handed to the Deezer provider
 * runtime, and the tracks controller's catalog sources are overridden to use it. The sidebar, the
 * playlist list and the playlist page therefore all read from the stub. The second test edits the
 * shared settings and puts the ARL back at its end.
 */
package fr.zalritia.diggo.lib.web;

import com.sun.net.httpserver.HttpServer;

import fr.zalritia.diggo.lib.externalsource.ExternalProviders;
import fr.zalritia.diggo.lib.settings.SettingsHolder;
import fr.zalritia.diggo.wiring.ProviderRuntimes;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.hc.client5.http.HttpRoute;
import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.HttpHost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Deezer catalog on the Tracks page: its sidebar folder, its playlists and one playlist's rows,
 * read through the Deezer provider from a small local server that plays Deezer's gateway and API
 * for the ARL {@code test-arl}; then adding and removing Deezer as a source.
 */
class TracksCatalogSourcesTest {

    @TempDir static Path home;
    static HttpServer deezer;
    static TestServer srv;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back later through getAddress.
        deezer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        deezer.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // String.valueOf turns a missing Cookie header into the text null, so the equality
            // check below is false instead of throwing.
            String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
            String track = "{\"id\":42,\"title\":\"Low Tide\",\"duration\":402,\"link\":\"https://www.deezer.com/track/42\","
                    + "\"preview\":\"https://cdnt-preview.dzcdn.net/42.mp3\",\"artist\":{\"name\":\"Sala Verde\"},"
                    + "\"album\":{\"title\":\"Coastlines\"}}";
            String body = switch (path) {
                // The user id is 7 only when the cookie is exactly arl=test-arl and 0 otherwise,
                // and only /user/7/playlists returns playlists.
                case "/ajax/gw-light.php" -> "{\"results\":{\"USER\":{\"USER_ID\":" + (cookie.equals("arl=test-arl") ? 7 : 0)
                        + ",\"BLOG_NAME\":\"dj\"}}}";
                case "/user/7/playlists" -> "{\"data\":[{\"id\":1,\"title\":\"Warm-up\",\"nb_tracks\":1}],\"total\":1}";
                case "/playlist/1" -> "{\"id\":1,\"title\":\"Warm-up\",\"nb_tracks\":1,\"tracks\":{\"data\":[" + track + "]}}";
                // Any other path gets a JSON error object, still sent with HTTP status 200.
                default -> "{\"error\":{\"message\":\"no data\",\"code\":800}}";
            };
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The declared length is the UTF-8 byte count rather than the string length, so it
            // matches what is written.
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        deezer.start();
        // The settings hook stores the ARL that the gateway stub checks.
        srv = TestServer.rekordbox(home, s -> s.getCredentials().setDeezerCookieArl("test-arl"));
        // Every Deezer host is reached on the local server.
        HttpClient local = HttpClients.custom()
                .setRoutePlanner((target, context) -> new HttpRoute(new HttpHost("http", "127.0.0.1", deezer.getAddress().getPort())))
                .build();
        // Each call looks up the deezer provider and builds its runtime from the settings
        // currently in SettingsHolder, so later settings changes are seen by later calls.
        srv.server.tracks().setCatalogSourcesTestOverride(() -> ExternalProviders.find("deezer").stream()
                .flatMap(p -> p.catalog(ProviderRuntimes.deezer(SettingsHolder.get(), local)).stream())
                .toList());
    }

    @AfterAll
    static void stop() {
        srv.close();
        // stop(0) closes the stub at once, without waiting for open exchanges.
        deezer.stop(0);
    }

    @Test
    void deezerPlaylistsOpenFromTheTracksSidebar() throws Exception {
        String tracks = srv.get("/tracks").body();
        // The sidebar only marks the Deezer folder as lazy; its playlists come from the separate
        // playlists request below.
        assertTrue(tracks.contains("data-catalog-source=\"deezer\" data-catalog-lazy=\"true\""), tracks);

        HttpResponse<String> playlists = srv.get("/tracks/catalog/deezer/playlists");
        assertEquals(200, playlists.statusCode(), playlists.body());
        // Playlist links use the source-prefixed id deezer:1.
        assertTrue(playlists.body().contains("href=\"/tracks?playlist=deezer:1\""), playlists.body());

        String playlist = srv.get("/tracks?playlist=deezer:1").body();
        assertTrue(playlist.contains("Low Tide"), playlist);
        assertTrue(playlist.contains("data-preview-url=\"https://cdnt-preview.dzcdn.net/42.mp3\""), playlist);
    }

    @Test
    void deezerIsAddedAndRemovedAsASource() throws Exception {
        // 204 carries no body, so the effect is checked on the shared settings instead.
        assertEquals(204, srv.post("/sources/deezer/add").statusCode());
        assertTrue(SettingsHolder.get().getOnboarding().getShops().contains("deezer"));

        assertEquals(204, srv.post("/sources/deezer/remove").statusCode());
        assertFalse(SettingsHolder.get().getOnboarding().getShops().contains("deezer"));
        // Removing the source also clears the stored ARL.
        assertNull(SettingsHolder.get().getCredentials().getDeezerCookieArl());
        // Restores the ARL so the stub's sign-in check still passes if the sidebar test runs after
        // this one.
        SettingsHolder.get().getCredentials().setDeezerCookieArl("test-arl");
    }
}
