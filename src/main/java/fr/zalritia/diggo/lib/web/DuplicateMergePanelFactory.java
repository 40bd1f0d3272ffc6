/*
 * Assembles the panel shown for one track on the duplicate merge screen. build reads the track's
 * cues and playlists from the library and keeps only hot cues for the slot grid. It takes the
 * already serialised cue JSON from the caller's function and adds file info, the path, a display
 * name, playability and whether artwork exists. When a value is missing, the helpers show a dash
 * instead.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.artwork.ArtworkLoader;
import fr.zalritia.diggo.lib.audio.BrowserPlaybackAudio;
import fr.zalritia.diggo.lib.duplicates.TrackAttributes;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.model.Cue;
import fr.zalritia.diggo.lib.model.Track;

import java.util.List;
import java.util.function.Function;

/**
 * Builds {@link MergeTrackSideView} records for one track.
 */
public final class DuplicateMergePanelFactory {

    private DuplicateMergePanelFactory() {
    }

    /**
     * Builds a single panel. {@code cueDataJson} maps a track id to its already-serialised
     * cue data JSON (built by the caller); this factory only formats file info, hot-cue slots,
     * playlists, and playback availability for the panel.
     */
    public static MergeTrackSideView build(TrackLibrary library, Track track,
                                           Function<String, String> cueDataJson) {
        List<Cue> allCues = library.cuesOf(track.id());
        List<Cue> hotCues = allCues.stream().filter(Cue::isHotCue).toList();
        // The label prefers the file name, then the title, then the id, so a track with neither a
        // path nor a title still gets one.
        String displayName = track.filePath() != null
                ? track.filePath().getFileName().toString()
                : (track.title() != null ? track.title() : track.id());
        return new MergeTrackSideView(
                track, isPlayable(track),
                cueDataJson.apply(track.id()),
                CueGridFormatter.hotCueSlots(hotCues),
                CueGridFormatter.hotCueGridString(hotCues),
                library.playlistsOf(track.id()),
                formatFileInfo(track), formatFilePath(track), displayName,
                ArtworkLoader.hasArtwork(track));
    }

    private static String formatFilePath(Track t) {
        return t.filePath() != null ? t.filePath().toString() : "—";
    }

    private static boolean isPlayable(Track t) {
        return BrowserPlaybackAudio.isPlayable(t.filePath());
    }

    private static String formatFileInfo(Track t) {
        String size = TrackAttributes.resolve("filesize", t);
        // A bitrate of zero or below counts as unknown.
        String bitrate = t.bitRate() > 0 ? t.bitRate() + " kbps" : "—";
        String duration = TrackAttributes.resolve("duration", t);
        if (duration.isEmpty()) {
            duration = "—";
        }
        // For example, bitrate 0 with an empty size and an empty duration yields "— · — · —".
        return bitrate + " · " + (size.isEmpty() ? "—" : size) + " · " + duration;
    }

}
