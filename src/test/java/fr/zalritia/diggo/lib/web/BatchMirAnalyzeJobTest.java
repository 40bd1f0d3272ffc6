/*
 * Checks the cleanup page's batch audio analysis. With the essentia plugin off, POST
 * /cleanup/mir-analyze answers 409. With it on, the same call answers 200 and fills in the BPM of
 * track 1, which the test first zeroes and points at a generated click track. The test is skipped
 * unless essentia.js sits beside the analyzer path and ffmpeg is available. The system property
 * naming the analyzer is set only around the second server and is always cleared in finally.
 */
package fr.zalritia.diggo.lib.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import fr.zalritia.diggo.lib.audio.FfmpegDetector;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.mir.EssentiaAnalyzerTest;
import fr.zalritia.diggo.library.rekordbox.RekordboxTestDb;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 43: the library's batch audio analysis from the cleanup page, with the Essentia extractor stand-in. */
class BatchMirAnalyzeJobTest {

    @TempDir Path home;

    @Test
    void analysisWritesTheBpmOfATrackWithoutOneAndIsRefusedWhileEssentiaIsOff() throws Exception {
        assumeTrue(Files.isDirectory(EssentiaAnalyzerTest.STAND_IN.resolveSibling("node_modules").resolve("essentia.js")),
                "essentia.js not installed: npm ci --prefix stubs/essentia");
        assumeTrue(FfmpegDetector.isAvailable(), "ffmpeg not installed");
        Path audio = EssentiaAnalyzerTest.clickTrack(home.resolve("click.wav"));
        Path db = home.resolve("master.db");
        try (TestServer off = TestServer.rekordbox(home)) {
            assertEquals(409, off.post("/cleanup/mir-analyze").statusCode());
        }
        // Set after the first server has closed, so only the enabled server is given the analyzer
        // path.
        System.setProperty("diggo.essentia.path", EssentiaAnalyzerTest.STAND_IN.toAbsolutePath().toString());
        try (TestServer server = TestServer.rekordbox(home, settings -> {
            settings.setPluginEnabled("essentia", ExternalCapability.ENRICH, true);
            // Runs in the settings callback, so track 1 starts with BPM 0 and the click file as
            // its folder path.
            sql(db, "UPDATE djmdContent SET BPM = 0, FolderPath = ? WHERE ID = '1'", audio.toString());
        })) {
            assertEquals(200, server.post("/cleanup/mir-analyze").statusCode());
            // The analysis runs in the background. The loop polls every 500 ms for up to two
            // minutes and stops as soon as the stored BPM is non-zero.
            long deadline = System.currentTimeMillis() + 120_000;
            int bpm = 0;
            while (bpm == 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(500);
                bpm = bpm(db);
            }
            // Accepts any stored value from 11800 to 12200.
            assertEquals(12000, bpm, 200);
        } finally {
            System.clearProperty("diggo.essentia.path");
        }
    }

    /**
     * Binds the single value to the first placeholder. Any failure is rethrown unchecked so the
     * lambda that calls this can use it.
     */
    private static void sql(Path db, String sql, String value) {
        try (Connection c = RekordboxTestDb.open(db); PreparedStatement st = c.prepareStatement(sql)) {
            st.setString(1, value);
            st.executeUpdate();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns 0 when track 1 is missing, which keeps the polling loop waiting.
     */
    private static int bpm(Path db) throws Exception {
        try (Connection c = RekordboxTestDb.open(db);
                ResultSet rs = c.createStatement().executeQuery("SELECT BPM FROM djmdContent WHERE ID = '1'")) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }
}
