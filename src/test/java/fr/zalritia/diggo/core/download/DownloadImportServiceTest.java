/*
 * Exercises the download import service on local files and on links served by an in-process HTTP
 * server bound to loopback. Each test resolves its sources into an ImportPlan whose entries carry
 * an action, a target path, an artist and a title. Some tests then apply the plan, either one
 * entry at a time or in files-only mode. Local files are matched against a small in-memory
 * library. Linked files are named from the URL path, from a Content-Disposition header or from the
 * tags of the downloaded file.
 */
package fr.zalritia.diggo.core.download;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import fr.zalritia.diggo.lib.download.Downloader;
import fr.zalritia.diggo.lib.download.importplan.DownloadOnlyReport;
import fr.zalritia.diggo.lib.download.importplan.ImportAction;
import fr.zalritia.diggo.lib.download.importplan.ImportEntry;
import fr.zalritia.diggo.lib.download.importplan.ImportPlan;
import fr.zalritia.diggo.lib.download.url.LocalFileDownloader;
import fr.zalritia.diggo.lib.download.url.UrlDownloader;
import fr.zalritia.diggo.lib.mir.EssentiaAnalyzer;
import fr.zalritia.diggo.lib.mir.MirSidecarStore;
import fr.zalritia.diggo.lib.model.Artist;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.web.TestServer;
import fr.zalritia.diggo.lib.write.NamingTemplate;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloadImportServiceTest {

    @TempDir
    Path dir;

    /**
     * A library track with only its id, title, file, artist name and a 200-second length set.
     */
    private static Track libraryTrack(String id, String artist, String title, Path file) {
        return new Track(id, "", title, file, null, new Artist("", artist), null, null, 0, 0,
                Duration.ofSeconds(200), 0, 0, null, null, null, 0, null);
    }

    /**
     * The collection and download folders live in the temp dir. The null casts select the
     * constructor overload whose parameters take an EssentiaAnalyzer and a MirSidecarStore. The
     * parallelism function returns 1 for every input.
     */
    private DownloadImportService service(List<Downloader> downloaders, List<Track> library) {
        return new DownloadImportService(downloaders, library, NamingTemplate.defaultTemplate(),
                dir.resolve("collection"), dir.resolve("downloads"), null, (EssentiaAnalyzer) null,
                (MirSidecarStore) null)
                .downloadParallelism(d -> 1);
    }

    @Test
    void localFilesArePlannedInPlaceAndMatchedAgainstTheLibrary() throws Exception {
        // Each file holds one distinct byte, so the three files differ.
        Path known = Files.write(dir.resolve("Artist - Known.mp3"), new byte[] {1});
        Path fresh = Files.write(dir.resolve("Artist - Fresh.mp3"), new byte[] {2});
        Path featured = Files.write(dir.resolve("Artist - Song (feat. Guest).mp3"), new byte[] {3});
        // Known points at the real path of the first file, so it can match by file; the second
        // track lives elsewhere and can only match by name.
        List<Track> library = List.of(
                libraryTrack("1", "Artist", "Known", known.toRealPath()),
                libraryTrack("2", "Artist", "Song ft. Guest", dir.resolve("elsewhere.mp3")));

        ImportPlan plan = service(List.of(new LocalFileDownloader()), library)
                .resolveLocal(List.of(known, fresh, featured));

        // The plan's source records the local origin and the number of files, here 3.
        assertEquals("local:3", plan.sourceUrl());
        assertFalse(plan.nothingToApply());
        List<ImportEntry> entries = plan.entries();
        // the very file of a library track is reused, never added twice
        assertEquals(ImportAction.REUSE, entries.get(0).action());
        assertEquals("1", entries.get(0).reuseTrackId());
        // a new file stays where it lives
        assertEquals(ImportAction.ALREADY_ON_DISK, entries.get(1).action());
        assertEquals(fresh.toRealPath(), entries.get(1).targetPath());
        // Artist and title come from splitting the file name at " - ".
        assertEquals("Artist", entries.get(1).artist());
        assertEquals("Fresh", entries.get(1).title());
        // "(feat. Guest)" against "ft. Guest": a person decides
        assertEquals(ImportAction.NEEDS_CONFIRMATION, entries.get(2).action());
        assertEquals("2", entries.get(2).candidates().getFirst().id());
    }

    @Test
    void aLocalFileStaysOnDiskWhenItsImportStopsBeforeTheWrite() throws Exception {
        Path fresh = TestServer.wav(dir.resolve("Artist - Fresh.wav"));
        DownloadImportService service = service(List.of(new LocalFileDownloader()), List.of());
        ImportPlan plan = service.resolveLocal(List.of(fresh));
        assertEquals(ImportAction.ALREADY_ON_DISK, plan.entries().getFirst().action());

        // The third argument is called before the write and throws, so applyOne must pass that
        // exception on.
        assertThrows(IllegalStateException.class, () -> service.applyOne(plan, null,
                () -> { throw new IllegalStateException("stopped"); }, null));

        // the user's own file is not one this run downloaded
        assertTrue(Files.exists(fresh));
    }

    @Test
    void aLinkDownloadsToItsPlannedPathInFilesOnlyMode() throws Exception {
        // Ten bytes served as the GET body and compared byte for byte after the download.
        byte[] audio = {73, 68, 51, 4, 0, 0, 0, 0, 0, 0};
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // HEAD gets headers only, since a length of -1 tells HttpServer that no body follows;
            // GET gets the full bytes.
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(200, head ? -1 : audio.length);
            if (!head) {
                exchange.getResponseBody().write(audio);
            }
            exchange.close();
        });
        server.start();
        try {
            // The URL path decodes to "Artist - Tune.mp3", which supplies the artist and title.
            String url = "http://localhost:" + server.getAddress().getPort() + "/Artist%20-%20Tune.mp3";
            DownloadImportService service = service(List.of(new UrlDownloader(), new LocalFileDownloader()), List.of());

            ImportPlan plan = service.resolve(url);
            ImportEntry entry = plan.entries().getFirst();
            assertEquals(ImportAction.NEW, entry.action());
            // the default template needs a genre, so the file goes to the download folder
            assertEquals(dir.resolve("downloads").resolve("Artist - Tune.mp3").toAbsolutePath(), entry.targetPath());
            assertEquals(1, entry.warnings().size());

            // The report lists downloads and failures separately, and none may fail.
            DownloadOnlyReport report = service.applyFilesOnly(plan, null);
            assertEquals(List.of(), report.failed());
            assertEquals(entry.targetPath(), report.downloaded().getFirst().filePath());
            assertArrayEquals(audio, Files.readAllBytes(entry.targetPath()));
            // no partial file is left beside it
            assertFalse(Files.exists(Path.of(entry.targetPath() + ".part")));
        } finally {
            // stop(0) shuts the server down without waiting for exchanges to finish, and the
            // finally block runs even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void aLinkIsNamedFromAPlainDispositionFileNameAsWritten() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"AC+DC - 100% Tune.mp3\"");
            // Every request gets only headers with a length of -1, so the plan must be named from
            // the header alone, without any body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/get";

            ImportEntry entry = service(List.of(new UrlDownloader(), new LocalFileDownloader()), List.of())
                    .resolve(url).entries().getFirst();

            // The + and % in the header's file name are kept as written, not decoded as URL
            // escapes.
            assertEquals("AC+DC", entry.artist());
            assertEquals("100% Tune", entry.title());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void aLinkIsPlannedFromTheFileTagsAsALocalFileIs() throws Exception {
        // A WAV with artist and title tags written by jaudiotagger, served under a name that
        // carries neither.
        Path file = TestServer.wav(dir.resolve("served").resolve("tune.wav"));
        AudioFile audio = AudioFileIO.read(file.toFile());
        Tag tag = audio.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.ARTIST, "Tagged Artist");
        tag.setField(FieldKey.TITLE, "Tagged Title");
        audio.commit();
        byte[] bytes = Files.readAllBytes(file);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(200, head ? -1 : bytes.length);
            if (!head) {
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/tune.wav";

            ImportEntry entry = service(List.of(new UrlDownloader(), new LocalFileDownloader()), List.of())
                    .resolve(url).entries().getFirst();

            // The tags win over the served name tune.wav.
            assertEquals("Tagged Artist", entry.artist());
            assertEquals("Tagged Title", entry.title());
            // the length the bit rate is computed from at apply time
            assertEquals(1, entry.enrichment().durationSeconds());
        } finally {
            server.stop(0);
        }
    }
}
