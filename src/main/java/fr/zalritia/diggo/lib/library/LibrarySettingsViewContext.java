package fr.zalritia.diggo.lib.library;

import java.util.List;
import java.util.Map;

/**
 * Pre-read values and label bundle for rendering/applying a panel.
 */
public record LibrarySettingsViewContext(
        String activeProviderId,
        String rekordboxPath,
        String musicRoot,
        List<String> extraRoots,
        Map<String, String> labels) {

    public LibrarySettingsViewContext {
        // Null collections become empty ones and the copies are unmodifiable, so panels can read
        // them without null checks.
        extraRoots = extraRoots == null ? List.of() : List.copyOf(extraRoots);
        labels = labels == null ? Map.of() : Map.copyOf(labels);
    }

    /** Resolved label for a panel key (missing keys degrade to empty text, never the raw key). */
    public String label(String key) {
        // A missing key yields "", so an absent label renders as blank text rather than failing.
        return labels.getOrDefault(key, "");
    }
}
