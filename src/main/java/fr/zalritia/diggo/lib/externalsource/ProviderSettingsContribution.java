package fr.zalritia.diggo.lib.externalsource;

import java.util.Map;

/** A provider-contributed chunk of settings-page UI: the rendered HTML for a
 *  modal / panel, plus the apply logic that turns the submitted fields into
 *  credential patches. */
public interface ProviderSettingsContribution {

    /** The provider id this panel configures. */
    String providerId();

    /** Render the panel's inner HTML for the current user.
     *  {@link ProviderSettingsHtml} provides escaped fragments for chat model
     *  fields and credentials. */
    String renderHtml(ProviderSettingsViewContext context);

    /** Apply the submitted form fields. Returns the credential patches to
     *  persist or an error. */
    ProviderSettingsApplyResult apply(Map<String, String> fields, ProviderSettingsViewContext context);
}
