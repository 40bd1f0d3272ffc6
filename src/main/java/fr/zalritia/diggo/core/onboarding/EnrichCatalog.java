package fr.zalritia.diggo.core.onboarding;

import fr.zalritia.diggo.lib.enrich.source.EnrichField;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.externalsource.ExternalProvider;
import fr.zalritia.diggo.lib.externalsource.ExternalProviders;
import fr.zalritia.diggo.lib.externalsource.ProviderCatalogInfo;
import fr.zalritia.diggo.lib.externalsource.ProviderCredentialField;
import fr.zalritia.diggo.lib.externalsource.ProviderLogo;
import fr.zalritia.diggo.lib.externalsource.ProviderLogos;
import fr.zalritia.diggo.lib.settings.PluginsSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Catalogue des enrichisseurs lu par la fenêtre de démarrage: une entrée par
 * fournisseur portant la capability {@code ENRICH}, avec son nom et son logo,
 * déduits à l'exécution depuis les <i>providers</i> chargés. Les champs couverts
 * se lisent dans {@code enrichFields()}.
 */
public final class EnrichCatalog {

    /**
     * Fournisseurs exclus du catalogue d'onboarding alors qu'ils portent la
     * capability {@code ENRICH}.
     */
    public static final Set<String> EXCLUDED_FROM_ONBOARDING = Set.of("local");

    /**
     * Un enrichisseur prêt à être montré, réduit à ce dont le dialogue a besoin.
     *
     * @param id                  identifiant du fournisseur
     * @param name                nom affiché (l'id si le fournisseur n'en déclare pas)
     * @param logo                logo du fournisseur
     * @param fields              champs d'enrichissement couverts, déclarés par
     *                            {@code enrichFields()}
     * @param requiresCredentials {@code true} si le fournisseur déclare des champs
     *                            d'identifiants obligatoires et n'est pas prêt dès
     *                            son activation
     * @param localAnalysis       {@code true} si le fournisseur analyse localement
     *                            ({@link PluginsSettings#analyzes})
     */
    public record EnrichPlugin(String id, String name, ProviderLogo logo, Set<EnrichField> fields,
                               boolean requiresCredentials, boolean localAnalysis) {

        /** Initiale de repli quand le logo est absent. */
        public String initial() {
            return ShopCatalog.initialOf(name);
        }
    }

    /** Ordre d'affichage: alphabétique sur le nom, id en départage stable. */
    private static final Comparator<EnrichPlugin> PLUGIN_ORDER =
            Comparator.comparing(EnrichPlugin::name, String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(EnrichPlugin::id);

    /** Valeur par défaut, construite en paresse. */
    private static final class Defaults {
        /**
         * Holder class: ExternalProviders.load() runs once, on the first defaults() call, and JVM
         * class initialisation makes that thread-safe without locking. Providers loaded later are
         * not seen.
         */
        private static final EnrichCatalog INSTANCE = of(ExternalProviders.load());
    }

    private final List<EnrichPlugin> plugins;
    private final Map<String, EnrichPlugin> byId;
    private final Map<String, List<String>> requiredKeys;

    private EnrichCatalog(List<EnrichPlugin> plugins, Map<String, List<String>> requiredKeys) {
        // The list arrives already sorted, and this copy keeps that order for plugins().
        this.plugins = List.copyOf(plugins);
        Map<String, EnrichPlugin> index = new LinkedHashMap<>();
        for (EnrichPlugin p : this.plugins) {
            // Ids are unique here because of() drops duplicates, so no entry overwrites another.
            index.put(p.id(), p);
        }
        // The index is only for lookup, since Map.copyOf does not keep insertion order.
        this.byId = Map.copyOf(index);
        this.requiredKeys = Map.copyOf(requiredKeys);
    }

    // ---------- Construction ----------

    /**
     * Construit le catalogue à partir des fournisseurs donnés: on ne retient que
     * ceux qui portent la capability {@code ENRICH}, hors
     * {@link #EXCLUDED_FROM_ONBOARDING}. Chaque plugin porte aussi ses champs
     * d'enrichissement et sa politique d'identifiants. Les doublons d'id sont
     * ignorés. {@code null} traité comme vide.
     */
    public static EnrichCatalog of(List<? extends ExternalProvider> providers) {
        // The first accepted provider for an id wins, and later ones with the same id are skipped.
        Map<String, EnrichPlugin> unique = new LinkedHashMap<>();
        Map<String, List<String>> keys = new LinkedHashMap<>();
        if (providers != null) {
            for (ExternalProvider provider : providers) {
                if (provider == null || provider.id() == null || provider.id().isBlank()) {
                    continue;
                }
                String id = provider.id();
                // The duplicate check only sees accepted providers. A non-ENRICH provider
                // therefore does not block a later ENRICH provider with the same id.
                if (unique.containsKey(id) || EXCLUDED_FROM_ONBOARDING.contains(id)) {
                    continue;
                }
                if (provider.capabilities() == null
                        || !provider.capabilities().contains(ExternalCapability.ENRICH)) {
                    continue;
                }
                // A null or blank display name falls back to the id, so name is never null and the
                // sort comparator never sees null.
                String displayName = (provider.displayName() == null || provider.displayName().isBlank())
                        ? id : provider.displayName();
                // This fresh EnumSet keeps the plugin from sharing the provider's set. A null
                // enrichFields gives an empty set, which matches no criterion.
                Set<EnrichField> fields = EnumSet.noneOf(EnrichField.class);
                if (provider.enrichFields() != null) {
                    fields.addAll(provider.enrichFields());
                }
                unique.put(id, new EnrichPlugin(id, displayName, ProviderLogos.resolve(provider),
                        Collections.unmodifiableSet(fields),
                        requiresCredentials(provider.catalogInfo()),
                        PluginsSettings.analyzes(id)));
                // Keys are recorded even when the provider is ready on enable, because
                // requiresCredentials is what gates their use.
                keys.put(id, requiredKeysOf(provider.catalogInfo()));
            }
        }
        List<EnrichPlugin> sorted = new ArrayList<>(unique.values());
        // Sorting happens once here, and every reader sees this order.
        sorted.sort(PLUGIN_ORDER);
        return new EnrichCatalog(sorted, keys);
    }

    /** Catalogue par défaut, construit depuis les providers chargés. */
    public static EnrichCatalog defaults() {
        return Defaults.INSTANCE;
    }

    /** Clés requises d'un fournisseur: champs d'identifiants marqués {@code required}, dans l'ordre du manifeste. */
    private static List<String> requiredKeysOf(Optional<ProviderCatalogInfo> catalogInfo) {
        // A null Optional, an empty one and a null field list all mean no required keys.
        if (catalogInfo == null || catalogInfo.isEmpty() || catalogInfo.get().credentialFields() == null) {
            return List.of();
        }
        List<String> keys = new ArrayList<>();
        for (ProviderCredentialField f : catalogInfo.get().credentialFields()) {
            if (f.required()) {
                // Manifest order is kept. Fields a (required), b (optional) and c (required) give
                // [a, c].
                keys.add(f.key());
            }
        }
        return List.copyOf(keys);
    }

    /**
     * Le fournisseur a besoin d'identifiants: il n'est pas prêt dès son activation
     * et au moins un de ses champs d'identifiants est {@code required}.
     */
    private static boolean requiresCredentials(Optional<ProviderCatalogInfo> catalogInfo) {
        if (catalogInfo == null || catalogInfo.isEmpty()) {
            return false;
        }
        ProviderCatalogInfo info = catalogInfo.get();
        // Ready-on-enable wins over any required field, so such a provider never requires
        // credentials.
        if (info.readyWhenProviderEnabled() || info.credentialFields() == null) {
            return false;
        }
        for (ProviderCredentialField f : info.credentialFields()) {
            if (f.required()) {
                return true;
            }
        }
        return false;
    }

    // ---------- Lecture ----------

    /** Tous les plugins, triés par nom puis par id. */
    public List<EnrichPlugin> plugins() {
        return plugins;
    }

    /** Recherche par id insensible à la casse. {@code empty} si absent ou vide. */
    public Optional<EnrichPlugin> find(String id) {
        if (id == null) {
            return Optional.empty();
        }
        // The query is stripped and lower-cased, while the index holds ids exactly as providers
        // report them. Only lower-case ids can be found this way.
        String wanted = id.strip().toLowerCase(Locale.ROOT);
        // A blank query returns empty without touching the index.
        return wanted.isEmpty() ? Optional.empty() : Optional.ofNullable(byId.get(wanted));
    }

    /** {@code true} si l'id désigne un enrichisseur du catalogue d'onboarding (insensible à la casse). */
    public boolean isEnrichPlugin(String id) {
        return find(id).isPresent();
    }

    /** Clés d'identifiants requises d'un plugin. Vide si inconnu. */
    public List<String> requiredCredentialKeys(String id) {
        // Keys are looked up under the plugin's stored id, not the caller's spelling.
        return find(id).map(p -> requiredKeys.getOrDefault(p.id(), List.of())).orElse(List.of());
    }

    /** Nom affiché d'un enrichisseur. L'id inconnu est rendu tel quel. */
    public String nameOf(String id) {
        // A null or unknown id is returned unchanged, so null gives null.
        return find(id).map(EnrichPlugin::name).orElse(id);
    }
}
