/*
 * Checks that the Deezer settings panel never echoes the saved ARL in clear, and checks how
 * submitted form values become credential patches. Each case goes through renderHtml or apply
 * against one saved context that holds only the masked ARL.
 */
package fr.zalritia.diggo.provider.deezer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.zalritia.diggo.lib.externalsource.ProviderSettingsContribution;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsViewContext;
import fr.zalritia.diggo.lib.settings.CredentialMasker;
import java.util.Map;
import org.junit.jupiter.api.Test;

class DeezerProviderSettingsPanelTest {

    /**
     * A fixed value, so the test can look for it in the rendered page and prove it is absent.
     */
    private static final String ARL = "a1a3o9z3f9h6h9g0t8j2hxppkemqi5404";

    /**
     * orElseThrow fails the test setup if the provider has no settings panel.
     */
    private final ProviderSettingsContribution panel = new DeezerExternalProvider().settings().orElseThrow();
    /**
     * The context carries the masked form under arlMasked, never the clear ARL itself.
     */
    private final ProviderSettingsViewContext saved = new ProviderSettingsViewContext(
            Map.of("arlMasked", CredentialMasker.masked(ARL)), Map.of("arl", "ARL"), 0);

    @Test
    void theSavedArlIsShownMaskedNeverInClear() {
        String html = panel.renderHtml(saved);
        // The page must lack the clear value yet contain the masked one and the reset field name.
        assertFalse(html.contains(ARL));
        assertTrue(html.contains(CredentialMasker.masked(ARL)));
        assertTrue(html.contains("providers.deezer.cookieArl.reset"));
    }

    @Test
    void blankKeepsTheSavedArlANewOneReplacesItAndResetWins() {
        // A whitespace-only entry yields no patch, so the stored ARL stays as it is.
        assertEquals(Map.of(), panel.apply(Map.of("providers.deezer.cookieArl", "  "), saved).credentialPatches());
        // The value is stripped, and the form key with its "providers.deezer." prefix becomes the
        // bare key "cookieArl".
        assertEquals(Map.of("cookieArl", "newarl"),
                panel.apply(Map.of("providers.deezer.cookieArl", " newarl "), saved).credentialPatches());
        // With reset set, the typed value is dropped: the ARL is blanked and a reset flag is
        // added.
        assertEquals(Map.of("cookieArl", "", "cookieArlReset", "true"),
                panel.apply(Map.of("providers.deezer.cookieArl", "typed",
                        "providers.deezer.cookieArl.reset", "true"), saved).credentialPatches());
    }
}
