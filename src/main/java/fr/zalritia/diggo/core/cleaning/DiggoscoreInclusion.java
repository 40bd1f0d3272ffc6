/*
 * Predicate deciding which score families count; from() reads stored settings, while null settings
 * fall back to ALL, which includes every family.
 */
package fr.zalritia.diggo.core.cleaning;

import fr.zalritia.diggo.lib.settings.DiggoscoreSettings;

@FunctionalInterface
public interface DiggoscoreInclusion {

    boolean includes(DiggoscoreFamily family);

    DiggoscoreInclusion ALL = family -> true;

    static DiggoscoreInclusion from(DiggoscoreSettings settings) {
        if (settings == null) {
            return ALL;
        }
        return family -> DiggoscoreFamilySettings.isIncluded(settings, family);
    }
}
