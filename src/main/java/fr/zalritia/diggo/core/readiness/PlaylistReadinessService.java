package fr.zalritia.diggo.core.readiness;

import fr.zalritia.diggo.core.cleaning.DiggoscoreFamily;
import fr.zalritia.diggo.core.cleaning.DiggoscoreInclusion;
import fr.zalritia.diggo.lib.model.Track;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Deterministic engine behind the playlist readiness view. The cross-playlist
 * probes are supplied up front through {@link TrackReadinessProbe}.
 *
 * <p>For a playlist it builds the per-track cell matrix ({@link PlaylistReadiness.Cell})
 * and the track-level criteria ({@link PlaylistReadiness.Criterion}) with
 * per-criterion passing counts. {@code Go further} is not a criterion here
 * (see {@link GoFurtherSummary}).
 */
public final class PlaylistReadinessService {

    /** Track-level criteria, in order. */
    public static final List<DiggoscoreFamily> TRACK_LEVEL_FAMILIES = List.of(
            DiggoscoreFamily.MISSING_FILES,
            DiggoscoreFamily.TITLE,
            DiggoscoreFamily.ARTIST,
            DiggoscoreFamily.DUPLICATES,
            DiggoscoreFamily.GENRE,
            DiggoscoreFamily.BPM,
            DiggoscoreFamily.KEY,
            DiggoscoreFamily.YEAR,
            DiggoscoreFamily.RATING,
            DiggoscoreFamily.ARTWORK,
            DiggoscoreFamily.AUDIO_QUALITY);

    private final TrackReadinessProbe probe;

    public PlaylistReadinessService(TrackReadinessProbe probe) {
        // A null probe becomes one whose checks never flag anything.
        this.probe = probe != null ? probe : new TrackReadinessProbe(null, null, null, null);
    }

    /** Evaluates one playlist's tracks under the active inclusion. */
    public PlaylistReadiness evaluate(List<Track> entries, DiggoscoreInclusion inclusion) {
        final DiggoscoreInclusion inc = inclusion != null ? inclusion : DiggoscoreInclusion.ALL;
        final List<Track> list = entries == null ? List.of() : entries;

        // Deduplicate by track id: the same track filling two slots must
        // count once. A null id never coalesces onto another null.
        final Map<String, Set<ReadinessCheck>> byId = new LinkedHashMap<>();
        final List<PlaylistReadiness.Cell> cells = new ArrayList<>();
        for (final Track track : list) {
            if (track == null) continue;
            // Tracks without an id get a key from their identity hash, so each such instance is
            // kept separate; the "@" prefix keeps these keys apart from plain ids.
            final String key = track.id() != null ? track.id() : "@" + System.identityHashCode(track);
            Set<ReadinessCheck> all = byId.get(key);
            if (all == null) {
                // The failing set is computed once per distinct key and reused for later slots
                // holding the same track.
                all = TrackReadiness.failingAll(track, probe);
                byId.put(key, all);
            }
            final Set<ReadinessCheck> failing = included(all, inc);
            // One cell per slot, duplicates included, so the matrix mirrors the playlist order
            // while the counts use distinct tracks.
            cells.add(new PlaylistReadiness.Cell(track, stateOf(failing), failing));
        }
        // total counts distinct tracks, not slots: a playlist listing one track twice has total 1
        // and 2 cells.
        final int total = byId.size();

        int ready = 0;
        for (final Set<ReadinessCheck> all : byId.values()) {
            // ready uses the included subset, so excluded criteria never lower it.
            if (included(all, inc).isEmpty()) {
                ready++;
            }
        }

        final List<PlaylistReadiness.Criterion> criteria = new ArrayList<>();
        for (final DiggoscoreFamily family : TRACK_LEVEL_FAMILIES) {
            int passing = 0;
            final Map<ReadinessCheck, Integer> missing = new EnumMap<>(ReadinessCheck.class);
            for (final Set<ReadinessCheck> all : byId.values()) {
                boolean pass = true;
                // Per-criterion counts use the unfiltered set, so excluded criteria still report
                // real passing counts alongside included=false.
                for (final ReadinessCheck check : all) {
                    if (check.family() == family) {
                        pass = false;
                        // A track failing several checks of one family adds to each check's count
                        // but only once to the failures.
                        missing.merge(check, 1, Integer::sum);
                    }
                }
                if (pass) {
                    passing++;
                }
            }
            criteria.add(new PlaylistReadiness.Criterion(family, inc.includes(family), passing, total, missing));
        }

        return new PlaylistReadiness(cells, total, ready, criteria);
    }

    /** Evaluates the union of several playlists as one working set (cross-playlist scope). */
    public PlaylistReadiness evaluateAll(Collection<? extends List<Track>> playlists,
                                         DiggoscoreInclusion inclusion) {
        // Playlists are concatenated before evaluation, so a track shared by several playlists is
        // deduplicated and counted once.
        final List<Track> all = new ArrayList<>();
        if (playlists != null) {
            for (final List<Track> playlist : playlists) {
                if (playlist != null) {
                    all.addAll(playlist);
                }
            }
        }
        return evaluate(all, inclusion);
    }

    /** The failing set restricted to track-level criteria the user hasn't excluded. */
    private static Set<ReadinessCheck> included(final Set<ReadinessCheck> all,
                                                final DiggoscoreInclusion inclusion) {
        if (all.isEmpty()) {
            return Set.of();
        }
        final Set<ReadinessCheck> out = EnumSet.noneOf(ReadinessCheck.class);
        for (final ReadinessCheck check : all) {
            // Non-track-level families are dropped even when the inclusion allows them.
            if (check.family().isTrackLevel() && inclusion.includes(check.family())) {
                out.add(check);
            }
        }
        return out;
    }

    private static PlaylistReadiness.State stateOf(final Set<ReadinessCheck> failing) {
        // A missing file takes precedence over all other failures for the cell state.
        if (failing.contains(ReadinessCheck.FILE)) {
            return PlaylistReadiness.State.MISSING_FILE;
        }
        return failing.isEmpty() ? PlaylistReadiness.State.READY : PlaylistReadiness.State.INCOMPLETE;
    }
}
