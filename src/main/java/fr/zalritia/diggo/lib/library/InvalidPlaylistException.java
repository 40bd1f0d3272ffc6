package fr.zalritia.diggo.lib.library;

/** Thrown when a playlist/folder operation is rejected. */
public class InvalidPlaylistException extends IllegalArgumentException {

    /**
     * Thrown for playlist or folder operations that get rejected.
     */
    private static final long serialVersionUID = 1L;

    public InvalidPlaylistException(String message) {
        super(message);
    }
}
