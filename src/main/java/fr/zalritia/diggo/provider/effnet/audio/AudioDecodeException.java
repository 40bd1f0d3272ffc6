package fr.zalritia.diggo.provider.effnet.audio;

import fr.zalritia.diggo.lib.DiggoException;

/** An audio file could not be decoded to PCM (unreadable, unsupported, or no audio stream). */
public class AudioDecodeException extends DiggoException {

    /**
     * For failures with no underlying exception, such as a missing file or no decoded samples.
     */
    public AudioDecodeException(String message) {
        super(message);
    }

    public AudioDecodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
