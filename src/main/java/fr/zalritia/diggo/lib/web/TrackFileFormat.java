/*
 * Derives a display label and a lowercase player codec from the file name's extension, with a dash
 * when there is none.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.model.Track;

import java.util.Locale;

public final class TrackFileFormat {

    private TrackFileFormat() {
    }

    public static String label(Track track) {
        if (track.filePath() == null) return "—";
        String name = track.filePath().getFileName().toString();
        int dot = name.lastIndexOf('.');
        // Uses the last dot, so "a.tar.gz" gives "GZ". No dot, or a trailing dot, gives the dash.
        if (dot < 0 || dot == name.length() - 1) return "—";
        return name.substring(dot + 1).toUpperCase(Locale.ROOT);
    }

    /**
     * Lowercase codec token for {@code <source type="audio/…">}; empty when
     * {@link #label} has no extension.
     */
    public static String playerCodec(Track track) {
        String label = label(track);
        // The dash from label marks "no extension" and maps to an empty codec.
        return "—".equals(label) ? "" : label.toLowerCase(Locale.ROOT);
    }
}
