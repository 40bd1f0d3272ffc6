/*
 * Checks that a Deezer alternatives search for a known track returns that track's other versions.
 * MusicStandInServer loads its catalogue file and acts as proxy and TLS peer, so the request to
 * the real Deezer host never leaves the test. The Apache client is built the way runs route
 * traffic, and the assertions read only the returned AlternativesResult.
 */
package fr.zalritia.diggo.provider.deezer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.zalritia.diggo.lib.alternatives.AlternativeHit;
import fr.zalritia.diggo.lib.alternatives.AlternativesResult;
import fr.zalritia.diggo.lib.model.Artist;
import fr.zalritia.diggo.lib.model.Track;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.impl.routing.SystemDefaultRoutePlanner;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.music.MusicStandInServer;

/** Deezer alternatives through the music services stand-in, reached as a proxy the way runs route it. */
class DeezerAlternativesSourceTest {

    @TempDir
    Path dir;

    @Test
    void listsTheOtherVersionsOfATrack() throws Exception {
        // Try-with-resources closes the server when the test ends, even after a failed assertion.
        try (MusicStandInServer services = MusicStandInServer.start(0, Path.of("stubs/music-catalogue.json"), dir)) {
            // The route planner sends each host through the server's proxy selector, and the TLS
            // strategy uses its SSL context so the client accepts the certificate the proxy
            // presents.
            HttpClient http = HttpClientBuilder.create()
                    .setRoutePlanner(new SystemDefaultRoutePlanner(services.proxySelector()))
                    .setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
                            .setTlsSocketStrategy(new DefaultClientTlsStrategy(services.clientSslContext())).build())
                    .build();
            // Only the title "Sunrise" and the artist "Nova Lights" matter to the assertions
            // below; the other arguments fill the constructor.
            Track track = new Track("1", null, "Sunrise", null, null, new Artist("a", "Nova Lights"),
                    null, null, 124, 0, Duration.ofSeconds(300), 0, 0, null, null, null, 0, null);

            AlternativesResult result = new DeezerAlternativesSource(http, "https://api.deezer.com").search(track);

            List<String> titles = result.hits().stream().map(AlternativeHit::title).toList();
            // The error message is the failure text, so a non-OK state shows why the search
            // failed.
            assertEquals(AlternativesResult.State.OK, result.state(), result.errorMessage());
            // containsAll ignores order and extra hits, so the catalogue can hold more versions
            // than these two.
            assertTrue(titles.containsAll(List.of("Sunrise (Extended Mix)", "Sunrise (Kora Sound Remix)")), titles.toString());
            // allMatch is true on an empty list, but the assertion above already needs at least
            // two hits.
            assertTrue(result.hits().stream().allMatch(h -> h.artist().equals("Nova Lights")), titles.toString());
        }
    }
}
