package fr.zalritia.diggo.lib.enrich.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

/** Discogs search through the music services stand-in, reached as a proxy the way runs route it. */
class DiscogsSourceTest {

    @TempDir
    Path dir;

    @Test
    void findsTheReleaseOfATrackWithItsStylesAndLabel() throws Exception {
        try (MusicStandInServer services = MusicStandInServer.start(0, Path.of("stubs/music-catalogue.json"), dir)) {
            // Requests go through the proxy selector, and TLS trusts the local server's SSL
            // context, so HTTPS calls to the real host name are answered locally.
            HttpClient http = HttpClientBuilder.create()
                    .setRoutePlanner(new SystemDefaultRoutePlanner(services.proxySelector()))
                    .setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
                            .setTlsSocketStrategy(new DefaultClientTlsStrategy(services.clientSslContext())).build())
                    .build();
            // The cache sits in the temp folder, so nothing carries over between runs.
            DiscogsSource source = new DiscogsSource(http, "https://api.discogs.com", "standin-discogs-token",
                    new EnrichCache(dir.resolve("cache")));
            // The search has only a title, an artist and a duration to go on.
            Track track = new Track("1", null, "Low Tide", null, null, new Artist("a", "Sala Verde"),
                    null, null, 0, 0, Duration.ofSeconds(402), 0, 0, null, null, null, 0, null);

            List<EnrichCandidate> found = source.search(track);

            assertEquals(1, found.size());
            EnrichCandidate release = found.getFirst();
            assertEquals("Sala Verde", release.artist());
            assertEquals("Coastlines", release.album());
            assertEquals(2020, release.year());
            assertEquals(List.of("Tidal Works"), release.labels());
            // Checked with contains, since the release may list more genres than this one.
            assertTrue(release.genres().contains("Deep House"), release.genres().toString());
            assertTrue(release.pageUrl().startsWith("https://www.discogs.com/release/"));
        }
    }
}
