package fr.zalritia.diggo.lib.library;

import fr.zalritia.diggo.lib.DiggoException;

/**
 * Thrown when a library backend does not support a requested capability.
 */
public final class UnsupportedLibraryCapabilityException extends DiggoException {

    public UnsupportedLibraryCapabilityException(LibraryCapability capability) {
        // The message names the capability, using its string form.
        super("Library backend does not support " + capability);
    }
}
