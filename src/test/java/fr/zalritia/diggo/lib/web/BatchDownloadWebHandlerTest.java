/*
 * Drives the batch download wizard end to end. A local HttpServer serves a generated WAV, and the
 * app prepares a plan for that URL and starts it in AUTO mode. The test then polls the batch
 * snapshot until it reports done, completes the batch, and checks the redirect and the database
 * row. The prepare response supplies the planId and trackId that start needs, and start supplies
 * the batchId used by the snapshot and complete routes, so the calls must run in this order.
 */
package fr.zalritia.diggo.lib.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import fr.zalritia.diggo.library.rekordbox.RekordboxTestDb;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 52: the batch download wizard, from a pasted link to the imported track. */
class BatchDownloadWebHandlerTest {

    @TempDir Path home;

    @Test
    void aPreparedLinkIsDownloadedImportedAndOpenedForEnrichment() throws Exception {
        byte[] audio = Files.readAllBytes(TestServer.wav(home.resolve("src/Night Drive.wav")));
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // download URL is built.
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/wav");
            // The declared length equals the number of bytes written, so the client receives the
            // whole body.
            ex.sendResponseHeaders(200, audio.length);
            ex.getResponseBody().write(audio);
            ex.close();
        });
        files.start();
        try (TestServer server = TestServer.rekordbox(home)) {
            var prep = server.post("/discover/download/batch/prepare",
                    "url", "http://127.0.0.1:" + files.getAddress().getPort() + "/Night%20Drive.wav");
            assertEquals(200, prep.statusCode(), prep.body());
            String planId = field(prep.body(), "planId");
            var start = server.post("/discover/download/batch/" + planId + "/start",
                    "mode", "AUTO", "download", field(prep.body(), "trackId"));
            String batchId = field(start.body(), "batchId");
            String snapshot = "";
            // Polls at most 80 times, 250 ms apart, so about 20 seconds. After that the loop falls
            // through to the assertion with whatever the last snapshot said.
            for (int i = 0; i < 80 && !snapshot.contains("\"done\":true"); i++) {
                Thread.sleep(250);
                snapshot = server.get("/discover/download/batch/" + batchId + "/snapshot").body();
            }
            assertTrue(snapshot.contains("\"importedCount\":1"), snapshot);

            var done = server.post("/discover/download/batch/" + batchId + "/complete");
            assertEquals(303, done.statusCode());
            // Completing the batch redirects to a page that opens the fill tab.
            assertTrue(done.headers().firstValue("Location").orElse("").contains("&tab=fill"));
            try (Connection c = RekordboxTestDb.open(home.resolve("master.db")); ResultSet rs = c.createStatement()
                    .executeQuery("SELECT count(*) FROM djmdContent WHERE Title = 'Night Drive'")) {
                assertEquals(1, rs.getInt(1));
            }
        } finally {
            // Stopping in finally frees the file server even when an assertion inside the try
            // fails.
            files.stop(0);
        }
    }

    /**
     * Pulls a quoted string value out of flat JSON with a greedy regex. Because of the leading
     * greedy match, the last occurrence of the key wins. If the key is absent, the input comes
     * back unchanged.
     */
    private static String field(String json, String name) {
        return json.replaceAll(".*\"" + name + "\":\"([^\"]+)\".*", "$1");
    }
}
