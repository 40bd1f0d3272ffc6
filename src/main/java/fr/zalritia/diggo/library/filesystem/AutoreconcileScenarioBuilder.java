/*
 * Builds a test scenario from a single template MP3. It copies the template into an inbox folder
 * once per index, tags each copy with a numbered artist and title and a fixed genre, and writes an
 * M3U playlist under the root that names the same files. Any file of that name next to the
 * playlist is deleted, so every playlist entry has its audio only in the inbox. `plant` does all
 * the work, and `main` only parses arguments and reports the `Result`. `fileName`, `artist` and
 * `title` are public and give, for any index, the same strings `plant` uses.
 */
package fr.zalritia.diggo.library.filesystem;

import fr.zalritia.diggo.lib.audio.AudioFileHelper;
import fr.zalritia.diggo.lib.enrich.id3.Id3Writer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.jaudiotagger.tag.FieldKey;

/** Fixture builder for the auto-reconcile scenario. */
public final class AutoreconcileScenarioBuilder {
    public static final String GENRE = "Club";
    public static final String PLAYLIST_DIR = "AutoReconcile";
    public static final String PLAYLIST_FILE = "auto-reconcile.m3u";
    /**
     * Used by `main` when no count argument is given.
     */
    public static final int DEFAULT_COUNT = 200;

    /**
     * `planted` equals the requested count, the two paths are absolute and normalized, and
     * `durationSeconds` is the template's length reused in every `#EXTINF` line.
     */
    public record Result(int planted, Path playlist, Path inboxDir, int durationSeconds) {
    }

    private AutoreconcileScenarioBuilder() {
    }

    public static Result plant(Path diggoRoot, Path inboxDir, Path templateMp3, int count) throws Exception {
        Objects.requireNonNull(diggoRoot, "diggoRoot");
        Objects.requireNonNull(inboxDir, "inboxDir");
        Objects.requireNonNull(templateMp3, "templateMp3");
        if (count < 0) {
            throw new IllegalArgumentException("count must be >= 0");
        }
        if (!Files.isRegularFile(templateMp3)) {
            throw new IllegalArgumentException("template mp3 missing: " + templateMp3);
        }
        // Read once from the template, because every copy carries the same audio. A non-positive
        // length is rejected before any directory is created or cleared.
        int durationSeconds = AudioFileHelper.read(templateMp3).getAudioHeader().getTrackLength();
        if (durationSeconds <= 0) {
            throw new IllegalArgumentException("template mp3 has no positive duration: " + templateMp3);
        }

        Path absRoot = diggoRoot.toAbsolutePath().normalize();
        Path absInbox = inboxDir.toAbsolutePath().normalize();
        Files.createDirectories(absRoot);
        Files.createDirectories(absInbox);
        // Removes only `AR-*.mp3` leftovers, so a run of 200 after a run of 300 does not leave
        // AR-0201 to AR-0300 behind. Other files in the inbox are kept.
        clearPreviousInbox(absInbox);

        Path playlistDir = absRoot.resolve(PLAYLIST_DIR);
        Files.createDirectories(playlistDir);
        Path playlist = playlistDir.resolve(PLAYLIST_FILE);
        // The playlist is built in memory and written once after the loop, so a failing copy or
        // tag write leaves the playlist file untouched.
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        Id3Writer id3 = new Id3Writer();

        // Indices start at 1, so a count of 0 still clears the inbox and writes a playlist holding
        // only the header.
        for (int i = 1; i <= count; i++) {
            String fileName = fileName(i);
            String artist = artist(i);
            String title = title(i);

            Path orphan = absInbox.resolve(fileName);
            // `REPLACE_EXISTING` lets a rerun overwrite copies that were not cleared.
            Files.copy(templateMp3, orphan, StandardCopyOption.REPLACE_EXISTING);
            id3.write(orphan, Map.of(
                    FieldKey.ARTIST, artist,
                    FieldKey.TITLE, title,
                    FieldKey.GENRE, GENRE
            ), null);

            Path stub = playlistDir.resolve(fileName);
            // Without this delete, a relative entry in the playlist could resolve to a file beside
            // it instead of leaving the track reachable only through the inbox.
            Files.deleteIfExists(stub);

            // For index 7 and a 180 s template, this appends `#EXTINF:180,AR Artist 0007 - AR
            // Title 0007`, then `#DIGGO-GENRE:Club`, then `AR-0007.mp3`.
            m3u.append("#EXTINF:").append(durationSeconds).append(',')
                    .append(artist).append(" - ").append(title).append('\n')
                    .append("#DIGGO-GENRE:").append(GENRE).append('\n')
                    .append(fileName).append('\n');
        }

        Files.writeString(playlist, m3u.toString(), StandardCharsets.UTF_8);
        return new Result(count, playlist, absInbox, durationSeconds);
    }

    public static String fileName(int index) {
        // `%04d` pads to four digits, giving AR-0007.mp3. Indices above 9999 produce wider names
        // that still match the `AR-*.mp3` cleanup glob.
        return String.format(Locale.ROOT, "AR-%04d.mp3", index);
    }

    public static String artist(int index) {
        return String.format(Locale.ROOT, "AR Artist %04d", index);
    }

    public static String title(int index) {
        return String.format(Locale.ROOT, "AR Title %04d", index);
    }

    private static void clearPreviousInbox(Path inbox) throws IOException {
        if (!Files.isDirectory(inbox)) {
            return;
        }
        // The glob matches file names directly inside the inbox only, not in subfolders.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(inbox, "AR-*.mp3")) {
            for (Path p : stream) {
                Files.deleteIfExists(p);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // Wrong argument counts exit with status 2 before any file work.
        if (args.length < 3 || args.length > 4) {
            System.err.println("Usage: AutoreconcileScenarioBuilder <diggo-root> <inbox-dir> <template.mp3> [count]");
            System.exit(2);
        }
        // A non-numeric count throws `NumberFormatException`, and a negative one is rejected by
        // `plant`.
        int count = args.length == 4 ? Integer.parseInt(args[3]) : DEFAULT_COUNT;
        Result result = plant(Path.of(args[0]), Path.of(args[1]), Path.of(args[2]), count);
        System.out.println("Planted " + result.planted() + " auto-reconcile pairs (duration="
                + result.durationSeconds() + "s) playlist=" + result.playlist()
                + " inbox=" + result.inboxDir());
    }
}
