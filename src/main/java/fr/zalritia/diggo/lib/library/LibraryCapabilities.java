package fr.zalritia.diggo.lib.library;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Declares which optional operations a {@link LibraryProvider} supports.
 *
 * <p>{@link #require(LibraryCapability)} throws {@link UnsupportedLibraryCapabilityException}
 * when the capability is absent.</p>
 */
public final class LibraryCapabilities {

    private final Set<LibraryCapability> flags;

    private LibraryCapabilities(Set<LibraryCapability> flags) {
        // Kept as an unmodifiable copy, so the set passed in can change later without affecting
        // this one.
        this.flags = Set.copyOf(flags);
    }

    public static LibraryCapabilities of(LibraryCapability... caps) {
        var set = EnumSet.noneOf(LibraryCapability.class);
        // Duplicates collapse; passing a null capability fails here.
        Collections.addAll(set, caps);
        return new LibraryCapabilities(set);
    }

    /** Full Rekordbox-style capability set. */
    public static LibraryCapabilities rekordbox() {
        // Includes every enum value, so any capability added later is granted to this set as well.
        return new LibraryCapabilities(EnumSet.allOf(LibraryCapability.class));
    }

    /** Local filesystem provider: files, artwork, dupes, missing files, playlists — no cues/tags/… */
    public static LibraryCapabilities filesystem() {
        return of(LibraryCapability.METADATA_WRITE, LibraryCapability.RENAME,
                LibraryCapability.ARTWORK, LibraryCapability.DUPLICATES, LibraryCapability.MISSING_FILES,
                LibraryCapability.PLAYLISTS);
    }

    public boolean has(LibraryCapability cap) {
        return flags.contains(cap);
    }

    public void require(LibraryCapability cap) {
        if (!has(cap)) {
            throw new UnsupportedLibraryCapabilityException(cap);
        }
    }
}
