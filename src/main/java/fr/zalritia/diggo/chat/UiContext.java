/*
 * Immutable selection bundle of attached tracks and playlists, where the first of each list counts
 * as the "current" one. Every constructor and factory ends in the canonical constructor, which
 * turns null lists into empty lists and copies the rest. The single-item helpers strip ids, skip
 * blank ids and store null labels as "". The with*Appended methods return a new context and leave
 * this one unchanged.
 */
package fr.zalritia.diggo.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * Client-supplied Chat page context (selection bundle).
 *
 * @param tracks    attached tracks ordered by attach time (first is "current")
 * @param playlists attached playlists ordered by attach time (first is current)
 */
public record UiContext(List<UiAttachedTrack> tracks, List<UiAttachedPlaylist> playlists) {
    public UiContext {
        tracks = tracks == null ? List.of() : List.copyOf(tracks);
        playlists = playlists == null ? List.of() : List.copyOf(playlists);
    }

    /**
     * Blank or null ids give empty lists, so new UiContext(null, null) equals UiContext.empty().
     */
    public UiContext(String currentTrackId, String currentPlaylistId) {
        this(singleTrackList(currentTrackId, null), singlePlaylistList(currentPlaylistId, null));
    }

    public UiContext(String currentTrackId, String currentPlaylistId, String currentTrackLabel,
                     String currentPlaylistLabel) {
        this(singleTrackList(currentTrackId, currentTrackLabel),
                singlePlaylistList(currentPlaylistId, currentPlaylistLabel));
    }

    public UiContext(List<UiAttachedTrack> tracks, String currentPlaylistId, String currentPlaylistLabel) {
        this(tracks, singlePlaylistList(currentPlaylistId, currentPlaylistLabel));
    }

    public static UiContext empty() {
        return new UiContext(List.of(), List.of());
    }

    public static UiContext track(String id, String label) {
        return new UiContext(singleTrackList(id, label), List.of());
    }

    public static UiContext tracks(List<UiAttachedTrack> tracks) {
        return new UiContext(tracks, List.of());
    }

    public static UiContext playlist(String id, String label) {
        return new UiContext(List.of(), singlePlaylistList(id, label));
    }

    public static UiContext playlists(List<UiAttachedPlaylist> playlists) {
        return new UiContext(List.of(), playlists);
    }

    /** First attached track id (UI "current"). */
    public String currentTrackId() {
        return tracks.isEmpty() ? null : tracks.getFirst().id();
    }

    public String currentTrackLabel() {
        if (tracks.isEmpty()) {
            return null;
        }
        String label = tracks.getFirst().label();
        // Blank labels are reported as null. Labels added through this class's helpers are ""
        // rather than null, and so come out as null here too.
        return label.isBlank() ? null : label;
    }

    /** First attached playlist id (UI "current"). */
    public String currentPlaylistId() {
        return playlists.isEmpty() ? null : playlists.getFirst().id();
    }

    public String currentPlaylistLabel() {
        if (playlists.isEmpty()) {
            return null;
        }
        String label = playlists.getFirst().label();
        return label.isBlank() ? null : label;
    }

    /**
     * The id is stripped, and a blank id returns this same instance. A duplicate id keeps the
     * existing entry's position and label. Example: tracks [a]; appending (" b ","B") gives [a,
     * b]; then appending ("a","X") leaves [a, b], and a keeps its old label.
     */
    public UiContext withTrackAppended(String id, String label) {
        String tid = blankToNull(id);
        if (tid == null) {
            return this;
        }
        List<UiAttachedTrack> next = new ArrayList<>(tracks);
        boolean exists = next.stream().anyMatch(t -> t.id().equals(tid));
        if (!exists) {
            next.add(new UiAttachedTrack(tid, label == null ? "" : label));
        }
        return new UiContext(next, playlists);
    }

    /**
     * Works like withTrackAppended, for the playlist list; the track list is carried over
     * unchanged.
     */
    public UiContext withPlaylistAppended(String id, String label) {
        String pid = blankToNull(id);
        if (pid == null) {
            return this;
        }
        List<UiAttachedPlaylist> next = new ArrayList<>(playlists);
        boolean exists = next.stream().anyMatch(p -> p.id().equals(pid));
        if (!exists) {
            next.add(new UiAttachedPlaylist(pid, label == null ? "" : label));
        }
        return new UiContext(tracks, next);
    }

    private static List<UiAttachedTrack> singleTrackList(String id, String label) {
        String tid = blankToNull(id);
        if (tid == null) {
            return List.of();
        }
        return List.of(new UiAttachedTrack(tid, label == null ? "" : label));
    }

    private static List<UiAttachedPlaylist> singlePlaylistList(String id, String label) {
        String pid = blankToNull(id);
        if (pid == null) {
            return List.of();
        }
        return List.of(new UiAttachedPlaylist(pid, label == null ? "" : label));
    }

    /**
     * strip() removes Unicode whitespace as well, so an id made only of such characters counts as
     * absent.
     */
    private static String blankToNull(String s) {
        if (s == null) {
            return null;
        }
        String t = s.strip();
        return t.isEmpty() ? null : t;
    }
}
