package fr.zalritia.diggo.core.cleaning;

import fr.zalritia.diggo.lib.model.AudioQuality;
import fr.zalritia.diggo.lib.model.Track;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.BooleanSupplier;

/**
 * Recalculates the <em>real</em> bitrate of the files flagged low-bitrate.
 *
 * <p>The caller supplies the {@link Probe} that reads a file's bitrate; this
 * class decides which tracks to update and the new value, and the caller
 * persists the resulting updates. Tracks whose probe fails are simply absent
 * from the plan: they keep their flag (tolerate, never guess).
 */
public final class LowBitrateRecalculator {

    /** Resolves a file's current bitrate (kbps), empty when unreadable. */
    @FunctionalInterface
    public interface Probe {

        OptionalInt readKbps(Path file);
    }

    /** One track whose stored bitrate must be refreshed. */
    public record Update(String trackId, int bitRateKbps) {

        public Update {
            if (trackId == null || trackId.isBlank()) {
                throw new IllegalArgumentException("trackId");
            }
            // A planned bitrate is always positive, so a probe reporting 0 or less fails here
            // instead of being stored.
            if (bitRateKbps <= 0) {
                throw new IllegalArgumentException("bitRateKbps");
            }
        }
    }

    private LowBitrateRecalculator() {
    }

    /**
     * Plans bitrate updates for the given tracks using {@code probe} to read
     * each file's real bitrate. Only tracks currently flagged low and present
     * as regular files are probed; an update is planned wherever the probed
     * kbps differs from {@link Track#bitRate()}. Probe failures are skipped
     * (unknown — never invented).
     */
    public static List<Update> plan(List<Track> tracks, Probe probe) {
        return plan(tracks, probe, () -> false);
    }

    /**
     * Cancellable planning: {@code discarded} is polled before every track,
     * and planning stops at the first {@code true}, returning the updates
     * planned so far.
     */
    public static List<Update> plan(List<Track> tracks, Probe probe, BooleanSupplier discarded) {
        if (tracks == null || tracks.isEmpty() || probe == null) {
            return List.of();
        }
        BooleanSupplier stop = discarded != null ? discarded : () -> false;
        List<Update> out = new ArrayList<>();
        for (Track track : tracks) {
            // Cancellation is checked before each track, so the updates planned so far are still
            // returned.
            if (stop.getAsBoolean()) {
                break;
            }
            if (track == null || track.id() == null) {
                continue;
            }
            if (!AudioQuality.of(track).isLow()) {
                continue;
            }
            Path path = track.filePath();
            // Missing or non-regular files are skipped before probing, so the probe only ever
            // receives an existing regular file.
            if (path == null || !Files.isRegularFile(path)) {
                continue;
            }
            OptionalInt probed = probe.readKbps(path);
            if (probed.isEmpty()) {
                continue;
            }
            int kbps = probed.getAsInt();
            // Only a changed value is planned, so repeated runs over already-corrected tracks
            // produce no updates.
            if (kbps == track.bitRate()) {
                continue;
            }
            out.add(new Update(track.id(), kbps));
        }
        return List.copyOf(out);
    }
}
