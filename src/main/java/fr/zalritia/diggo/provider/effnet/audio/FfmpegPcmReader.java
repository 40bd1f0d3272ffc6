/*
 * Decodes an audio file into mono 16 kHz float samples by running ffmpeg as a child process and
 * reading its raw standard output. readMono16k checks that the file exists and builds the command,
 * then starts the process. It drains standard error on a virtual thread while reading all of
 * standard output, then waits for the exit code and turns the bytes into little-endian floats.
 * tail shortens the error text that goes into the message, and every failure surfaces as
 * AudioDecodeException.
 */
package fr.zalritia.diggo.provider.effnet.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

/**
 * {@link PcmSource} on the ffmpeg binary: decodes the first audio stream, downmixed to mono and
 * resampled to 16 kHz, as 32-bit little-endian floats on standard output.
 */
public final class FfmpegPcmReader implements PcmSource {

    /** Only the end of ffmpeg's error output is kept for the message. */
    private static final int STDERR_TAIL = 2000;

    private final Path ffmpeg;

    public FfmpegPcmReader(Path ffmpeg) {
        this.ffmpeg = Objects.requireNonNull(ffmpeg, "ffmpeg");
    }

    @Override
    public float[] readMono16k(Path audioFile) throws AudioDecodeException {
        Objects.requireNonNull(audioFile, "audioFile");
        String name = String.valueOf(audioFile.getFileName());
        if (!Files.isRegularFile(audioFile)) {
            throw new AudioDecodeException("Audio file not found: " + name);
        }
        // "-map 0:a:0" picks only the first audio stream, and the final "-" writes the raw f32le
        // samples to standard output, so no temporary file is needed.
        List<String> command = List.of(ffmpeg.toString(), "-nostdin", "-hide_banner", "-v", "error",
                "-i", audioFile.toString(), "-map", "0:a:0", "-ac", "1", "-ar", "16000",
                "-f", "f32le", "-acodec", "pcm_f32le", "-");
        Process process;
        try {
            process = new ProcessBuilder(command).start();
        } catch (IOException e) {
            throw new AudioDecodeException("Cannot start ffmpeg for " + name, e);
        }
        // stderr is drained on its own thread so a chatty ffmpeg never blocks on a full pipe.
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        Thread drain = Thread.ofVirtual().start(() -> {
            try (InputStream err = process.getErrorStream()) {
                err.transferTo(errors);
            } catch (IOException ignored) {
                // The exit code reports the failure.
            }
        });
        byte[] raw;
        try (InputStream out = process.getInputStream()) {
            raw = out.readAllBytes();
            // Output is read to end of stream before waiting; join then makes sure the error
            // buffer is complete before the message reads it.
            int exit = process.waitFor();
            drain.join();
            if (exit != 0) {
                throw new AudioDecodeException("ffmpeg could not decode " + name + " (exit " + exit + "): "
                        + tail(errors.toString(StandardCharsets.UTF_8)));
            }
        } catch (IOException e) {
            // The process is killed on a read failure so that ffmpeg is not left running.
            process.destroyForcibly();
            throw new AudioDecodeException("Cannot read decoded audio of " + name, e);
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new AudioDecodeException("Interrupted while decoding " + name, e);
        }
        // Fewer than four bytes cannot hold a single float sample.
        if (raw.length < Float.BYTES) {
            throw new AudioDecodeException("No audio decoded from " + name);
        }
        // Integer division drops a trailing partial sample: for example, 10 bytes give 2 floats
        // and the last 2 bytes are ignored.
        float[] samples = new float[raw.length / Float.BYTES];
        ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(samples);
        return samples;
    }

    /**
     * The text is stripped first, then only its last 2000 characters are kept; for example, a
     * 2500-character error keeps characters 500 to 2499.
     */
    private static String tail(String text) {
        String trimmed = text.strip();
        return trimmed.length() <= STDERR_TAIL ? trimmed : trimmed.substring(trimmed.length() - STDERR_TAIL);
    }
}
