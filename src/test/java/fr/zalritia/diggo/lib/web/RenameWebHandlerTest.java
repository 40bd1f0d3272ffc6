package fr.zalritia.diggo.lib.web;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Rename by pattern: plan, apply, and the progress stream the page follows while the apply runs. */
class RenameWebHandlerTest {

    @TempDir Path home;

    @Test
    void aSecondRenameStreamsItsOwnProgressNotThePreviousEnd() throws Exception {
        try (TestServer app = TestServer.folder(home, root -> TestServer.wav(root.resolve("in/take one.wav")),
                s -> s.getRename().setTemplate("{title}.{ext}"))) {
            app.post("/cleanup/rename/plan");
            assertEquals("/cleanup?renamed=1", app.post("/cleanup/rename/apply").headers().firstValue("Location").orElse(""));

            // Second run: nothing is left to move, so its own end leads to /cleanup.
            app.post("/cleanup/rename/plan");
            HttpResponse<Stream<String>> stream = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create(app.base() + "/cleanup/rename/apply/progress"))
                            .header("Accept", "text/event-stream").build(),
                    HttpResponse.BodyHandlers.ofLines());
            app.post("/cleanup/rename/apply");
            List<String> events = stream.body().filter(l -> l.startsWith("event:") || l.startsWith("data:")).toList();

            // The run's own progress comes first; the previous end would come alone.
            assertEquals("event: file", events.getFirst());
            assertEquals("data: {\"phase\":\"done\",\"index\":0,\"total\":0,\"filename\":null,\"title\":null,\"location\":\"/cleanup\"}",
                    events.getLast());
        }
    }

    @Test
    void aFileInASiblingFolderNamedLikeTheRootIsOutsideTheRoot() throws Exception {
        // The tracks live in /music/demo, the rename root is /music/dem.
        try (TestServer app = TestServer.rekordbox(home, s -> s.getRename().setRootDir("/music/dem"))) {
            String page = app.get("/cleanup/outside-root").body();

            assertTrue(page.contains("/music/demo/Nova Lights - Sunrise.mp3"), page);
        }
    }
}
