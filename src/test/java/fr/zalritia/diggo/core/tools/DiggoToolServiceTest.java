/*
 * Checks that a metadata apply through the tool service, when the write gate refuses it, reports
 * that nothing reached the library, and that the title in the database really stayed unchanged.
 */
package fr.zalritia.diggo.core.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import fr.zalritia.diggo.lib.internal.safety.BackupManager;
import fr.zalritia.diggo.lib.library.WriteGates;
import fr.zalritia.diggo.lib.library.WriteKind;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.library.rekordbox.RekordboxLibrary;
import fr.zalritia.diggo.library.rekordbox.RekordboxTestDb;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiggoToolServiceTest {

    @TempDir
    Path dir;

    @Test
    void aMetadataApplyPastTheAllowanceReportsTheLibraryWasNotWritten() throws Exception {
        Path db = RekordboxTestDb.create(dir.resolve("master.db"));
        // The override scope allows every write kind except TITLE while it is open. Resources
        // close in reverse order, so the gate is lifted before the library closes.
        try (RekordboxLibrary library = RekordboxLibrary.open(db, BackupManager.forDirectory(dir.resolve("backups")));
             // Bedroom past its free allowance: no title may be written to the library.
             WriteGates.Scope bedroom = WriteGates.override((kind, ids) -> kind != WriteKind.TITLE)) {
            DiggoToolService tools = new DiggoToolService(DiggoToolContext.writable(library));
            // The preview returns a token, and the apply step works from that token rather than
            // from the field list.
            Map<String, Object> preview = tools.previewMetadata("1", List.of(Map.of("field", "TITLE", "value", "New")));

            Map<String, Object> applied = tools.applyMetadata((String) preview.get("applyToken"));

            assertEquals(false, applied.get("applied"));
            assertEquals(false, applied.get("libraryWritten"));
            // The refused field is listed under notSaved.
            assertEquals(List.of(MetadataField.TITLE), applied.get("notSaved"));
        }
        // Reopens the database directly after the library has closed, to read the stored title
        // without going through the service.
        try (Connection conn = RekordboxTestDb.open(db);
             ResultSet title = conn.createStatement().executeQuery("SELECT Title FROM djmdContent WHERE ID = '1'")) {
            assertNotEquals("New", title.getString(1));
        }
    }
}
