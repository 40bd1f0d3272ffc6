/*
 * Checks the path that finds an owned track's offer through the collection service and downloads
 * it with the session cookie, all through a local services server. The collection client gets an
 * explicit HTTP client, while the purchase client is built without arguments. For that reason the
 * JVM-wide proxy and TLS defaults are pointed at the server and restored afterwards.
 */
package fr.zalritia.diggo.provider.bandcamp.purchase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.zalritia.diggo.lib.download.bandcamp.BandcampPurchases;
import fr.zalritia.diggo.provider.bandcamp.collection.BandcampCollectionService;
import fr.zalritia.diggo.provider.bandcamp.collection.JdkBandcampCollectionClient;

import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.Optional;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.music.MusicStandInServer;

/** An owned Bandcamp track downloaded again with the session cookie, through the music services stand-in. */
class CookieBandcampPurchasesTest {

    private static final String COOKIE = "identity=standin-identity-djnova";

    @TempDir
    Path dir;

    @Test
    void anOwnedTrackDownloadsFromItsRedownloadPage() throws Exception {
        // Saved before anything changes so the finally block can put it back for other tests in
        // the same JVM.
        SSLContext defaultTls = SSLContext.getDefault();
        // Port 0 takes a free port; the catalogue file and this temporary folder are given to the
        // server.
        try (MusicStandInServer services = MusicStandInServer.start(0, Path.of("stubs/music-catalogue.json"), dir)) {
            // the purchase client builds its HTTP client from the JVM's proxy and TLS defaults, as runs route it
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(services.port()));
            SSLContext.setDefault(services.clientSslContext());
            HttpClient http = HttpClient.newBuilder().proxy(services.proxySelector())
                    .sslContext(services.clientSslContext()).build();
            CookieBandcampPurchases purchases = new CookieBandcampPurchases(
                    new BandcampCollectionService(new JdkBandcampCollectionClient(http, "https://bandcamp.com"),
                            () -> COOKIE, Clock.systemUTC(), Duration.ofMinutes(5)),
                    new JdkBandcampPurchaseClient(), () -> COOKIE, () -> PurchaseFormat.WAV,
                    new DownloadPageCache(Clock.systemUTC(), Duration.ofMinutes(5)));

            Optional<BandcampPurchases.Offer> offer = purchases.offerFor("https://salaverde.bandcamp.com/track/low-tide");
            assertTrue(offer.isPresent());
            Path file = purchases.fetch(offer.get(), dir.resolve("downloads"));

            assertEquals("Sala Verde - Low Tide.wav", file.getFileName().toString());
            // The threshold is 8000 * 2 * 60 = 960,000 bytes.
            assertTrue(Files.size(file) > 8000 * 2 * 60, "a whole track, not a preview");
        } finally {
            // System properties and the default TLS context are process-wide, so they are reset
            // even when the test fails.
            SSLContext.setDefault(defaultTls);
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }
}
