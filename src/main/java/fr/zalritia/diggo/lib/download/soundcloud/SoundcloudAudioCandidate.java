/*
 * Holds one progressive SoundCloud audio stream and maps a MIME type, trimmed and lowercased, to a
 * file extension; null, blank or unrecognized types fall back to mp3.
 */
package fr.zalritia.diggo.lib.download.soundcloud;

import java.util.Locale;

public record SoundcloudAudioCandidate(String url, String mimeType, int averageBitrate) {

    static String extensionForMimeType(String mimeType) {
        if (mimeType == null || mimeType.isBlank()) {
            return "mp3";
        }
        return switch (mimeType.strip().toLowerCase(Locale.ROOT)) {
            case "audio/mp4" -> "m4a";
            case "audio/ogg", "audio/opus" -> "opus";
            case "audio/mpeg" -> "mp3";
            default -> "mp3";
        };
    }
}
