/*
 * Drives the enrich wizard through HTTP. Starting on tracks 3 and 1 redirects to the editor's fill
 * tab for the first id. The session id taken from that redirect makes the nav route name track 1
 * as next. A chosen save action is then rendered into the editor's save button.
 */
package fr.zalritia.diggo.lib.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnrichWizardWebHandlerTest {

    @TempDir
    Path home;

    @Test
    void startOpensTheFillTabAndSaveAndNextLeadsThroughTheSession() throws Exception {
        try (TestServer app = TestServer.rekordbox(home)) {
            HttpResponse<String> start = app.get("/enrich/start?ids=3,1");
            assertEquals(302, start.statusCode());
            String location = URLDecoder.decode(start.headers().firstValue("Location").orElseThrow(), StandardCharsets.UTF_8);
            assertTrue(location.contains("&edit=3&tab=fill"), location);
            // Pulls the session value out of the decoded redirect: the regex keeps the characters
            // after "session=" up to the next ampersand or the end of the string.
            String session = location.replaceAll(".*session=([^&]+).*", "$1");

            // The editor's script asks for the session's next track after a SAVE_AND_NEXT save.
            assertTrue(app.get("/tracks/editor/nav?id=3&session=" + session).body().contains("\"next\":{\"id\":\"1\""));

            // The chosen action rides on the editor's save button and ticks its box.
            assertEquals(204, app.post("/enrich/save-action", "action", "SAVE_AND_NEXT").statusCode());
            // The posted save action affects later editor pages, so the finally block posts SAVE
            // back even when an assertion fails.
            try {
                String editor = app.post("/tracks/editor/open", "ids", "3").body();
                assertTrue(editor.contains("data-save-next hidden><input type=\"checkbox\" checked>"), editor);
                assertTrue(editor.contains("name=\"saveAction\" value=\"SAVE_AND_NEXT\""), editor);
            } finally {
                app.post("/enrich/save-action", "action", "SAVE");
            }
        }
    }
}
