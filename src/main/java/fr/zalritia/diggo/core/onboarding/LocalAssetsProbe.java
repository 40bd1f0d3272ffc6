package fr.zalritia.diggo.core.onboarding;

import fr.zalritia.diggo.lib.audio.EssentiaDetector;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.provider.effnet.EffnetEnvironment;

/**
 * Sonde des briques locales des enrichisseurs, vérifiées sur la machine plutôt
 * que lues dans les réglages.
 */
public final class LocalAssetsProbe {

    private LocalAssetsProbe() {
    }

    /** {@code true} si la brique locale du fournisseur est posée sur cette machine. */
    public static boolean present(String pluginId, DiggoSettings settings) {
        // Ids match exactly and case-sensitively. Any other id is treated as having nothing to
        // install, so it never triggers needsInstall.
        if ("essentia".equals(pluginId)) {
            return EssentiaDetector.isAvailable();
        }
        if ("effnet".equals(pluginId)) {
            return EffnetEnvironment.modelsPresentOnDisk(settings.effnetModelsDir());
        }
        // Aucune brique locale à attendre.
        return true;
    }
}
