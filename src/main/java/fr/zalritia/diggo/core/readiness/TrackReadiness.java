package fr.zalritia.diggo.core.readiness;

import fr.zalritia.diggo.core.cleaning.DiggoscoreInclusion;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.stats.CamelotWheel;

import java.time.Duration;
import java.util.EnumSet;
import java.util.Set;

/**
 * Stateless per-track readiness evaluation: "is this track DJ-ready against the
 * active criteria?" Combines the track's own fields with the probes supplied
 * through {@link TrackReadinessProbe} (file presence, duplicates, audio quality,
 * artwork).
 *
 * <p>{@link #failingAll} returns every failing check regardless of the
 * inclusion; {@link #failing} filters that set against the active
 * {@link DiggoscoreInclusion}.
 *
 * <p>BPM is only graded when the track is at least {@link #MIN_LENGTH_FOR_BPM}
 * long or its length is unknown.
 */
public final class TrackReadiness {

    /** BPM is only graded on tracks at least this long. */
    static final Duration MIN_LENGTH_FOR_BPM = Duration.ofSeconds(10);

    private TrackReadiness() {}

    /**
     * The subset of {@code track}'s failing checks that fall inside the active
     * {@code inclusion}: an excluded criterion never makes the track
     * fail. Empty means DJ-ready.
     */
    public static Set<ReadinessCheck> failing(final Track track,
                                              final DiggoscoreInclusion inclusion,
                                              final TrackReadinessProbe probe) {
        final Set<ReadinessCheck> all = failingAll(track, probe);
        final DiggoscoreInclusion inc = inclusion != null ? inclusion : DiggoscoreInclusion.ALL;
        // Mutates the set failingAll returns; that set is freshly built per call, so no caller's
        // data is shared.
        all.removeIf(check -> !inc.includes(check.family()));
        return all;
    }

    /**
     * Every failing {@link ReadinessCheck} of {@code track}, independent of the
     * inclusion. Empty means DJ-ready under {@code ALL}.
     */
    static Set<ReadinessCheck> failingAll(final Track track, final TrackReadinessProbe probe) {
        final Set<ReadinessCheck> out = EnumSet.noneOf(ReadinessCheck.class);
        if (track == null) {
            return out;
        }
        // A null probe behaves as one that flags nothing, so file, duplicate, quality and artwork
        // checks never fail.
        final TrackReadinessProbe p = probe != null ? probe : new TrackReadinessProbe(null, null, null, null);

        if (p.fileMissing().test(track)) {
            out.add(ReadinessCheck.FILE);
        }
        if (isBlank(track.title())) {
            out.add(ReadinessCheck.TITLE);
        }
        if (track.artist() == null || isBlank(track.artist().name())) {
            out.add(ReadinessCheck.ARTIST);
        }
        // Duplicate and artwork probes are keyed by id, so a track without an id never fails them.
        if (track.id() != null && p.duplicate().test(track.id())) {
            out.add(ReadinessCheck.DUPLICATE);
        }
        if (track.genre() == null || isBlank(track.genre().name())) {
            out.add(ReadinessCheck.GENRE);
        }
        // Grade BPM only on tracks long enough (or of unknown length) for bpm=0
        // to be a real defect.
        if (track.bpm() <= 0.0 && (track.length() == null
                || track.length().compareTo(MIN_LENGTH_FOR_BPM) >= 0)) {
            out.add(ReadinessCheck.BPM);
        }
        // A missing key or one outside the Camelot wheel fails.
        if (track.key() == null || isBlank(track.key().name())
                || !CamelotWheel.isCamelot(track.key().name())) {
            out.add(ReadinessCheck.KEY);
        }
        // Low audio quality counts a track at most once under AUDIO_QUALITY.
        if (p.lowQuality().test(track)) {
            out.add(ReadinessCheck.BITRATE);
        }
        // Zero or negative values act as "unset" for year and rating.
        if (track.year() <= 0) {
            out.add(ReadinessCheck.YEAR);
        }
        if (track.ratingStars() <= 0) {
            out.add(ReadinessCheck.RATING);
        }
        if (track.id() != null && p.missingArtwork().test(track.id())) {
            out.add(ReadinessCheck.ARTWORK);
        }
        return out;
    }

    private static boolean isBlank(final String s) {
        return s == null || s.isBlank();
    }
}
