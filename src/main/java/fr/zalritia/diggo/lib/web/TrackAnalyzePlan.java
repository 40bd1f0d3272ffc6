package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.audio.EssentiaDetector;
import fr.zalritia.diggo.lib.model.Track;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.StringJoiner;

/**
 * Conditional on-demand analysis plan for one track: each action is eligible
 * only when its engine is available and its trigger field is missing — genre
 * for the genre engine, BPM or key for Essentia.
 */
public record TrackAnalyzePlan(
        boolean effnet,
        boolean essentia,
        boolean missingBpm,
        boolean missingKey
) {

    public static TrackAnalyzePlan of(Track track, boolean effnetAvailable, boolean essentiaAvailable) {
        if (track == null) return none();
        boolean genreMissing = track.genre() == null || isBlank(track.genre().name());
        // A BPM of zero or below counts as missing.
        boolean bpmMissing = track.bpm() <= 0d;
        boolean keyMissing = track.key() == null || isBlank(track.key().name());
        boolean runEffnet = effnetAvailable && genreMissing;
        boolean runEssentia = essentiaAvailable && (bpmMissing || keyMissing);
        return new TrackAnalyzePlan(runEffnet, runEssentia, bpmMissing, keyMissing);
    }

    public static TrackAnalyzePlan none() {
        return new TrackAnalyzePlan(false, false, false, false);
    }

    /** Plan for one track, probing engine availability and the track's file. */
    public static TrackAnalyzePlan forTrack(Track track) {
        if (track == null) return none();
        // Both engines can only analyze an on-disk file, so a track without one
        // must not advertise them.
        Path file = track.filePath();
        // A path that does not exist or is a directory counts as no file, which turns both engines
        // off.
        boolean hasFile = file != null && Files.isRegularFile(file);
        return of(track,
                hasFile && StyleAnalyzeSupport.canAnalyzeGenre(track),
                hasFile && EssentiaDetector.isAvailable());
    }

    public boolean visible() {
        return effnet || essentia;
    }

    /** Tooltip listing the actions this plan will queue. */
    public String tooltip() {
        if (!visible()) return "";
        StringJoiner j = new StringJoiner("", Messages.t("tracks.analyze_all.tooltip"), "");
        if (effnet) j.add("\n• " + Messages.t("tracks.analyze_all.genre"));
        if (essentia) {
            if (missingBpm && missingKey) j.add("\n• " + Messages.t("tracks.analyze_all.bpm_key"));
            else if (missingBpm) j.add("\n• " + Messages.t("tracks.analyze_all.bpm"));
            else j.add("\n• " + Messages.t("tracks.analyze_all.key"));
        }
        return j.toString();
    }

    private static boolean isBlank(String v) {
        return v == null || v.isBlank();
    }
}
