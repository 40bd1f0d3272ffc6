package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.model.PlaylistRef;
import fr.zalritia.diggo.lib.model.Track;

import java.util.List;

/**
 * One column of the merge editor: the track plus the facts about its file and cues that the view
 * renders.
 */
public record MergeTrackSideView(
    Track track,
    boolean playable,
    String cueDataJson,
    List<String> cueSlots,
    String cueGridLabel,
    List<PlaylistRef> playlists,
    String fileInfo,
    String filePath,
    String displayName,
    boolean hasArtwork) {}
