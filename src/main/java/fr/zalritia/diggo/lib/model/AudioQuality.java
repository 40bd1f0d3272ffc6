/*
 * Sorts tracks into quality tiers by bitrate in kbps, with WAV, AIFF and FLAC files placed in the
 * top tier whatever their bitrate. of(Track) passes the track's bitrate and path to of(int, Path),
 * and a null track gives UNKNOWN. median finds a median bitrate for a collection and ranks it with
 * the same thresholds. The lossless rule feeds in through a floor of 1411.
 */
package fr.zalritia.diggo.lib.model;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.OptionalInt;

/**
 * Quality tier derived from a track's bitrate; lossless files always rank {@link #MAX}.
 */
public enum AudioQuality {
    LOW,
    MEDIUM,
    HIGH,
    MAX,
    UNKNOWN;

    public boolean isLow() {
        return this == LOW;
    }

    public static AudioQuality of(Track track) {
        if (track == null) {
            return UNKNOWN;
        }
        return of(track.bitRate(), track.filePath());
    }

    public static AudioQuality of(int bitRate, Path filePath) {
        // The lossless check comes before the bitrate test, so a FLAC that reports bitrate 0 still
        // ranks MAX rather than UNKNOWN.
        if (isLossless(filePath)) {
            return MAX;
        }
        if (bitRate <= 0) {
            return UNKNOWN;
        }
        // The thresholds are half-open in kbps: 127 gives LOW, 128 gives MEDIUM, 256 gives HIGH,
        // and 320 or more gives MAX.
        if (bitRate < 128) {
            return LOW;
        }
        if (bitRate < 192) {
            return MEDIUM;
        }
        if (bitRate < 320) {
            return HIGH;
        }
        return MAX;
    }

    public static AudioQuality median(Collection<Track> tracks) {
        var kbps = medianBitRate(tracks);
        if (kbps.isEmpty()) {
            return UNKNOWN;
        }
        // The path is null, so only the thresholds apply. A lossless median is already at least
        // 1411, so it lands in MAX.
        return of(kbps.getAsInt(), null);
    }

    /** Median bitrate in kbps across tracks with known quality; lossless files use ≥ 1411 kbps. */
    public static OptionalInt medianBitRate(Collection<Track> tracks) {
        if (tracks == null || tracks.isEmpty()) {
            return OptionalInt.empty();
        }
        List<Integer> known = new ArrayList<>();
        for (var t : tracks) {
            if (t == null) {
                continue;
            }
            if (isLossless(t.filePath())) {
                // Lossless tracks count as at least 1411, so they sort at or above any lossy rate,
                // even when their stored bitrate is 0.
                known.add(Math.max(t.bitRate(), 1411));
            } else if (t.bitRate() > 0) {
                known.add(t.bitRate());
            }
        }
        if (known.isEmpty()) {
            return OptionalInt.empty();
        }
        Collections.sort(known);
        // For an even count this takes the upper middle. For example, [128, 192, 256, 320] gives
        // index 4/2 = 2, which is 256 (HIGH).
        return OptionalInt.of(known.get(known.size() / 2));
    }

    static boolean isLossless(Path path) {
        if (path == null) {
            return false;
        }
        // getFileName is null for a root path, and an empty name matches no extension. Lowercasing
        // makes the match case-insensitive, so TRACK.FLAC counts.
        var name = path.getFileName() != null ? path.getFileName().toString().toLowerCase(Locale.ROOT) : "";
        return name.endsWith(".wav")
                || name.endsWith(".aiff")
                || name.endsWith(".aif")
                || name.endsWith(".flac");
    }
}
