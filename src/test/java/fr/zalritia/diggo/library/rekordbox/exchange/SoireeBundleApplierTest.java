/*
 * Checks applying a received bundle to the fixture database. A plan names a root folder, a new
 * soirée folder and one playlist of two tracks, and is applied on an open connection. The test
 * then checks the result counters and the rows written. One bundle track matches an existing track
 * exactly, and the other is new with no audio in the archive, so one is linked and the other
 * skipped.
 */
package fr.zalritia.diggo.library.rekordbox.exchange;

import fr.zalritia.diggo.lib.exchange.AnalyzedTrack;
import fr.zalritia.diggo.lib.exchange.BundleTrack;
import fr.zalritia.diggo.lib.exchange.BundleTrackMetadata;
import fr.zalritia.diggo.lib.exchange.BundleTrackStatus;
import fr.zalritia.diggo.lib.exchange.SoireeReceivePlan;
import fr.zalritia.diggo.lib.exchange.SoireeReceiveResult;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.library.rekordbox.RekordboxLibrary;
import fr.zalritia.diggo.library.rekordbox.RekordboxTestDb;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SoireeBundleApplierTest {

    @TempDir Path dir;

    @Test
    void newSoireeCreatesFoldersAddsKnownTitlesCompletesEmptyFieldsAndSkipsTitlesWithoutAudio() throws Exception {
        Path db = RekordboxTestDb.create(dir.resolve("master.db"));
        Track known;
        try (RekordboxLibrary lib = RekordboxLibrary.open(db)) {
            // Track 3 is loaded first so the plan can point the exact match at the library's own
            // record; the library closes before the write connection opens.
            known = lib.trackById("3").orElseThrow();
        }
        Path zip = dir.resolve("bundle.zip");
        // The archive holds only an empty manifest, so the new track has no audio to import.
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry("manifest.json"));
            z.write("{}".getBytes());
        }
        // Track 3 has no comment in the fixture, so the bundle's comment is something completing
        // empty fields can add; the query below reads it back.
        var meta = new BundleTrackMetadata("Concrete", "The Midnight Loop", "Techno", 132, "5A", 0, "big room", 300);
        var missing = new BundleTrackMetadata("Gone", "Nobody", null, 0, null, 0, null, 200);
        var playlist = new SoireeReceivePlan.Playlist("Closing", null, List.of(
                new AnalyzedTrack(new BundleTrack("b1", "sha-1", null, meta, List.of()), BundleTrackStatus.EXACT, known),
                new AnalyzedTrack(new BundleTrack("b2", "sha-2", null, missing, List.of()), BundleTrackStatus.NEW, null)));
        var plan = new SoireeReceivePlan(zip, dir.resolve("audio"), null, null, "Soirées", "2025-06-21 Rooftop",
                List.of(playlist), Map.of());

        SoireeReceiveResult result;
        try (Connection conn = RekordboxTestDb.open(db)) {
            result = SoireeBundleApplier.apply(plan, conn);
        }

        assertTrue(result.soireeCreated());
        // In order: one playlist made, one known title added, one track completed, none imported,
        // one skipped for lack of audio.
        assertEquals(List.of(1, 1, 1, 0, 1), List.of(result.playlistsCreated(), result.titlesAdded(),
                result.infosCompleted(), result.titlesImported(), result.skippedWithoutAudio()));
        // The join walks from the new playlist to its parent and grandparent, which proves both
        // folders were created and nested.
        try (Connection conn = RekordboxTestDb.open(db);
             ResultSet rs = conn.createStatement().executeQuery(
                     "SELECT root.Name, soiree.Name, (SELECT Commnt FROM djmdContent WHERE ID = '3') "
                             + "FROM djmdPlaylist p JOIN djmdPlaylist soiree ON p.ParentID = soiree.ID "
                             + "JOIN djmdPlaylist root ON soiree.ParentID = root.ID WHERE p.Name = 'Closing'")) {
            assertTrue(rs.next());
            assertEquals(List.of("Soirées", "2025-06-21 Rooftop", "big room"),
                    List.of(rs.getString(1), rs.getString(2), rs.getString(3)));
        }
    }
}
