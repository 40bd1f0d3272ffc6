/*
 * Asks for a one-click genre fix on track 3 of the Rekordbox test library, which needs none, and
 * expects the refusal to appear as an alert flash carrying the translated message text.
 */
package fr.zalritia.diggo.lib.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrackOneClickFixTest {

    @TempDir
    Path home;

    @Test
    void aDeclinedFixShowsItsReasonInTheTrackView() throws Exception {
        try (TestServer app = TestServer.rekordbox(home)) {
            String view = app.post("/tracks/3/fix-genre").body();
            assertTrue(view.contains("<p class=\"flash flash-error\" role=\"alert\">"
                    + Messages.t("error.fix_genre_not_needed") + "</p>"), view);
        }
    }
}
