package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.settings.SettingsHolder;
import fr.zalritia.diggo.wiring.AlternativesSourcesFactory;
import fr.zalritia.diggo.wiring.PreviewResolversFactory;

/**
 * Resolves web layout hints for the Alternatives menu.
 */
public final class WebAlternativesInfo {

    private WebAlternativesInfo() {
    }

    /**
     * Whether the alternatives menu should be exposed to the UI at all.
     *
     * @return {@code true} when at least one search source is active, {@code false} otherwise
     *         or when the settings cannot be read.
     */
    public static boolean available() {
        // Any runtime failure, including unreadable settings, hides the menu rather than breaking
        // the page.
        try {
            return AlternativesSourcesFactory.anySearchActive(SettingsHolder.get());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Whether a preview resolver exists for the given source id.
     *
     * @param sourceId the source id to look up
     * @return {@code true} when a resolver is found, {@code false} otherwise or on failure.
     */
    public static boolean previewResolvable(String sourceId) {
        // Failures while looking up the resolver are reported as not resolvable so the page still
        // renders.
        try {
            return PreviewResolversFactory.find(SettingsHolder.get(), sourceId).isPresent();
        } catch (RuntimeException e) {
            return false;
        }
    }
}
