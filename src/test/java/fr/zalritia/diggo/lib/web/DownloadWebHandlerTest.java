/*
 * Posts a service track link to the download page's resolve route, as its form would. The test
 * expects a redirect back to the download page carrying the localized plugin-disabled error, not a
 * file.
 */
package fr.zalritia.diggo.lib.web;

import java.net.URLDecoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The download page's resolve step, posted as its form does. */
class DownloadWebHandlerTest {

    @TempDir Path home;

    @Test
    void aServiceLinkGetsItsDiagnosisNotAFileDownload() throws Exception {
        try (TestServer app = TestServer.rekordbox(home)) {
            HttpResponse<String> res = app.post("/discover/download/resolve", "url", "https://www.deezer.com/track/3135556");

            // The Location header is URL-decoded before the comparison so the Messages.t text can
            // be matched as written; a missing header becomes an empty string and fails the
            // equality.
            String location = URLDecoder.decode(res.headers().firstValue("Location").orElse(""), StandardCharsets.UTF_8);
            assertEquals("/discover/download?error=" + Messages.t("download.error.plugin_disabled", "Deezer"), location);
        }
    }
}
