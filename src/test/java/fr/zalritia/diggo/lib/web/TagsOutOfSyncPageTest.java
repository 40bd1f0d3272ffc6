/*
 * Clears the shared TagSyncStore, starts the tags-out-of-sync scan and polls up to 100 times at
 * 100 ms, about ten seconds, until the scan has stored results. The list page must lack the stale
 * hint just after the scan and show it once an editor save gives track 1 a new title.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.tagsync.TagSyncStore;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The tags-out-of-sync list says when a write since the scan made it stale. */
class TagsOutOfSyncPageTest {

    @TempDir Path home;

    @Test
    void aWriteAfterTheScanShowsTheStaleHint() throws Exception {
        try (TestServer app = TestServer.rekordbox(home)) {
            TagSyncStore.get().clear();
            app.post("/cleanup/scan/tags-out-of-sync");
            for (int i = 0; i < 100 && TagSyncStore.get().snapshot().isEmpty(); i++) {
                Thread.sleep(100);
            }
            // The hint comes from Messages, so the check follows the current translation.
            String hint = Messages.t("cleanup.tags_sync.stale");
            assertFalse(app.get("/cleanup/tags-out-of-sync").body().contains(hint));

            assertEquals(200, app.post("/tracks/editor/save", "ids", "1", "set.TITLE", "Retitled").statusCode());
            assertTrue(app.get("/cleanup/tags-out-of-sync").body().contains(hint));
        }
    }
}
