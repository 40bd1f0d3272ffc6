package fr.zalritia.diggo.lib.mir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import fr.zalritia.diggo.lib.audio.EssentiaDetector;
import fr.zalritia.diggo.lib.audio.FfmpegDetector;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class EssentiaAnalyzerTest {

    /// The essentia.js stand-in for the extractor (stubs/essentia), installed by `npm ci --prefix stubs/essentia`.
    public static final Path STAND_IN = Path.of("stubs", "essentia", "essentia_streaming_extractor_music");

    @Test
    void clickTrackAt120BpmOverAnAMinorChordGivesTempoAndKey(@TempDir final Path dir) throws Exception {
        // Skipped unless the npm package is installed beside the extractor script.
        assumeTrue(Files.isDirectory(STAND_IN.resolveSibling("node_modules").resolve("essentia.js")),
                "essentia.js not installed: npm ci --prefix stubs/essentia");
        assumeTrue(FfmpegDetector.isAvailable(), "ffmpeg not installed");
        // The property points the detector at the script. It is cleared in finally, so later tests
        // see the default.
        System.setProperty("diggo.essentia.path", STAND_IN.toAbsolutePath().toString());
        try {
            final Path binary = EssentiaDetector.probe().orElseThrow();
            final MirAnalysisResult result = new EssentiaAnalyzer(binary).analyze(clickTrack(dir.resolve("click.wav")));
            // The analysis leaves its JSON report for the caller to delete.
            Files.deleteIfExists(result.tempSidecarJson());

            // Two BPM of tolerance around the 120 set by the half-second clicks.
            assertEquals(120.0, result.analysis().bpm(), 2.0);
            assertEquals("A", result.analysis().keyName());
            assertEquals("minor", result.analysis().scale());
            assertTrue(result.analysis().strength() > 0);
        } finally {
            System.clearProperty("diggo.essentia.path");
        }
    }

    @Test
    void nonZeroExitFailsAndDeletesTheReportItWrote(@TempDir final Path dir) {
        final AtomicReference<Path> written = new AtomicReference<>();
        // The runner writes a valid report and then exits with code 2.
        final EssentiaAnalyzer analyzer = new EssentiaAnalyzer(dir.resolve("essentia"), Duration.ofSeconds(5),
                (audio, json) -> {
                    Files.writeString(json, "{\"rhythm\":{\"bpm\":120.0}}");
                    written.set(json);
                    return 2;
                });

        assertThrows(EssentiaAnalysisException.class, () -> analyzer.analyze(dir.resolve("track.mp3")));
        // The report is removed even though its JSON was valid.
        assertTrue(Files.notExists(written.get()));
    }

    /// Eight seconds of mono 16-bit WAV: A3, C4 and E4 sine tones with a 1 kHz click every half second.
    public static Path clickTrack(final Path file) throws Exception {
        final int rate = 44_100;
        // 44,100 × 8 = 352,800 frames; at two bytes each the buffer is 705,600 bytes.
        final int frames = rate * 8;
        final ByteBuffer pcm = ByteBuffer.allocate(frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            final double t = (double) i / rate;
            // 220, 261.63 and 329.63 Hz make an A minor triad, with each sine at 0.15, so the
            // chord peaks at 0.45.
            double s = 0.15 * (Math.sin(2 * Math.PI * 220.0 * t) + Math.sin(2 * Math.PI * 261.63 * t)
                    + Math.sin(2 * Math.PI * 329.63 * t));
            final double sinceClick = t % 0.5;
            // Each click lasts 30 ms; exp(-0.03 × 150) ≈ 0.011 of its start by the end.
            if (sinceClick < 0.03) {
                s += 0.6 * Math.exp(-sinceClick * 150) * Math.sin(2 * Math.PI * 1000.0 * t);
            }
            // A click over the chord can reach 1.05, so the sum is clamped to [-1, 1]. Scaling by
            // 32,000 stays inside the short range.
            pcm.putShort((short) Math.round(Math.max(-1, Math.min(1, s)) * 32_000));
        }
        // Signed and little-endian, matching the buffer's byte order.
        final AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
        try (AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(pcm.array()), format, frames)) {
            AudioSystem.write(in, AudioFileFormat.Type.WAVE, file.toFile());
        }
        return file;
    }
}
