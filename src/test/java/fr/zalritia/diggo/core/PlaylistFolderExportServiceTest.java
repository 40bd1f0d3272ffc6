/*
 * Builds a filesystem library from a temp folder that holds two WAV files, both named Track.wav,
 * and an M3U playlist listing them plus a file that does not exist. It then checks the export
 * service's preview figures and the folder it writes. Preview and export both take the same
 * playlist id and library.
 */
package fr.zalritia.diggo.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.zalritia.diggo.lib.library.LibraryOpenRequest;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.playlist.PlaylistFolderExportPreview;
import fr.zalritia.diggo.lib.playlist.PlaylistFolderExportResult;
import fr.zalritia.diggo.library.filesystem.FilesystemLibraryProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlaylistFolderExportServiceTest {

    @TempDir
    Path tmp;

    @Test
    void previewThenExportCopiesThePresentFilesInOrderAndReportsTheMissingOne() throws Exception {
        Path root = tmp.resolve("music");
        // Each file is its 44-byte header plus its data, so a is 8,044 bytes and b is 16,044.
        byte[] a = wav(root.resolve("a/Track.wav"), 8_000);
        byte[] b = wav(root.resolve("b/Track.wav"), 16_000);
        Files.writeString(root.resolve("Friday.m3u"), "#EXTM3U\nb/Track.wav\na/Track.wav\ngone/Lost.wav\n");
        // The provider is given a trash folder, and the only playlist in the tree is Friday.m3u.
        TrackLibrary lib = new FilesystemLibraryProvider(tmp.resolve("trash")).open(new LibraryOpenRequest(root));
        String playlistId = lib.playlistTree().allPlaylists().getFirst().id();
        PlaylistFolderExportService service = new PlaylistFolderExportService();

        PlaylistFolderExportPreview preview = service.preview(playlistId, lib);
        assertEquals(3, preview.trackCount());
        // 8,044 + 16,044 = 24,088 bytes; the missing entry adds nothing to the estimate and counts
        // once as missing.
        assertEquals(a.length + b.length, preview.estimatedBytes());
        assertEquals(1, preview.missingCount());

        Path dest = tmp.resolve("usb/Friday");
        PlaylistFolderExportResult result = service.export(playlistId, "Friday", dest, lib);

        assertEquals(2, result.copiedCount());
        assertEquals(1, result.missingCount());
        // Two different files with one name: the second gets a suffix, the sources stay.
        assertArrayEquals(b, Files.readAllBytes(dest.resolve("Track.wav")));
        assertArrayEquals(a, Files.readAllBytes(dest.resolve("Track (1).wav")));
        assertTrue(Files.exists(root.resolve("a/Track.wav")));
        // Comment lines of the m3u8 are dropped, so only the file entries are compared, in
        // playlist order.
        List<String> entries = Files.readAllLines(dest.resolve("Friday.m3u8")).stream()
                .filter(l -> !l.startsWith("#")).toList();
        assertEquals(List.of("Track.wav", "Track (1).wav"), entries);
    }

    /**
     * Writes a minimal PCM WAV: a RIFF size of 36 plus the data length, a 16-byte fmt chunk for
     * mono 16-bit audio, then a data chunk of zero bytes. It returns exactly the bytes written so
     * that tests can compare contents.
     */
    private static byte[] wav(Path file, int dataLength) throws Exception {
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate(44 + dataLength).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        buf.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVE".getBytes());
        buf.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16_000).putShort((short) 2).putShort((short) 16);
        buf.put("data".getBytes()).putInt(dataLength);
        Files.createDirectories(file.getParent());
        Files.write(file, buf.array());
        return buf.array();
    }
}
