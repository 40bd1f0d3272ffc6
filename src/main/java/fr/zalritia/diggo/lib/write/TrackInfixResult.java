package fr.zalritia.diggo.lib.write;

import java.nio.file.Path;

/**
 * Outcome of renaming one track's file by the naming template: whether the
 * rename was {@code applied}, the file's new path when it was, and otherwise
 * a user-facing {@code message} saying why not ({@code null} for the generic one).
 */
public record TrackInfixResult(boolean applied, Path newFilePath, String message) {

    /** The file now lives at {@code newFilePath}. */
    public static TrackInfixResult applied(Path newFilePath) {
        // The message is null on success. Callers read newFilePath only when applied is true.
        return new TrackInfixResult(true, newFilePath, null);
    }

    /** Nothing was renamed, for the reason given in {@code message}. */
    public static TrackInfixResult declined(String message) {
        // newFilePath is always null here. A null message means the caller shows its generic text.
        return new TrackInfixResult(false, null, message);
    }
}
