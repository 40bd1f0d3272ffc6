package fr.zalritia.diggo.core.onboarding;

import fr.zalritia.diggo.core.cleaning.DiggoscoreFamily;
import fr.zalritia.diggo.core.cleaning.DiggoscoreFamilySettings;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.OnboardingSettings;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Écriture des réponses du questionnaire et du plan qui en découle dans les
 * réglages: réponses consignées, plugins allumés ou éteints, familles
 * DiggoScore basculées, puis sauvegarde.
 */
public final class OnboardingApplier {

    private static final Logger log = LoggerFactory.getLogger(OnboardingApplier.class);

    /** Fournisseur des réglages, relu à chaque écriture. */
    private final Supplier<DiggoSettings> settings;
    /** Écriture des réglages mutés. */
    private final Saver saver;

    public OnboardingApplier(Supplier<DiggoSettings> settings, Saver saver) {
        this.settings = settings;
        this.saver = saver;
    }

    /** Applique les réponses et le plan, sans réafficher les premiers pas. */
    public void apply(OnboardingPlan plan) throws IOException {
        apply(plan, false);
    }

    /**
     * Consigne les réponses, allume et éteint les plugins du plan, bascule les
     * familles modifiées, marque l'intro comme faite puis sauvegarde.
     *
     * @param revealFirstSteps {@code true} pour réafficher les premiers pas
     */
    public void apply(OnboardingPlan plan, boolean revealFirstSteps) throws IOException {
        // Settings are fetched once. Every change below mutates this instance, which is then saved
        // as a whole.
        DiggoSettings s = settings.get();
        OnboardingAnswers a = plan.answers();

        OnboardingSettings on = s.getOnboarding();
        on.setSoftware(a.software());
        on.setSoftwareOther(a.softwareOther());
        on.setShops(a.shops());
        on.setShopsNone(a.shopsNone());
        on.setShopsOther(a.shopsOther());
        on.setCriteria(a.criteria());
        on.setEnrichPlugins(a.enrichPlugins());
        // This flag is set here but persisted only by the save at the end.
        on.setIntroCompleted(Boolean.TRUE);

        for (OnboardingPlan.PluginActivation act : plan.pluginActivations()) {
            // Activations run before deactivations, so a plugin feature listed in both ends up
            // off.
            s.setPluginEnabled(act.pluginId(), act.feature(), true);
            log.debug("Welcome dialog switched on {} {}", act.pluginId(), act.feature());
        }
        for (OnboardingPlan.PluginActivation off : plan.pluginDeactivations()) {
            s.setPluginEnabled(off.pluginId(), off.feature(), false);
            log.debug("Welcome dialog switched off {} {}", off.pluginId(), off.feature());
        }

        // Remplace la liste des fournisseurs de bibliothèque par rekordbox seul.
        if (plan.useRekordboxProvider()) {
            // This replaces the whole list and drops any other provider previously configured.
            s.getLibrary().setProviders(List.of("rekordbox"));
        }

        // Seules les familles du plan changent, les autres gardent leur état.
        for (Map.Entry<DiggoscoreFamily, Boolean> e : plan.familyChanges().entrySet()) {
            DiggoscoreFamilySettings.setIncluded(
                    s.getDiggoscore(), e.getKey(), e.getValue());
            log.debug("Welcome dialog switched {} {}", e.getKey(), e.getValue() ? "on" : "off");
        }

        if (revealFirstSteps) {
            // False leaves the hidden flag as it was, so this never hides the first steps.
            s.getFirstSteps().setHidden(false);
        }

        // Flags are marked before the single save so one write covers answers and flags. If save
        // throws, the in-memory settings stay changed.
        markDone(s);
        saver.save(s);

        // The plugin count covers activations only.
        DiggoLog.info(log, DiggoLog.Kind.SETTINGS,
                "Welcome dialog applied: {} software, {} shops, {} criteria, {} enrich plugins, {} plugin features, {} families on, {} families off",
                a.software().size(), a.shops().size(), a.criteria().size(),
                a.enrichPlugins().size(), plan.pluginActivations().size(),
                plan.familiesToEnable().size(), plan.familiesToDisable().size());
    }

    /**
     * Ferme le dialogue sans rien consigner: marque seulement l'intro comme faite
     * pour qu'il ne se relance pas, puis sauvegarde.
     */
    public void dismiss() throws IOException {
        DiggoSettings s = settings.get();
        // Earlier answers in the settings are left untouched.
        s.getOnboarding().setIntroCompleted(Boolean.TRUE);
        markDone(s);
        saver.save(s);
        log.debug("Welcome dialog dismissed without answers");
    }

    /** Signale le premier lancement et l'assistant comme faits, et l'accueil de la licence comme vu. */
    private static void markDone(DiggoSettings s) {
        s.getSetup().setFirstLaunchCompleted(true);
        s.getSetup().setWizardCompleted(true);
        s.getLicense().setWelcomeCompleted(true);
    }

    @FunctionalInterface
    public interface Saver {
        void save(DiggoSettings settings) throws IOException;
    }
}
