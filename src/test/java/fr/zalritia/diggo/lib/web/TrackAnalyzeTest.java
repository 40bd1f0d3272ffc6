/*
 * Enables the ENRICH capability of the essentia plugin on a test Rekordbox server, points track 3
 * at a fresh silent WAV with BPM and key cleared, and replaces the analysis step with a stub that
 * returns BPM 124.0 and key 8A. With an executable extractor path set, the track view shows the
 * analyse-all button. Posting to it returns a view carrying the stubbed values, and a later
 * selection analysis finds nothing left to do on track 3.
 */
package fr.zalritia.diggo.lib.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.zalritia.diggo.core.mir.TrackMirAnalyzeService;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.metadata.MetadataDecision;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.library.rekordbox.RekordboxTestDb;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrackAnalyzeTest {

    @TempDir
    Path home;

    @Test
    void analyzeWritesBpmAndKeyAndAnswersTheTrackView() throws Exception {
        try (TestServer app = TestServer.rekordbox(home,
                s -> s.getPlugins().set("essentia", ExternalCapability.ENRICH, true))) {
            Path audio = TestServer.wav(home.resolve("audio/concrete.wav"));
            // Zero BPM and an empty KeyID leave the track with nothing analysed, and FolderPath
            // points it at a file that exists.
            try (Connection c = RekordboxTestDb.open(home.resolve("master.db"));
                 PreparedStatement st = c.prepareStatement(
                         "UPDATE djmdContent SET FolderPath = ?, BPM = 0, KeyID = '' WHERE ID = '3'")) {
                st.setString(1, audio.toString());
                st.executeUpdate();
            }
            // The stub replaces the prepare step on this server only; it ignores the audio and
            // returns fixed CUSTOM decisions, so no real extractor runs.
            app.server.tracks().setMirAnalyzePrepareForTests(t -> new TrackMirAnalyzeService.Result(List.of(
                    new MetadataDecision(MetadataField.BPM, MetadataDecision.Resolution.CUSTOM, "124.0", "124.0"),
                    new MetadataDecision(MetadataField.KEY, MetadataDecision.Resolution.CUSTOM, "8A", "8A")),
                    t.title(), 124.0, "8A", null, null));

            // An extractor on disk is what shows the track view's Analyse button.
            Path extractor = Files.writeString(home.resolve("essentia_streaming_extractor_music"), "#!/bin/sh\n");
            // Fails early where the execute bit cannot be set, rather than later as a missing
            // button.
            assertTrue(extractor.toFile().setExecutable(true));
            // Set only around the one page request and cleared in finally so later tests do not
            // see it.
            System.setProperty("diggo.essentia.path", extractor.toString());
            try {
                assertTrue(app.get("/tracks/3/legacy").body().contains("data-analyze-all hx-post=\"/tracks/3/analyze-all\""));
            } finally {
                System.clearProperty("diggo.essentia.path");
            }

            String view = app.post("/tracks/3/analyze-all").body();
            // The stored values come back as table cells, the BPM with two decimals: 124.0 shows
            // as 124.00.
            assertTrue(view.contains("<td>124.00") && view.contains("<td>8A"), view);
            // The selection action: nothing left to analyse on this track, so nothing starts.
            assertEquals("{\"requested\":1,\"candidates\":0,\"skipped\":1,\"started\":false}",
                    app.post("/tracks/analyze", "ids", "3").body());
        }
    }
}
