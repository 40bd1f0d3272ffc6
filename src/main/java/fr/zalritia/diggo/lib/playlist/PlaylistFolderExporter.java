package fr.zalritia.diggo.lib.playlist;

import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.write.PathSanitizer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies a playlist's audio files into one folder (for a USB stick, another
 * player…) and writes an {@code .m3u8} playlist beside them that lists the
 * copies in playlist order. Source files are never modified. A file already in
 * the folder under the same name and size is reused rather than copied again,
 * so exporting twice to the same folder is cheap; two different files with one
 * name get {@code " (1)"}, {@code " (2)"}… suffixes. Tracks whose file is
 * missing are skipped and reported.
 */
public final class PlaylistFolderExporter {

    private static final Logger log = LoggerFactory.getLogger(PlaylistFolderExporter.class);

    private PlaylistFolderExporter() {}

    /** Counts the tracks, the bytes to copy and the missing files; writes nothing. */
    public static PlaylistFolderExportPreview preview(List<Track> tracks) {
        long bytes = 0;
        List<Track> missing = new ArrayList<>();
        // Keyed by the absolute normalised path, so relative and absolute forms of one file count
        // once.
        Map<Path, Boolean> seen = new HashMap<>();
        for (Track track : tracks) {
            Path file = track.filePath();
            if (!isPresent(file)) {
                missing.add(track);
                continue;
            }
            // A file listed twice in the playlist is copied once.
            if (seen.putIfAbsent(file.toAbsolutePath().normalize(), Boolean.TRUE) == null) {
                // The preview never looks at the target folder. Files an earlier export left there
                // are still counted.
                bytes += sizeOf(file);
            }
        }
        // A file whose size cannot be read adds 0 bytes.
        return new PlaylistFolderExportPreview(tracks.size(), bytes, List.copyOf(missing));
    }

    /**
     * Copies the tracks' files into {@code exportDir} (created when needed) and writes
     * {@code <playlistName>.m3u8} there.
     *
     * @throws IOException when the folder, a copy or the playlist file cannot be written
     */
    public static PlaylistFolderExportResult export(String playlistName, List<Track> tracks, Path exportDir)
            throws IOException {
        Files.createDirectories(exportDir);
        List<Track> missing = new ArrayList<>();
        // Maps each source to its name in the folder. It lets repeated tracks reuse one copy, and
        // lets targetFor avoid names already given out in this run.
        Map<Path, String> copiedNames = new HashMap<>();
        List<String> entries = new ArrayList<>();
        for (Track track : tracks) {
            Path file = track.filePath();
            if (!isPresent(file)) {
                missing.add(track);
                continue;
            }
            Path source = file.toAbsolutePath().normalize();
            String name = copiedNames.get(source);
            if (name == null) {
                Path target = targetFor(exportDir, source, copiedNames);
                // An existing target always has the same size as the source, because targetFor
                // guarantees it. It is reused without comparing contents.
                if (!Files.exists(target)) {
                    // Without REPLACE_EXISTING, this throws if a file appears at the target
                    // between the check and the copy.
                    Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
                }
                name = target.getFileName().toString();
                copiedNames.put(source, name);
            }
            // One entry per track, so a track listed twice appears twice, both pointing at the one
            // copy.
            entries.add(m3uEntry(track, name));
        }
        // A blank or null name becomes "playlist.m3u8". An existing playlist file of that name is
        // overwritten.
        Path playlistFile = exportDir.resolve(PathSanitizer.sanitize(
                playlistName != null && !playlistName.isBlank() ? playlistName : "playlist") + ".m3u8");
        // Entries are bare file names, resolved relative to the playlist file in the same folder.
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        entries.forEach(e -> m3u.append(e));
        Files.writeString(playlistFile, m3u.toString(), StandardCharsets.UTF_8);
        log.debug("Exported {} file(s) to {}, {} missing", copiedNames.size(), exportDir, missing.size());
        return new PlaylistFolderExportResult(exportDir, playlistFile, copiedNames.size(), List.copyOf(missing));
    }

    /**
     * The path in {@code exportDir} for {@code source}: its own name when free or already
     * holding a same-size copy from an earlier export, otherwise the first free suffixed name.
     */
    private static Path targetFor(Path exportDir, Path source, Map<Path, String> taken) throws IOException {
        String fileName = source.getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name whole, so ".hidden" becomes ".hidden (1)".
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String ext = dot > 0 ? fileName.substring(dot) : "";
        for (int n = 0; ; n++) {
            String candidateName = n == 0 ? fileName : base + " (" + n + ")" + ext;
            // Names are compared case-insensitively, so "Mix.mp3" and "mix.mp3" never share one
            // file on a case-insensitive file system.
            boolean usedThisRun = taken.values().stream()
                    .anyMatch(used -> used.toLowerCase(Locale.ROOT).equals(candidateName.toLowerCase(Locale.ROOT)));
            if (usedThisRun) {
                continue;
            }
            Path candidate = exportDir.resolve(candidateName);
            // A different-size file forces a suffix. Example: if "mix.mp3" is taken by another
            // size, "mix (1).mp3" is tried next.
            if (!Files.exists(candidate) || Files.size(candidate) == Files.size(source)) {
                return candidate;
            }
        }
    }

    private static String m3uEntry(Track track, String fileName) {
        // -1 is the EXTINF value for an unknown length.
        long seconds = track.length() != null ? track.length().toSeconds() : -1;
        String artist = track.artist() != null ? track.artist().name() : null;
        String title = track.title() != null ? track.title() : fileName;
        String label = artist != null && !artist.isBlank() ? artist + " - " + title : title;
        return "#EXTINF:" + seconds + "," + label + "\n" + fileName + "\n";
    }

    private static boolean isPresent(Path file) {
        return file != null && Files.isRegularFile(file);
    }

    private static long sizeOf(Path file) {
        try {
            return Files.size(file);
        } catch (IOException e) {
            // An unreadable size counts as 0 in the preview.
            return 0;
        }
    }
}
