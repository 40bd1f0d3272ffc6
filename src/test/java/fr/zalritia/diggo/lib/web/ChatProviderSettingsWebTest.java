/*
 * Exercises the chat provider settings pages against LlmStandInServer, with one LLM server and one
 * app started once and shared by both tests. The first test saves the openai provider with a key,
 * base URL and model. It then checks the saved provider, the YAML file, the filtered model list,
 * the JSON test result, and that the page never echoes the key. The second test checks that a save
 * without a key is refused with 400 and leaves the chosen provider as it was. It also checks that
 * an unknown provider name gives 404 and that testing against an unreachable port reports ok
 * false.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.path.DiggoPaths;
import fr.zalritia.diggo.lib.settings.SettingsHolder;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.llm.LlmStandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 59: configuring a chat LLM provider against the LLM stand-in. */
class ChatProviderSettingsWebTest {

    @TempDir static Path home;
    static LlmStandInServer llm;
    static TestServer app;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server take any free port, which is read back through port().
        llm = LlmStandInServer.start(0);
        app = TestServer.rekordbox(home);
    }

    @AfterAll
    static void stop() {
        // The app closes before the LLM server it may still be calling.
        app.close();
        llm.close();
    }

    /** A form post that asks for JSON, as the page's Test button does. */
    static String testJson(String provider, String... form) throws Exception {
        // The Accept header asks the route for a JSON body rather than a page. The form pairs are
        // encoded by TestServer.form, so an empty list sends an empty body.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(app.base() + "/settings/chat/" + provider + "/test"))
                .header("Accept", "application/json").header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(TestServer.form(form))).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void anOpenAiProviderIsSavedTestedAndListsItsModels() throws Exception {
        String base = "http://127.0.0.1:" + llm.port() + "/v1";
        HttpResponse<String> saved = app.post("/settings/chat/openai", "plugins.openai.credentials.apiKey", "sk-local",
                "plugins.openai.options.baseUrl", base, "plugins.openai.options.model", "gpt-4o");
        // A 303 redirect marks a successful save. The body is attached to the failure message.
        assertEquals(303, saved.statusCode(), saved.body());
        assertEquals("openai", SettingsHolder.get().getChat().getProvider());
        assertTrue(Files.readString(DiggoPaths.settingsYaml()).contains(base));

        // The stand-in lists gpt-4.1-mini, mistral-small-latest and claude-sonnet-4-5; OpenAI keeps its chat models.
        String models = app.get("/settings/chat/openai/models?refresh=1").body();
        assertTrue(models.contains("value=\"gpt-4.1-mini\"") && !models.contains("claude"), models);
        assertEquals("{\"ok\":true}", testJson("openai"));
        String page = app.get("/settings/chat/openai").body();
        // The saved model appears as a selected value and the page marks itself saved, yet the key
        // sk-local never appears in the HTML.
        assertTrue(page.contains("value=\"gpt-4o\"") && page.contains("data-saved=\"true\"") && !page.contains("sk-local"));
    }

    @Test
    void aMissingKeyAnUnknownProviderAndADeadServerAreReported() throws Exception {
        String preferred = SettingsHolder.get().getChat().getProvider();
        HttpResponse<String> noKey = app.post("/settings/chat/mistral", "plugins.mistral.options.model", "mistral-small-latest");
        // No credentials.apiKey is posted, so the save is refused and the stored provider must not
        // change.
        assertEquals(400, noKey.statusCode());
        assertEquals(preferred, SettingsHolder.get().getChat().getProvider());
        assertEquals(404, app.get("/settings/chat/nobody").statusCode());

        // Nothing is expected to listen on port 1, so the connection fails and the test result
        // carries ok false instead of an error status.
        String dead = testJson("ollama", "plugins.ollama.options.baseUrl", "http://127.0.0.1:1");
        assertTrue(dead.contains("\"ok\":false"), dead);
    }
}
