/*
 * Builds a folder library with one audio file and a playlist that lists it plus a file that does
 * not exist. It reads the folder and playlist ids from the rendered children lists, then previews
 * and exports the playlist as the dialog would. It checks the copied file, the written m3u8, and
 * that previewing a folder answers 404.
 */
package fr.zalritia.diggo.lib.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Exporting a playlist to a folder (job 26): preview, then export, as the tracks page's dialog does. */
class PlaylistExportWebHandlerTest {

    @TempDir Path home;

    @Test
    void previewThenExportReadAndLandInTheChosenFolderWhileAFolderIsRefused() throws Exception {
        try (TestServer app = TestServer.folder(home, root -> {
            TestServer.wav(root.resolve("music/A.wav"));
            // Entries are relative to the Sets folder; Gone.wav is never written, so the preview
            // expects one missing entry to skip.
            Files.writeString(Files.createDirectories(root.resolve("Sets")).resolve("Friday.m3u"),
                    "../music/A.wav\n../music/Gone.wav\n");
        }, s -> { })) {
            // The folder's id comes from its hx-get link in the root children list, and the
            // playlist's id from its data attribute in the folder's own list.
            String sets = id("hx-get=\"/playlists/([^\"]+)/children\"", app.get("/playlists/filesystem:playlists/children").body());
            String friday = id("data-playlist-id=\"([^\"]+)\"", app.get("/playlists/" + sets + "/children").body());

            String preview = app.get("/playlists/" + friday + "/export/preview").body();
            assertTrue(preview.contains(Messages.t("export.missing_skip", 1)), preview);
            // Checks that the placeholder was filled in and that no raw {0} reached the page.
            assertFalse(preview.contains("{0}"), preview);

            Path dest = home.resolve("usb/Friday");
            // Nothing creates usb/Friday beforehand; after the export it must hold the copied
            // A.wav and a Friday.m3u8 that names it.
            String result = app.post("/playlists/" + friday + "/export", "playlistName", "Friday", "destDir", dest.toString()).body();
            assertTrue(result.contains(Messages.t("export.exported", 1)), result);
            assertTrue(result.contains("hx-post=\"/export/open-dir\""), result);
            assertFalse(result.contains("{0}"), result);
            assertTrue(Files.exists(dest.resolve("A.wav")));
            assertTrue(Files.readString(dest.resolve("Friday.m3u8")).contains("A.wav"));

            assertEquals(404, app.get("/playlists/" + sets + "/export/preview").statusCode());
        }
    }

    /**
     * Returns the first capture group of regex in html, failing with the html when there is no
     * match.
     */
    private static String id(String regex, String html) {
        Matcher m = Pattern.compile(regex).matcher(html);
        assertTrue(m.find(), html);
        return m.group(1);
    }
}
