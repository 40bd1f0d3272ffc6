/*
 * Checks that SoundCloud alternatives from a text search carry numeric track ids. The JDK client
 * goes through MusicStandInServer's proxy and SSL context. NewPipe keeps a single static
 * downloader that every fetch uses, so the test swaps in one built on that client and puts the
 * earlier one back afterwards.
 */
package fr.zalritia.diggo.provider.soundcloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.zalritia.diggo.lib.alternatives.AlternativeHit;
import fr.zalritia.diggo.lib.alternatives.AlternativesResult;
import fr.zalritia.diggo.lib.download.soundcloud.JdkNewPipeDownloader;
import fr.zalritia.diggo.lib.download.soundcloud.NewPipeBootstrap;
import fr.zalritia.diggo.lib.enrich.source.NewPipeSoundcloudSearchClient;

import java.net.http.HttpClient;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.downloader.Downloader;

import stubs.music.MusicStandInServer;

/** SoundCloud alternatives from the credential-free NewPipe search, through the music services stand-in. */
class SoundcloudAlternativesSourceTest {

    /**
     * JUnit gives each test a fresh directory, handed to the server at start.
     */
    @TempDir
    Path dir;

    @Test
    void searchResultsKeepTheirTrackIds() throws Exception {
        try (MusicStandInServer services = MusicStandInServer.start(0, Path.of("stubs/music-catalogue.json"), dir)) {
            // The proxy selector and SSL context route HTTPS to the real SoundCloud host through
            // the server and trust its certificate.
            HttpClient http = HttpClient.newBuilder().proxy(services.proxySelector())
                    .sslContext(services.clientSslContext()).build();
            // NewPipe has one transport per JVM: route it through the stand-in for this test only.
            NewPipeBootstrap.ensureInitialized(http);
            // Read after ensureInitialized, so the restore below puts back whatever that call left
            // in place.
            Downloader before = NewPipe.getDownloader();
            NewPipe.init(new JdkNewPipeDownloader(http));
            // The finally block restores the global downloader even when an assertion fails, so
            // later tests in the same JVM do not fetch through this closed server.
            try {
                // The second argument is a condition that always answers false.
                AlternativesResult result = new SoundcloudAlternativesSource(new NewPipeSoundcloudSearchClient(http))
                        .searchText("Nova Lights Sunrise", () -> false);

                List<String> titles = result.hits().stream().map(AlternativeHit::title).toList();
                assertEquals(AlternativesResult.State.OK, result.state(), result.errorMessage());
                assertTrue(titles.contains("Sunrise (Extended Mix)"), titles.toString());
                // matches needs the whole id to be one or more digits, so an id holding a URL or
                // any letter fails.
                assertTrue(result.hits().stream().allMatch(h -> h.externalId().matches("\\d+")), titles.toString());
            } finally {
                NewPipe.init(before);
            }
        }
    }
}
