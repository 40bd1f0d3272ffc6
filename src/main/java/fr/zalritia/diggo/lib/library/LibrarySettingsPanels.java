/*
 * Finds settings panels registered as ServiceLoader services, using the class loader that loaded
 * the panel interface.
 */
package fr.zalritia.diggo.lib.library;

import java.util.List;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.stream.StreamSupport;

/**
 * Discovers settings panels registered by library providers on the classpath.
 */
public final class LibrarySettingsPanels {

    private LibrarySettingsPanels() {
    }

    public static List<LibrarySettingsPanel> load() {
        ServiceLoader<LibrarySettingsPanel> loader = ServiceLoader.load(
                LibrarySettingsPanel.class,
                LibrarySettingsPanel.class.getClassLoader());
        return StreamSupport.stream(loader.spliterator(), false).toList();
    }

    public static Optional<LibrarySettingsPanel> find(String providerId) {
        // Each call reloads every panel and returns the first one, in ServiceLoader order, whose
        // provider id equals the argument.
        return load().stream().filter(panel -> panel.providerId().equals(providerId)).findFirst();
    }
}
