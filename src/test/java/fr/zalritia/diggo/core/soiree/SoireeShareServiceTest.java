/*
 * Builds a Rekordbox test database holding a soiree folder with one playlist of two tracks backed
 * by real WAV files, and shares it as a bundle. It then analyses that bundle against the same
 * library to check that the receiver sees the soiree's name and matches both tracks exactly.
 */
package fr.zalritia.diggo.core.soiree;

import fr.zalritia.diggo.lib.exchange.AnalyzedTrack;
import fr.zalritia.diggo.lib.exchange.BundleAnalysis;
import fr.zalritia.diggo.lib.exchange.BundleImporter;
import fr.zalritia.diggo.lib.exchange.BundleTrackStatus;
import fr.zalritia.diggo.lib.exchange.ExportResult;
import fr.zalritia.diggo.lib.web.TestServer;
import fr.zalritia.diggo.library.rekordbox.RekordboxLibrary;
import fr.zalritia.diggo.library.rekordbox.RekordboxTestDb;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SoireeShareServiceTest {

    @TempDir Path dir;

    @Test
    void aSharedSoireeIsABundleTheReceiverMatchesTrackByTrack() throws Exception {
        Path db = RekordboxTestDb.create(dir.resolve("master.db"));
        try (Connection conn = RekordboxTestDb.open(db); Statement st = conn.createStatement()) {
            // Three playlist rows nested through ParentID: a top folder, the soiree folder under
            // it, and the Closing playlist under that.
            st.execute("INSERT INTO djmdPlaylist(ID, Seq, Name, Attribute, ParentID, created_at, updated_at) VALUES "
                    + "('30', 3, 'Soirées', 1, 'root', 'x', 'x'), ('31', 1, '2027-06-21 Rooftop', 1, '30', 'x', 'x'), "
                    + "('32', 1, 'Closing', 0, '31', 'x', 'x')");
            // Closing holds content 1, then content 3.
            st.execute("INSERT INTO djmdSongPlaylist(ID, PlaylistID, ContentID, TrackNo, created_at, updated_at) VALUES "
                    + "('s8', '32', '1', 1, 'x', 'x'), ('s9', '32', '3', 2, 'x', 'x')");
            // The FolderPath of both tracks points at real WAV files in the temp dir, so their
            // audio exists to be bundled.
            for (String id : new String[] {"1", "3"}) {
                st.execute("UPDATE djmdContent SET FolderPath = '" + TestServer.wav(dir.resolve("music/" + id + ".wav")) + "' WHERE ID = '" + id + "'");
            }
        }
        try (RekordboxLibrary lib = RekordboxLibrary.open(db)) {
            // Soirees are read from the tree including empty playlists, and the first one found is
            // shared.
            Soiree soiree = SoireeCatalog.soirees(lib.playlistsIncludingEmpty()).getFirst();

            // The exchange folder supplier decides where the zip is written; tracks and cues are
            // looked up from the library for each playlist.
            ExportResult shared = new SoireeShareService(() -> dir.resolve("exchange"))
                    .share(soiree, lib::tracksOf, lib::cuesOf, false);

            assertTrue(shared.zipPath().startsWith(dir.resolve("exchange")), shared.zipPath().toString());
            BundleAnalysis received = BundleImporter.analyze(shared.zipPath(), lib.tracks(), null, List.of());
            assertEquals("2027-06-21 Rooftop", received.manifest().soiree().name());
            // Sorting the matched ids makes the check independent of the bundle's order.
            assertEquals(List.of("1", "3"), received.tracks().stream()
                    .filter(t -> t.status() == BundleTrackStatus.EXACT).map(AnalyzedTrack::libraryMatch)
                    .map(t -> t.id()).sorted().toList());
        }
    }
}
