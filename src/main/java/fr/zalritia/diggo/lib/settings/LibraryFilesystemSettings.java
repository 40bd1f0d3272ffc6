package fr.zalritia.diggo.lib.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@code library.filesystem:} settings block — only {@code extra-roots:}.
 */
public class LibraryFilesystemSettings {

    /** Extra root paths. Defaults to empty; a null value is stored as empty. */
    private List<String> extraRoots = new ArrayList<>();

    public List<String> getExtraRoots() { return extraRoots; }
    public void setExtraRoots(final List<String> v) {
        // Copied so the caller's list cannot change the settings; a null list becomes an empty
        // one.
        this.extraRoots = v == null ? new ArrayList<>() : new ArrayList<>(v);
    }
}
