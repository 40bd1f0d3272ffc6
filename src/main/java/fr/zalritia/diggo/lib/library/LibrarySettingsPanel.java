package fr.zalritia.diggo.lib.library;

import java.util.Map;

/**
 * Contributes a library provider's section of the Options-page Library block. Panels
 * are discovered via ServiceLoader.
 */
public interface LibrarySettingsPanel {

    /** Provider id this panel serves. */
    String providerId();

    /** HTML fragment for the panel body. */
    String renderHtml(LibrarySettingsViewContext context);

    /** Applies submitted form values. */
    LibrarySettingsApplyResult apply(Map<String, String> values, LibrarySettingsViewContext context);
}
