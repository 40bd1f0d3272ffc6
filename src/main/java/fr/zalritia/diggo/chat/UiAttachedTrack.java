package fr.zalritia.diggo.chat;

/**
 * A track chip attached to a Chat message from the UI.
 *
 * @param id    library track id
 * @param label display label of the chip ("" when none)
 */
public record UiAttachedTrack(String id, String label) {
    /**
     * Only the label is normalized; the id is stored as given, null included.
     */
    public UiAttachedTrack {
        // A null label is stored as "", so callers can test isBlank() without a null check.
        label = label == null ? "" : label;
    }
}
