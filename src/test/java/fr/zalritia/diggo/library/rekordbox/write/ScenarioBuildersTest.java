/*
 * Runs two scenario builders twice over the fixture database to check that the second run plants
 * the same rows rather than doubling them. A third builder then has to leave no track with a BPM
 * or a key.
 */
package fr.zalritia.diggo.library.rekordbox.write;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.zalritia.diggo.library.rekordbox.RekordboxTestDb;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 73: the developers' scenario builders plant their rows into a test database, the same on a second run. */
class ScenarioBuildersTest {

    @Test
    void buildersPlantTheirScenarioWithTheSameShapeOnASecondRun(@TempDir Path dir) throws Exception {
        Path db = RekordboxTestDb.create(dir.resolve("master.db"));
        // The first two builders take the database path and an audio folder; the last one takes
        // only the database.
        String[] args = {db.toString(), dir.resolve("audio").toString()};
        for (int run = 0; run < 2; run++) {
            NonCamelotKeysScenarioBuilder.main(args);
            DbHygieneScenarioBuilder.main(args);
        }

        // Five key names, one row each; a doubled run would list each name twice.
        assertEquals(List.of("Am", "Bbm", "C", "Dm", "F#m"), column(db, "SELECT k.ScaleName FROM djmdContent c "
                + "JOIN djmdKey k ON k.ID = c.KeyID WHERE c.ID LIKE 'diggo-noncamelot-track-%' ORDER BY k.ScaleName"));
        assertEquals(List.of(DbHygieneScenarioBuilder.TRIGGER_TRACK_ID), column(db, "SELECT ContentID FROM djmdSongPlaylist "
                + "WHERE PlaylistID = '" + DbHygieneScenarioBuilder.SOLO_PLAYLIST_ID + "'"));
        // The fixture's five rows plus those planted once; a second plant would raise the count.
        assertEquals(List.of("11"), column(db, "SELECT count(*) FROM djmdContent"));

        EssentiaScenarioBuilder.main(new String[] {db.toString()});
        assertEquals(List.of("0"), column(db, "SELECT count(*) FROM djmdContent WHERE BPM <> 0 OR KeyID IS NOT NULL"));
    }

    private static List<String> column(Path db, String sql) throws Exception {
        List<String> values = new ArrayList<>();
        try (Connection c = RekordboxTestDb.open(db); ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }
}
