package fr.zalritia.diggo.lib.artwork;

import fr.zalritia.diggo.lib.write.PathSanitizer;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Cover image stored as a file beside its audio file, sharing the audio's base
 * name: {@code Artist - Title.mp3} pairs with {@code Artist - Title.jpg} (or
 * {@code .jpeg} / {@code .png}). Shared folder covers ({@code cover.jpg}) are
 * not sidecars: they belong to no single track and never travel with one.
 */
public final class ArtworkSidecar {

    /** Image extensions recognised as sidecars, in lookup order; the first is the one written. */
    private static final List<String> EXTENSIONS = List.of(".jpg", ".jpeg", ".png");

    private ArtworkSidecar() {}

    /** The sidecar JPEG path for {@code audio}: same folder and base name, {@code .jpg}. */
    public static Path pathBeside(Path audio) {
        return audio.resolveSibling(stem(audio) + EXTENSIONS.getFirst());
    }

    /** The first sidecar image that exists beside {@code audio}, if any. */
    public static Optional<Path> existingBeside(Path audio) {
        if (audio == null || audio.getFileName() == null) {
            return Optional.empty();
        }
        String stem = stem(audio);
        for (String ext : EXTENSIONS) {
            Path candidate = audio.resolveSibling(stem + ext);
            if (Files.isRegularFile(candidate)) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    /**
     * True when {@code image} is the sidecar of {@code audio}: same folder, same base name
     * (NFC, case ignored) and a sidecar image extension.
     */
    public static boolean isSiblingOf(Path image, Path audio) {
        if (image == null || audio == null || image.getFileName() == null || audio.getFileName() == null) {
            return false;
        }
        Path imageDir = image.toAbsolutePath().normalize().getParent();
        Path audioDir = audio.toAbsolutePath().normalize().getParent();
        if (imageDir == null || !key(imageDir.toString()).equals(key(audioDir.toString()))) {
            return false;
        }
        return EXTENSIONS.contains(extension(image).toLowerCase(Locale.ROOT))
                && key(stem(image)).equals(key(stem(audio)));
    }

    /** The path beside {@code audio}, with its base name and {@code image}'s extension. */
    public static Path besideWithSameExtension(Path audio, Path image) {
        return audio.resolveSibling(stem(audio) + extension(image));
    }

    /** Writes {@code jpeg} to {@code target} through a temporary file, creating folders as needed. */
    public static void writeJpeg(Path target, byte[] jpeg) throws IOException {
        Path dir = target.toAbsolutePath().getParent();
        Files.createDirectories(dir);
        Path tmp = Files.createTempFile(dir, ".artwork-", ".tmp");
        try {
            Files.write(tmp, jpeg);
            try {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    private static String stem(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String extension(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot) : "";
    }

    private static String key(String s) {
        return PathSanitizer.nfc(s).toLowerCase(Locale.ROOT);
    }
}
