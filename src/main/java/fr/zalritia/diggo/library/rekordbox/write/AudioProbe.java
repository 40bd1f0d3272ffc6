package fr.zalritia.diggo.library.rekordbox.write;

import fr.zalritia.diggo.lib.audio.AudioFileHelper;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads sample rate + bit depth from an audio file header through jaudiotagger.
 */
public final class AudioProbe {
    private static final Logger log = LoggerFactory.getLogger(AudioProbe.class);

    public record Props(Integer sampleRateHz, Integer bitDepth) {}

    private AudioProbe() {}

    /**
     * Probe an audio file. Returns {@code (null, null)} when the file cannot
     * be read; a field is null when the header does not expose it (some
     * readers return 0).
     */
    public static Props probe(Path filePath) {
        // A null path, a missing file or a directory gives an empty result without touching
        // jaudiotagger.
        if (filePath == null || !Files.isRegularFile(filePath)) {
            return new Props(null, null);
        }
        try {
            AudioFile audio = AudioFileHelper.read(filePath);
            AudioHeader header = audio.getAudioHeader();
            if (header == null) {
                return new Props(null, null);
            }
            // Zero or negative header values become null, so callers never see 0 as a real rate or
            // depth.
            Integer sampleRate = positiveOrNull(header.getSampleRateAsNumber());
            Integer bitDepth = positiveOrNull(header.getBitsPerSample());
            // The 16-bit fallback needs a readable sample rate; a header with neither value stays
            // (null, null).
            if (bitDepth == null && sampleRate != null) {
                // File types 1, 3 and 4 fall back to a nominal 16-bit depth
                // when the header does not expose the value; other types
                // keep the field null.
                Integer fileType = RekordboxFileType.fromPath(filePath);
                if (fileType != null
                        && (fileType == 1 || fileType == 4 || fileType == 3)) {
                    bitDepth = 16;
                }
            }
            return new Props(sampleRate, bitDepth);
        } catch (Exception e) {
            log.debug("AudioProbe failed for {}: {}", filePath, e.toString());
            return new Props(null, null);
        }
    }

    private static Integer positiveOrNull(int value) {
        return value > 0 ? value : null;
    }
}
