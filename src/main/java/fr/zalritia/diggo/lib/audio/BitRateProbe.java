package fr.zalritia.diggo.lib.audio;

import java.nio.file.Path;
import java.util.OptionalInt;

import org.jaudiotagger.audio.AudioHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads an audio file's real bitrate from its header. An unreadable file or a header without a
 * positive bitrate gives empty: an unknown bitrate is never invented.
 */
public final class BitRateProbe {

    private static final Logger log = LoggerFactory.getLogger(BitRateProbe.class);

    private BitRateProbe() {
    }

    /** The bitrate in kbps, or empty when it cannot be read. */
    public static OptionalInt readKbps(Path file) {
        try {
            AudioHeader header = AudioFileHelper.read(file).getAudioHeader();
            if (header == null) {
                return OptionalInt.empty();
            }
            long kbps = header.getBitRateAsNumber();
            return kbps > 0 && kbps <= Integer.MAX_VALUE ? OptionalInt.of((int) kbps) : OptionalInt.empty();
        } catch (Exception e) {
            log.debug("Bitrate probe failed for {}: {}", file, e.toString());
            return OptionalInt.empty();
        }
    }
}
