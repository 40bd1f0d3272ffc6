package fr.zalritia.diggo.core.timesaved;

import java.util.Locale;
import java.util.Optional;

/**
 * A kind of manual gesture that Diggo takes off the operator's hands. The order of the
 * constants is the display order of the weekly report.
 */
public enum TimeSavedAction {
    /** A track title was completed. */
    TITLE_COMPLETED,
    /** A file was found. */
    FILE_FOUND,
    /** A duplicate was merged. */
    DUPLICATE_MERGED,
    /** A file was renamed. */
    FILE_RENAMED,
    /** A soirée was created. */
    SOIREE_CREATED,
    /** A playlist was added to a soirée. */
    PLAYLIST_ADDED_TO_SOIREE,
    /** A shared soirée was received. */
    SOIREE_RECEIVED;

    /** Stable, lowercase identifier used in the persistence file. */
    public String id() {
        // Derived from the constant name, so renaming a constant makes earlier saved entries
        // unreadable.
        return name().toLowerCase(Locale.ROOT);
    }

    public static Optional<TimeSavedAction> fromId(String value) {
        if (value == null) {
            return Optional.empty();
        }
        for (TimeSavedAction action : values()) {
            // The stored value is stripped but not lower-cased, so "Title_Completed" matches
            // nothing.
            if (action.id().equals(value.strip())) {
                return Optional.of(action);
            }
        }
        return Optional.empty();
    }
}
