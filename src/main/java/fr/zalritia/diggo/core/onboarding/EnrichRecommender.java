package fr.zalritia.diggo.core.onboarding;

import fr.zalritia.diggo.lib.enrich.source.EnrichField;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.settings.CredentialsSettings;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.EnrichSettings;
import fr.zalritia.diggo.lib.settings.PluginEntitlements;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Moteur de recommandation des enrichisseurs de la fenêtre de démarrage:
 * réponses et réglages en entrée, décision en sortie.
 *
 * <p>Une option est <i>utile</i> pour un critère coché quand elle couvre le champ
 * d'enrichissement correspondant. Une option dont la brique locale n'est pas
 * installée n'est pas recommandée ({@link Entry#needsInstall()}).
 */
public final class EnrichRecommender {

    /** Résout si la brique locale d'un enrichisseur est posée sur la machine. */
    @FunctionalInterface
    public interface LocalAssets {
        /**
         * Called only for plugins flagged for local analysis, and the settings are passed through
         * for the probe to read.
         */
        boolean present(String pluginId, DiggoSettings settings);
    }

    /** Critère couvert par l'option et s'il est coché. */
    public record Chip(OnboardingCriterion criterion, boolean useful) {
    }

    /**
     * Option proposée.
     *
     * @param chips       les critères que l'option couvre, cochés ou non
     * @param usefulCount nombre de ces critères qui sont cochés
     * @param recommended vrai si elle figure dans le dossier des recommandées
     * @param alreadyActive vrai quand le plugin est déjà actif
     * @param needsConnection vrai quand le plugin exige des identifiants, n'est
     *                    pas actif et que les identifiants requis ne sont pas
     *                    renseignés
     * @param needsInstall vrai quand la brique locale nécessaire n'est pas posée
     * @param preselected vrai si la case part cochée: {@link #alreadyActive()},
     *                    ou bien une option recommandée activée par défaut
     */
    public record Entry(EnrichCatalog.EnrichPlugin plugin,
                        List<Chip> chips,
                        int usefulCount,
                        boolean recommended,
                        boolean alreadyActive,
                        boolean needsConnection,
                        boolean needsInstall,
                        boolean preselected) {
    }

    /** Résultat: les deux dossiers triés, et les préselections. */
    public record Proposal(List<Entry> recommended, List<Entry> others) {

        /**
         * This is a shared empty result, and both lists are already immutable.
         */
        public static final Proposal EMPTY = new Proposal(List.of(), List.of());

        public Proposal {
            // List.copyOf rejects null lists and null entries, and it makes the dossiers immutable
            // after sorting.
            recommended = List.copyOf(recommended);
            others = List.copyOf(others);
        }

        public boolean isEmpty() {
            return recommended.isEmpty() && others.isEmpty();
        }

        /** Options qui partent cochées, dans l'ordre apparent. */
        public List<String> preselectedIds() {
            // Recommended entries come first, then others, matching display order. An already
            // active entry sitting in others is included too.
            List<String> ids = new ArrayList<>();
            for (Entry e : recommended) {
                if (e.preselected()) {
                    ids.add(e.plugin().id());
                }
            }
            for (Entry e : others) {
                if (e.preselected()) {
                    ids.add(e.plugin().id());
                }
            }
            return List.copyOf(ids);
        }

        /** Recherche par identifiant dans les deux dossiers. */
        public Optional<Entry> find(String id) {
            // This is an exact, case-sensitive id match, unlike EnrichCatalog.find. An id appears
            // in at most one dossier.
            return Stream.concat(recommended.stream(), others.stream())
                    .filter(e -> e.plugin().id().equals(id))
                    .findFirst();
        }
    }

    /** Ordre d'un dossier: utilité décroissante, puis nom, puis id. */
    private static final Comparator<Entry> ENTRY_ORDER =
            Comparator.comparingInt(Entry::usefulCount).reversed()
                    .thenComparing(e -> e.plugin().name(), String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(e -> e.plugin().id());

    private final EnrichCatalog catalog;
    private final LocalAssets localAssets;

    public EnrichRecommender(EnrichCatalog catalog, LocalAssets localAssets) {
        this.catalog = catalog;
        this.localAssets = localAssets;
    }

    /** Moteur par défaut, câblé sur le catalogue par défaut et les vraies briques locales. */
    public static EnrichRecommender defaults() {
        return new EnrichRecommender(EnrichCatalog.defaults(), LocalAssetsProbe::present);
    }

    /**
     * Propose les deux dossiers et leurs préselections. Une option est
     * recommandée si elle sert au moins un critère coché et n'attend pas
     * d'installation; elle part cochée si elle est déjà active, ou si elle est
     * recommandée et activée par défaut.
     */
    public Proposal recommend(OnboardingAnswers answers, DiggoSettings settings) {
        // Unknown criterion ids are already gone from this set.
        Set<OnboardingCriterion> ticked = answers.criteriaSet();
        List<Entry> recommended = new ArrayList<>();
        List<Entry> others = new ArrayList<>();

        for (EnrichCatalog.EnrichPlugin plugin : catalog.plugins()) {
            String id = plugin.id();
            // Une option non disponible sur cette distribution sort du dialogue.
            if (!PluginEntitlements.available(id, ExternalCapability.ENRICH)) {
                continue;
            }

            // Critères couverts par l'option, et lesquels sont cochés.
            List<Chip> chips = new ArrayList<>();
            int usefulCount = 0;
            // Iterating the enum keeps chips in declaration order whatever the tick order. For
            // example, a plugin covering GENRE, KEY and BPM with GENRE and BPM ticked gives three
            // chips and usefulCount 2.
            for (OnboardingCriterion c : OnboardingCriterion.values()) {
                Optional<EnrichField> field = c.enrichField();
                // Criteria without an enrichment field (RATING, FILES, AUDIO_QUALITY) never become
                // chips.
                if (field.isEmpty() || !plugin.fields().contains(field.get())) {
                    continue;
                }
                boolean useful = ticked.contains(c);
                if (useful) {
                    usefulCount++;
                }
                chips.add(new Chip(c, useful));
            }

            // This is read before needsConnection and preselected, which both depend on it.
            boolean alreadyActive = settings.pluginActive(id, ExternalCapability.ENRICH);
            // L'analyse locale ne peut pas tourner sans sa brique installée.
            boolean needsInstall = plugin.localAnalysis() && !localAssets.present(id, settings);
            // Un plugin déjà actif n'est pas signalé comme à brancher.
            boolean needsConnection = plugin.requiresCredentials()
                    && !alreadyActive && !credentialsRegistered(id, settings);
            // Missing credentials do not block a recommendation, since needsConnection only flags
            // them. A useful plugin with its local brick missing goes to others.
            boolean recommendedHere = usefulCount > 0 && !needsInstall;
            // An active plugin stays preselected even in others, for example with nothing ticked
            // or a missing local brick.
            boolean preselected = alreadyActive
                    || (recommendedHere && EnrichSettings.enabledByDefault(id));

            Entry entry = new Entry(plugin, List.copyOf(chips), usefulCount,
                    recommendedHere, alreadyActive, needsConnection, needsInstall, preselected);
            (recommendedHere ? recommended : others).add(entry);
        }

        // In ENTRY_ORDER, reversed() comes before thenComparing, so only usefulCount descends
        // while name and id stay ascending.
        recommended.sort(ENTRY_ORDER);
        others.sort(ENTRY_ORDER);
        return new Proposal(recommended, others);
    }

    /**
     * Vrai si chaque clé requise du plugin a un champ d'identifiants connu et
     * une valeur renseignée. Vrai aussi si aucune clé n'est requise.
     */
    private boolean credentialsRegistered(String pluginId, DiggoSettings settings) {
        // No required keys gives true. A key with no matching PLUGIN_FIELDS entry counts as
        // missing, so the plugin keeps needsConnection.
        for (String key : catalog.requiredCredentialKeys(pluginId)) {
            Optional<CredentialsSettings.PluginField> field = CredentialsSettings.PLUGIN_FIELDS.stream()
                    .filter(f -> f.pluginId().equals(pluginId) && f.key().equals(key))
                    .findFirst();
            if (field.isEmpty()) {
                return false;
            }
            // Only a non-blank value counts as set.
            String value = field.get().getter().apply(settings.getCredentials());
            if (value == null || value.isBlank()) {
                return false;
            }
        }
        return true;
    }

    /** Les enrichisseurs déjà actifs dans l'état courant, dans l'ordre du catalogue. */
    public List<String> activePlugins(DiggoSettings settings) {
        // The result follows the catalog's name order, not activation order.
        List<String> out = new ArrayList<>();
        for (EnrichCatalog.EnrichPlugin plugin : catalog.plugins()) {
            if (settings.pluginActive(plugin.id(), ExternalCapability.ENRICH)) {
                out.add(plugin.id());
            }
        }
        return List.copyOf(out);
    }

    /**
     * Signature des critères <i>d'enrichissement</i> cochés. Un critère sans
     * champ d'enrichissement n'y entre pas.
     */
    public static String criteriaSignature(OnboardingAnswers answers) {
        // criteriaSet iterates in enum order, so the same ticks always give the same string
        // whatever their input order.
        List<String> ids = new ArrayList<>();
        for (OnboardingCriterion c : answers.criteriaSet()) {
            if (c.enrichField().isPresent()) {
                ids.add(c.id());
            }
        }
        // For example, BPM, RATING and GENRE ticked give "c:genre,bpm", and no enrichment
        // criterion ticked gives "c:".
        return "c:" + String.join(",", ids);
    }
}
