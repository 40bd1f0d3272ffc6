package fr.zalritia.diggo.lib.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The {@code library:} settings block — which library providers are used,
 * plus the per-provider blocks.
 *
 * <p>Exactly one provider is accepted, see {@link #requireSingleProvider}.</p>
 */
public class LibrarySettings {

    /** Providers enabled out of the box. */
    public static final List<String> DEFAULT_PROVIDERS = List.of("rekordbox");

    /**
     * Any id outside this list makes requireSingleProvider report an error.
     */
    public static final List<String> KNOWN_PROVIDER_IDS =
            List.of("rekordbox", "filesystem");

    /** Defaults to {@link #DEFAULT_PROVIDERS}. */
    private List<String> providers = new ArrayList<>(DEFAULT_PROVIDERS);

    private LibraryRekordboxSettings rekordbox = new LibraryRekordboxSettings();
    private LibraryFilesystemSettings filesystem = new LibraryFilesystemSettings();

    /**
     * May return null after setProviders(null); requireSingleProvider reports that as invalid.
     */
    public List<String> getProviders() { return providers; }

    /** Defensive copy; {@code null} is kept distinct from an empty list. */
    public void setProviders(final List<String> v) { this.providers = v == null ? null : new ArrayList<>(v); }

    public LibraryRekordboxSettings getRekordbox() {
        // Lazily recreated so a null from deserialisation or the setter never reaches callers.
        if (rekordbox == null) {
            rekordbox = new LibraryRekordboxSettings();
        }
        return rekordbox;
    }
    public void setRekordbox(final LibraryRekordboxSettings v) { this.rekordbox = v; }

    public LibraryFilesystemSettings getFilesystem() {
        // Same lazy repair as getRekordbox.
        if (filesystem == null) {
            filesystem = new LibraryFilesystemSettings();
        }
        return filesystem;
    }
    public void setFilesystem(final LibraryFilesystemSettings v) { this.filesystem = v; }

    /**
     * Returns an error message unless {@link #providers} holds exactly one
     * id from {@link #KNOWN_PROVIDER_IDS}; empty when valid.
     */
    public Optional<String> requireSingleProvider() {
        // Both null and more than one entry fail, since only one provider may be active.
        if (providers == null || providers.size() != 1) {
            return Optional.of("library.providers must contain exactly one provider");
        }
        // A null entry is not in the known ids, so it is reported as an unknown provider.
        final String id = providers.getFirst();
        if (!KNOWN_PROVIDER_IDS.contains(id)) {
            return Optional.of("Unknown library provider '" + id + "'; expected one of " + KNOWN_PROVIDER_IDS);
        }
        return Optional.empty();
    }
}
