package fr.zalritia.diggo.core.onboarding;

import fr.zalritia.diggo.core.cleaning.DiggoscoreFamily;
import fr.zalritia.diggo.core.cleaning.DiggoscoreFamilySettings;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.PluginEntitlements;
import fr.zalritia.diggo.lib.settings.PluginsSettings;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Computes the consequence of the answers against the current desired state.
 * The reduction is side-effect free: an already-satisfied family or an
 * already-enabled feature contributes nothing.
 *
 * @see OnboardingPlan
 */
public final class OnboardingPlanner {

    private static final String REKORDBOX = "rekordbox";
    private static final String FILESYSTEM = "filesystem";

    private OnboardingPlanner() {
    }

    /**
     * @param answers         the wizard answers
     * @param settings        the current desired state
     * @param rekordboxFound  the answer of {@link RekordboxProbe}
     * @return the plan to apply
     */
    public static OnboardingPlan plan(
            OnboardingAnswers answers,
            DiggoSettings settings,
            boolean rekordboxFound
    ) {
        // With no proposed enrichment sources, the plan never holds deactivations.
        return plan(answers, settings, rekordboxFound, java.util.Set.of());
    }

    /**
     * @param answers            the wizard answers
     * @param settings           the current desired state
     * @param rekordboxFound     the answer of {@link RekordboxProbe}
     * @param proposedEnrichIds  the enrichment sources the screen
     *                           proposed: unchecked ones that are enabled
     *                           become deactivations
     * @return the plan to apply
     */
    public static OnboardingPlan plan(
            OnboardingAnswers answers,
            DiggoSettings settings,
            boolean rekordboxFound,
            java.util.Set<String> proposedEnrichIds
    ) {
        // Family changes are computed against the current settings, so re-running with the same
        // answers after applying gives an empty map.
        Map<DiggoscoreFamily, Boolean> familyChanges = criteriaChanges(answers, settings);

        // Selected shops: every feature of their plugin except DOWNLOAD, when
        // available and not already enabled.
        List<OnboardingPlan.PluginActivation> activations = new ArrayList<>();
        for (String pluginId : answers.shopPluginIds()) {
            for (ExternalCapability feature : PluginsSettings.features(pluginId)) {
                // DOWNLOAD is never auto-enabled for a shop. A feature that is not entitled or
                // already on is skipped, so the plan carries only real changes.
                if (feature == ExternalCapability.DOWNLOAD
                        || !PluginEntitlements.available(pluginId, feature)
                        || settings.pluginEnabled(pluginId, feature)) {
                    continue;
                }
                activations.add(new OnboardingPlan.PluginActivation(pluginId, feature));
            }
        }
        // The enrichment picks activate their ENRICH feature.
        for (String pluginId : answers.enrichPlugins()) {
            // A shop pick may already have planned ENRICH for the same plugin. This check stops a
            // duplicate activation.
            boolean alreadyPlanned = activations.stream()
                    .anyMatch(a -> a.pluginId().equals(pluginId)
                            && a.feature() == ExternalCapability.ENRICH);
            if (!alreadyPlanned
                    && PluginsSettings.supports(pluginId, ExternalCapability.ENRICH)
                    && PluginEntitlements.available(pluginId, ExternalCapability.ENRICH)
                    && !settings.pluginEnabled(pluginId, ExternalCapability.ENRICH)) {
                activations.add(new OnboardingPlan.PluginActivation(
                        pluginId, ExternalCapability.ENRICH));
            }
        }

        // A proposed source left unchecked is switched off if it is enabled.
        List<OnboardingPlan.PluginActivation> deactivations = new ArrayList<>();
        for (String pluginId : proposedEnrichIds) {
            // Only proposed sources are turned off. An enabled ENRICH source the screen never
            // offered stays on even when unchecked.
            if (!answers.enrichPlugins().contains(pluginId)
                    && PluginsSettings.supports(pluginId, ExternalCapability.ENRICH)
                    && settings.pluginEnabled(pluginId, ExternalCapability.ENRICH)) {
                deactivations.add(new OnboardingPlan.PluginActivation(
                        pluginId, ExternalCapability.ENRICH));
            }
        }

        // Rekordbox as the active source: only if the reader ticked it, the
        // detection confirmed it, and the provider block allows the switch.
        boolean useRekordbox = answers.hasSoftware(REKORDBOX)
                && rekordboxFound
                && providerCanSwitch(settings.getLibrary().getProviders());

        return new OnboardingPlan(answers, activations, deactivations,
                useRekordbox, familyChanges);
    }

    /**
     * The minimal family-state difference between the criteria target and the
     * desired state.
     */
    private static Map<DiggoscoreFamily, Boolean> criteriaChanges(
            OnboardingAnswers answers,
            DiggoSettings settings
    ) {
        Map<DiggoscoreFamily, Boolean> changes = new EnumMap<>(DiggoscoreFamily.class);
        EnumSet<OnboardingCriterion> criteria = answers.criteriaSet();
        // Every criterion is visited, not only the ticked ones, so unticking a criterion turns its
        // families off. When two criteria share a family, the one later in enum order decides its
        // target.
        for (OnboardingCriterion criterion : OnboardingCriterion.values()) {
            boolean target = criteria.contains(criterion);
            for (DiggoscoreFamily family : criterion.families()) {
                // The current state is read from the settings, not from earlier entries in the
                // map.
                boolean current = DiggoscoreFamilySettings.isIncluded(settings.getDiggoscore(), family);
                if (target != current) {
                    changes.put(family, target);
                }
            }
        }
        return changes;
    }

    /**
     * The provider block may be switched on Rekordbox when it is empty, or
     * when it holds no «filesystem» and is not already Rekordbox alone.
     */
    private static boolean providerCanSwitch(List<String> providers) {
        // A null or empty provider list counts as unconfigured, so switching is allowed.
        if (providers == null || providers.isEmpty()) {
            return true;
        }
        if (providers.contains(FILESYSTEM)) {
            // Any filesystem entry blocks the switch, even when Rekordbox is also listed.
            return false;
        }
        // The switch is refused only when the list is exactly Rekordbox alone. For example,
        // ["rekordbox","x"] can still switch, and ["rekordbox"] cannot.
        return providers.size() != 1 || !REKORDBOX.equals(providers.get(0));
    }

}
