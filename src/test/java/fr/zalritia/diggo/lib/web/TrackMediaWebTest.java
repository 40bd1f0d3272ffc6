/*
 * Checks the media endpoints of a folder library holding one WAV file, a cover image with the same
 * base name beside it, and a text file. The single track id is scraped from the /tracks/ids
 * response at start and shared with every test. The audio bytes are kept as well, so responses can
 * be compared byte for byte. fetch uses the JDK HttpClient directly because the tests need byte
 * bodies and an optional Range header.
 */
package fr.zalritia.diggo.lib.web;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Audio streamed to the browser's player (with HTTP ranges) and the cover beside the file. */
class TrackMediaWebTest {

    /**
     * Arbitrary bytes written as Intro.jpg; the artwork test expects exactly these bytes back.
     */
    static final byte[] COVER = {(byte) 0xFF, (byte) 0xD8, 7, 7};

    @TempDir static Path home;
    static TestServer server;
    static byte[] audio;
    static String id;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.folder(home, root -> {
            // Keeps the bytes that TestServer.wav produced, so every audio response can be
            // compared with them.
            audio = Files.readAllBytes(TestServer.wav(root.resolve("Intro.wav")));
            Files.write(root.resolve("Intro.jpg"), COVER);
            // A non-audio file in the same folder, used to check that /audio-file refuses it.
            Files.writeString(root.resolve("notes.txt"), "not audio");
        }, s -> { });
        String ids = server.get("/tracks/ids").body();
        // Takes the text between the first [" and the first "], which gives one id only while the
        // folder holds a single track; with ["a","b"] it would give a","b.
        id = ids.substring(ids.indexOf("[\"") + 2, ids.indexOf("\"]"));
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void audioIsStreamedWholeOrByRange() throws Exception {
        HttpResponse<byte[]> whole = fetch("/audio/" + id, null);
        assertEquals(200, whole.statusCode());
        assertArrayEquals(audio, whole.body());

        // Range bytes=0-99 is inclusive, so 100 bytes come back with status 206 and a
        // Content-Range that names the full length.
        HttpResponse<byte[]> head = fetch("/audio/" + id, "bytes=0-99");
        assertEquals(206, head.statusCode());
        assertEquals("bytes 0-99/" + audio.length, head.headers().firstValue("Content-Range").orElseThrow());
        assertArrayEquals(Arrays.copyOf(audio, 100), head.body());
        // The suffix range bytes=-4 returns the last four bytes of the file.
        assertArrayEquals(Arrays.copyOfRange(audio, audio.length - 4, audio.length), fetch("/audio/" + id, "bytes=-4").body());
        // A range that starts at the file length lies past the last byte, hence 416.
        assertEquals(416, fetch("/audio/" + id, "bytes=" + audio.length + "-").statusCode());
        assertEquals(404, fetch("/audio/unknown", null).statusCode());
    }

    @Test
    void aLocalFileIsPlayedOnlyWhenItIsAudio() throws Exception {
        // The absolute path is URL-encoded into the query; collection is the folder that
        // TestServer.folder fills.
        String wav = URLEncoder.encode(home.resolve("collection/Intro.wav").toString(), StandardCharsets.UTF_8);
        assertArrayEquals(audio, fetch("/audio-file?path=" + wav, null).body());
        String status = server.get("/audio-file/status?path=" + wav).body();
        assertTrue(status.contains("\"exists\":true") && status.contains("\"playable\":true"), status);
        String text = URLEncoder.encode(home.resolve("collection/notes.txt").toString(), StandardCharsets.UTF_8);
        assertEquals(404, fetch("/audio-file?path=" + text, null).statusCode());
        // Without a path parameter the request is malformed, hence 400.
        assertEquals(400, fetch("/audio-file", null).statusCode());
    }

    @Test
    void theCoverBesideTheFileIsTheArtwork() throws Exception {
        HttpResponse<byte[]> art = fetch("/artwork/" + id, null);
        assertEquals("image/jpeg", art.headers().firstValue("Content-Type").orElseThrow());
        assertArrayEquals(COVER, art.body());
    }

    private static HttpResponse<byte[]> fetch(String path, String range) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(server.base() + path));
        // A null range sends a plain GET, which the server answers with the whole file.
        if (range != null) {
            req.header("Range", range);
        }
        // A new client is built for each call, so no connection or cookie state carries between
        // requests.
        return HttpClient.newHttpClient().send(req.build(), HttpResponse.BodyHandlers.ofByteArray());
    }
}
