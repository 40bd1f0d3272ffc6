/*
 * Stand-in for NewPipeExtractor (org.schabi.newpipe.extractor), which Maven Central does not serve.
 * Only the members Diggo calls. Pages are fetched through the Downloader given to NewPipe.init and
 * read as small JSON documents (see StandInDocuments); nothing is canned.
 */
package org.schabi.newpipe.extractor;

import java.util.Locale;

/** Audio container formats, with their file suffix and MIME type. */
public enum MediaFormat {
    /**
     * Audio formats only; NewPipeExtractor's MediaFormat also lists video and subtitle formats.
     */
    M4A("m4a", "audio/mp4"),
    WEBMA("webm", "audio/webm"),
    MP3("mp3", "audio/mpeg"),
    OPUS("opus", "audio/opus"),
    OGG("ogg", "audio/ogg"),
    FLAC("flac", "audio/flac"),
    WAV("wav", "audio/wav");

    public final String suffix;
    public final String mimeType;

    MediaFormat(String suffix, String mimeType) {
        this.suffix = suffix;
        this.mimeType = mimeType;
    }

    public String getSuffix() {
        return suffix;
    }

    /** The format named by a suffix, a MIME type or a constant name; null when unknown. */
    public static MediaFormat find(String text) {
        if (text == null) {
            return null;
        }
        String t = text.strip().toLowerCase(Locale.ROOT);
        for (MediaFormat f : values()) {
            if (f.suffix.equals(t) || f.mimeType.equals(t) || f.name().toLowerCase(Locale.ROOT).equals(t)) {
                return f;
            }
        }
        return null;
    }
}
