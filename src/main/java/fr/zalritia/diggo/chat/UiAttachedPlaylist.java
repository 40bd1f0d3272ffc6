package fr.zalritia.diggo.chat;

/**
 * A playlist chip attached to a Chat message from the UI.
 *
 * @param id    library playlist id
 * @param label display label of the chip ("" when none)
 */
public record UiAttachedPlaylist(String id, String label) {
    /**
     * Only the label is normalized; the id is stored as given, null included.
     */
    public UiAttachedPlaylist {
        // Same rule as UiAttachedTrack: a null label becomes "".
        label = label == null ? "" : label;
    }
}
