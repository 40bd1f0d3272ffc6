/*
 * Checks that the chat panel, with no provider set up, carries a setup link, and that the page it
 * points to loads with the llm feature filter shown as pressed.
 */
package fr.zalritia.diggo.lib.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatWebHandlerTest {

    @TempDir
    Path home;

    @Test
    void withNoProviderThePanelLinksToTheAiProviders() throws Exception {
        try (TestServer app = TestServer.rekordbox(home)) {
            // DOTALL lets the lazy match cross line breaks up to the first href after the setup
            // marker.
            Matcher link = Pattern.compile("diggo-chat-setup\">.*?href=\"([^\"]+)\"", Pattern.DOTALL)
                    .matcher(app.get("/chat/panel").body());
            assertTrue(link.find());

            HttpResponse<String> providers = app.get(link.group(1));

            assertEquals(200, providers.statusCode());
            assertTrue(Pattern.compile("plugin-feat-llm\" data-feature=\"llm\"\\s*aria-pressed=\"true\"")
                    .matcher(providers.body()).find(), providers.body());
        }
    }
}
