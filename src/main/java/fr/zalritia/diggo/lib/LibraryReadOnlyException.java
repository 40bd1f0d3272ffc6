/*
 * Carries the refused write kind and the targeted track ids alongside the message, so callers can
 * tell which tracks were blocked.
 */
package fr.zalritia.diggo.lib;

import fr.zalritia.diggo.lib.library.WriteKind;

import java.util.Collection;
import java.util.List;

/** The library is read-only for the requested operation. */
public class LibraryReadOnlyException extends DiggoException {

    private final WriteKind kind;
    private final List<String> trackIds;

    public LibraryReadOnlyException(WriteKind kind, Collection<String> trackIds) {
        super("The library is read-only for this operation (" + kind + ")");
        this.kind = kind;
        // List.copyOf keeps an immutable snapshot and throws NullPointerException on a null
        // collection or a null id.
        this.trackIds = List.copyOf(trackIds);
    }

    public WriteKind kind() {
        return kind;
    }

    public List<String> trackIds() {
        return trackIds;
    }
}
