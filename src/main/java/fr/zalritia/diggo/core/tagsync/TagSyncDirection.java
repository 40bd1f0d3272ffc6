package fr.zalritia.diggo.core.tagsync;

import java.util.Optional;

/**
 * Resolution direction for a synced metadata field that differs between Diggo
 * and the underlying file tag ({@link FieldDiff}).
 *
 * <p>Each direction has a stable token ({@link #token()} / {@link #fromToken(String)}).</p>
 */
public enum TagSyncDirection {
    /** Keep Diggo's database value and write it into the file tag. */
    TO_FILE("toFile"),
    /** Keep the file tag's value and accept it into Diggo's database. */
    TO_REKORDBOX("toRekordbox");

    private final String token;

    TagSyncDirection(String token) {
        this.token = token;
    }

    /** Stable token of this direction. */
    public String token() {
        return token;
    }

    /** The opposite resolution. */
    public TagSyncDirection flip() {
        // With exactly two constants, flip() is an involution: flip().flip() returns the original
        // direction.
        return this == TO_FILE ? TO_REKORDBOX : TO_FILE;
    }

    /**
     * Parses the {@link #token() stable token} back into a direction.
     *
     * @return the matching direction, or empty for any unknown token
     */
    public static Optional<TagSyncDirection> fromToken(String token) {
        for (TagSyncDirection direction : values()) {
            // The comparison is exact and case-sensitive. The call is made on the constant's
            // token, so a null argument gives empty rather than throwing.
            if (direction.token.equals(token)) {
                return Optional.of(direction);
            }
        }
        return Optional.empty();
    }
}
