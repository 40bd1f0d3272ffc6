package fr.zalritia.diggo.lib.audio;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.SupportedFileFormat;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.TagException;

/**
 * Single entry point for reading audio files with jaudiotagger, which picks its reader from the
 * file extension. Extensions Diggo accepts but jaudiotagger does not know are mapped to their
 * format ({@code .wave} is read as WAV); any other unknown extension is read by content.
 */
public final class AudioFileHelper {

    /** Extensions accepted by the library scanners that jaudiotagger names differently. */
    private static final Map<String, String> ALIASES = Map.of("wave", "wav");

    private AudioFileHelper() {
    }

    /** Reads the file's header and tags. */
    public static AudioFile read(Path file)
            throws CannotReadException, IOException, TagException, ReadOnlyFileException,
            InvalidAudioFrameException {
        File f = file.toFile();
        String ext = extension(file);
        String alias = ALIASES.get(ext);
        if (alias != null) {
            return AudioFileIO.readAs(f, alias);
        }
        if (isKnown(ext)) {
            return AudioFileIO.read(f);
        }
        // No extension jaudiotagger knows (such as a renamed download): detect the format from the
        // first bytes instead.
        return AudioFileIO.readMagic(f);
    }

    private static boolean isKnown(String ext) {
        for (SupportedFileFormat format : SupportedFileFormat.values()) {
            if (format.getFilesuffix().equals(ext)) {
                return true;
            }
        }
        return false;
    }

    private static String extension(Path file) {
        String name = file.getFileName() == null ? "" : file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
