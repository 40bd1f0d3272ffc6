package fr.zalritia.diggo.provider.effnet.audio;

import java.nio.file.Path;

/** Decodes an audio file to the PCM the EffNet front end expects. */
public interface PcmSource {

    /**
     * The whole file as mono samples at 16 kHz, in [-1, 1].
     *
     * @throws AudioDecodeException when the file cannot be decoded
     */
    float[] readMono16k(Path audioFile) throws AudioDecodeException;
}
