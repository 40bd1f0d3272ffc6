package fr.zalritia.diggo.lib.exchange;

import java.util.Map;

/**
 * Un arbitrage sur un titre importé : le côté retenu pour chaque champ de
 * métadonnées et la résolution des cues.
 *
 * @param bundleTrackId identifiant du titre dans le bundle
 * @param fieldChoices  le côté retenu, par champ
 * @param cueResolution la résolution des cues
 */
public record BundleResolution(String bundleTrackId,
                               Map<String, MetadataSide> fieldChoices,
                               CueResolution cueResolution) {
}
