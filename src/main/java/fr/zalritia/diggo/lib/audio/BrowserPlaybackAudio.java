package fr.zalritia.diggo.lib.audio;

import fr.zalritia.diggo.lib.path.DiggoPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides how a track file is played in the browser. Formats every browser decodes are streamed
 * as they are, with their MIME type. AIFF, which only Safari plays, is converted once with ffmpeg
 * to a WAV copy in the cache ({@code <cacheDir>/playback}) and that copy is streamed; without
 * ffmpeg an AIFF file is not offered for playback.
 */
public final class BrowserPlaybackAudio {

    private static final Logger log = LoggerFactory.getLogger(BrowserPlaybackAudio.class);

    /** The file actually streamed and its MIME type. */
    public record Source(Path path, String mime) {}

    /** Extensions browsers play natively, with the MIME type they are served with. */
    private static final Map<String, String> NATIVE = Map.of(
            "mp3", "audio/mpeg",
            "m4a", "audio/mp4",
            "mp4", "audio/mp4",
            "aac", "audio/aac",
            "wav", "audio/wav",
            "wave", "audio/wav",
            "flac", "audio/flac",
            "ogg", "audio/ogg",
            "opus", "audio/ogg",
            "webm", "audio/webm");

    /** Extensions played through a WAV copy made by ffmpeg. */
    private static final java.util.Set<String> CONVERTED = java.util.Set.of("aif", "aiff");

    /** Upper bound for one conversion. */
    private static final long CONVERT_TIMEOUT_SECONDS = 120;

    private BrowserPlaybackAudio() {
    }

    /**
     * Whether the file exists and can be played in the browser: a natively played format, or an
     * AIFF file while ffmpeg is available to convert it.
     */
    public static boolean isPlayable(Path file) {
        if (file == null || !Files.isRegularFile(file)) {
            return false;
        }
        String ext = extension(file);
        return NATIVE.containsKey(ext) || (CONVERTED.contains(ext) && FfmpegDetector.isAvailable());
    }

    /**
     * The file to stream for {@code file} and its MIME type. An AIFF file resolves to its cached
     * WAV copy (made on first use); when the copy cannot be made, the original is returned as
     * {@code audio/aiff}, which Safari still plays.
     */
    public static Source resolve(Path file) {
        String ext = extension(file);
        String mime = NATIVE.get(ext);
        if (mime != null) {
            return new Source(file, mime);
        }
        if (CONVERTED.contains(ext)) {
            Optional<Path> wav = convertedCopy(file);
            if (wav.isPresent()) {
                return new Source(wav.get(), "audio/wav");
            }
            return new Source(file, "audio/aiff");
        }
        return new Source(file, "application/octet-stream");
    }

    private static Optional<Path> convertedCopy(Path file) {
        Optional<Path> ffmpeg = FfmpegDetector.probe();
        if (ffmpeg.isEmpty()) {
            return Optional.empty();
        }
        Path temp = null;
        try {
            Path dir = DiggoPaths.cacheDir().resolve("playback");
            // Keyed by path, size and modification time, so an edited file gets a fresh copy.
            String key = sha1(file.toAbsolutePath().normalize() + "|" + Files.size(file) + "|"
                    + Files.getLastModifiedTime(file).toMillis());
            Path target = dir.resolve(key + ".wav");
            if (Files.isRegularFile(target) && Files.size(target) > 0) {
                return Optional.of(target);
            }
            Files.createDirectories(dir);
            temp = Files.createTempFile(dir, key + ".", ".part.wav");
            Process process = new ProcessBuilder(ffmpeg.get().toString(), "-y", "-v", "error",
                    "-i", file.toString(), "-vn", "-f", "wav", temp.toString())
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            if (!process.waitFor(CONVERT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                Files.deleteIfExists(temp);
                log.warn("Playback conversion timed out for {}", file);
                return Optional.empty();
            }
            if (process.exitValue() != 0 || !Files.isRegularFile(temp)) {
                Files.deleteIfExists(temp);
                log.warn("Playback conversion failed for {} (ffmpeg exit {})", file, process.exitValue());
                return Optional.empty();
            }
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            return Optional.of(target);
        } catch (IOException e) {
            log.warn("Playback conversion failed for {}: {}", file, e.toString());
            return Optional.empty();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Optional.empty();
        } finally {
            // Each call has its own temp file; one left by a failed call is removed here.
            if (temp != null) {
                temp.toFile().delete();
            }
        }
    }

    private static String extension(Path file) {
        if (file == null || file.getFileName() == null) {
            return "";
        }
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String sha1(String text) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-1 unavailable", e);
        }
    }
}
