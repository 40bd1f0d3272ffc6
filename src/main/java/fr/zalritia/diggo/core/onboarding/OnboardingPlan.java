package fr.zalritia.diggo.core.onboarding;

import fr.zalritia.diggo.core.cleaning.DiggoscoreFamily;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The declarative consequence of the onboarding answers — pure data: the
 * caller applies it.
 *
 * @param answers             the choices behind the plan
 * @param pluginActivations   plugin features to switch on
 * @param pluginDeactivations enrichment features to switch off — proposed
 *                            sources the answers left unchecked
 * @param useRekordboxProvider {@code true} when the rekordbox database should
 *                            become the active library provider
 * @param familyChanges       target on/off state only for the families whose
 *                            state must change
 */
public record OnboardingPlan(
        OnboardingAnswers answers,
        List<PluginActivation> pluginActivations,
        List<PluginActivation> pluginDeactivations,
        boolean useRekordboxProvider,
        Map<DiggoscoreFamily, Boolean> familyChanges
) {

    public OnboardingPlan {
        // Null lists and maps become empty, and copies keep the plan immutable. List.copyOf and
        // Map.copyOf throw on a null element, key or value, so a caller's null entry fails here
        // rather than when the plan is applied.
        pluginActivations = pluginActivations == null ? List.of() : List.copyOf(pluginActivations);
        pluginDeactivations = pluginDeactivations == null ? List.of() : List.copyOf(pluginDeactivations);
        familyChanges = familyChanges == null ? Map.of() : Map.copyOf(familyChanges);
    }

    /** Convenience constructor for callers without deactivations. */
    public OnboardingPlan(
            OnboardingAnswers answers,
            List<PluginActivation> pluginActivations,
            boolean useRekordboxProvider,
            Map<DiggoscoreFamily, Boolean> familyChanges
    ) {
        // Deactivations default to an empty list, so this plan can only switch features on.
        this(answers, pluginActivations, List.of(), useRekordboxProvider, familyChanges);
    }

    /** Families the plan switches off. */
    public Set<DiggoscoreFamily> familiesToDisable() {
        return familiesWhere(false);
    }

    /** Families the plan switches on. */
    public Set<DiggoscoreFamily> familiesToEnable() {
        return familiesWhere(true);
    }

    /**
     * Only families named in familyChanges appear in either set. A family absent from the map is
     * left as it is, so familiesToEnable and familiesToDisable together never cover every family.
     */
    private Set<DiggoscoreFamily> familiesWhere(boolean on) {
        EnumSet<DiggoscoreFamily> out = EnumSet.noneOf(DiggoscoreFamily.class);
        familyChanges.forEach((family, value) -> {
            // The Boolean is unboxed here. The canonical constructor's Map.copyOf already rejects
            // null values, so this never unboxes a null.
            if (value == on) {
                out.add(family);
            }
        });
        return java.util.Collections.unmodifiableSet(out);
    }

    /**
     * One plugin feature to switch.
     *
     * @param pluginId the plugin id
     * @param feature  the feature concerned
     */
    public record PluginActivation(String pluginId, ExternalCapability feature) {
    }

    /** {@code true} when applying the plan changes nothing. */
    public boolean changesNothing() {
        // This holds only when every list and map is empty and the provider stays as it is. The
        // answers do not count, so identical answers can still yield a plan that changes
        // something.
        return pluginActivations.isEmpty()
                && pluginDeactivations.isEmpty()
                && !useRekordboxProvider
                && familyChanges.isEmpty();
    }
}
