/*
 * Loads a plugin settings page and finds the credentials form's action with a regex. It posts a
 * token to that action as a browser would, then expects a 303 and the saved marker on the reloaded
 * page.
 */
package fr.zalritia.diggo.lib.web;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A plugin page's Account card, posted where its form says, as a browser does. */
class PluginSettingsPageTest {

    @TempDir Path home;

    @Test
    void accountCardSavesTheKeyAndShowsItSaved() throws Exception {
        try (TestServer app = TestServer.rekordbox(home)) {
            String page = app.get("/settings/plugins/discogs").body();
            assertFalse(page.contains("settings-cred-saved"));
            // The regex needs the class attribute to end just before method="post", with action as
            // the next attribute; if the markup changes order, find() fails and the page is
            // printed.
            Matcher form = Pattern.compile("settings-hub-credentials\" method=\"post\"\\s+action=\"([^\"]+)\"").matcher(page);
            assertTrue(form.find(), page);

            // The field name is the settings path of the token, as the form sends it.
            HttpResponse<String> saved = app.post(form.group(1), "plugins.discogs.credentials.userToken", "tok-123");

            assertEquals(303, saved.statusCode(), saved.body());
            assertTrue(app.get("/settings/plugins/discogs").body().contains("settings-cred-saved"));
        }
    }
}
