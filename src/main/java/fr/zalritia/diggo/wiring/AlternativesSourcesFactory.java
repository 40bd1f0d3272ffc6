package fr.zalritia.diggo.wiring;

import fr.zalritia.diggo.http.EnrichHttpClients;
import fr.zalritia.diggo.lib.alternatives.AlternativesSource;
import fr.zalritia.diggo.lib.alternatives.ShopSource;
import fr.zalritia.diggo.lib.alternatives.ShopSources;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.externalsource.ExternalProviders;
import fr.zalritia.diggo.lib.settings.CredentialsSettings;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.PluginsSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.apache.hc.client5.http.classic.HttpClient;

/**
 * Wiring partagé du moteur de substitution. Filtre les sources selon les réglages, dans
 * l'ordre de {@link PluginsSettings#ids()}.
 */
public final class AlternativesSourcesFactory {

    /** Un client sans retry par provider, créé à la demande puis réutilisé. */
    private static final Map<String, HttpClient> CLIENTS;

    static {
        // Runs before the cache map exists, so every factory method finds the wiring already
        // installed; each factory class repeats this call in its own static block.
        WiringBootstrap.install();
        CLIENTS = new ConcurrentHashMap<>();
    }

    private AlternativesSourcesFactory() {
    }

    /**
     * Construit un {@link AlternativesSource} par provider externe activé qui l'expose, avec
     * le client sans retry partagé de chaque provider.
     */
    public static List<AlternativesSource> fromSettings(DiggoSettings settings) {
        // Public entry point: each provider gets its memoised no-retry client, so repeated calls
        // reuse the same client per id.
        return fromSettings(settings, id -> sharedClient(id));
    }

    /**
     * Variante à transport injectable : le runtime de chaque provider est construit via
     * {@link ProviderRuntimes} avec le client fourni par {@code clientOf}.
     */
    static List<AlternativesSource> fromSettings(DiggoSettings settings,
                                                 Function<String, HttpClient> clientOf) {
        List<AlternativesSource> out = new ArrayList<>();
        // Iteration order of PluginsSettings.ids() is the order of the returned list; an id with
        // no registered provider, or whose provider offers no alternatives source, is skipped
        // silently.
        for (String id : PluginsSettings.ids()) {
            if (!canRun(settings, id)) {
                continue;
            }
            ExternalProviders.find(id)
                    .flatMap(p -> p.alternatives(ProviderRuntimes.alternatives(id, settings, clientOf.apply(id))))
                    .ifPresent(out::add);
        }
        // Immutable copy: callers cannot add to or reorder the source list; an empty list means
        // nothing can run.
        return List.copyOf(out);
    }

    /**
     * Runnable sans contacter l'API : la capacité est active ET les identifiants de
     * <em>recherche</em> sont là.
     */
    static boolean canRun(DiggoSettings settings, String id) {
        // Both conditions are checked locally, so a source is never built just to find out it
        // lacks credentials.
        return settings.pluginActive(id, ExternalCapability.ALTERNATIVES) && hasSearchCredentials(settings, id);
    }

    /**
     * Seul Spotify exige des identifiants client (id et secret) pour la recherche ; les
     * autres providers passent toujours.
     */
    static boolean hasSearchCredentials(DiggoSettings settings, String id) {
        // Any id other than "spotify", including an unknown id, counts as having credentials.
        if (!"spotify".equals(id)) {
            return true;
        }
        CredentialsSettings creds = settings.getCredentials();
        // A blank id or secret counts as absent, the same rule as hasSpotifyCredentials in
        // DownloadersFactory.
        return present(creds.getSpotifyClientId()) && present(creds.getSpotifyClientSecret());
    }

    private static boolean present(String value) {
        return value != null && !value.isBlank();
    }

    /** Un client partagé et sans retry par provider, mémorisé. */
    static HttpClient sharedClient(String providerId) {
        // computeIfAbsent on a ConcurrentHashMap builds at most one client per id, even under
        // concurrent first calls; clients are never removed.
        return CLIENTS.computeIfAbsent(providerId, id -> EnrichHttpClients.noRetry());
    }

    /**
     * Construit un {@link ShopSource} (achat d'urgence) par provider externe actif à l'étape
     * {@code SHOP}. Un provider qui déclare l'étape sans fournir de source produit
     * {@link ShopSources#notConfigured} : le provider existe mais ne peut pas intervenir.
     */
    public static List<ShopSource> shopsFromSettings(DiggoSettings settings) {
        List<ShopSource> out = new ArrayList<>();
        for (String id : PluginsSettings.ids()) {
            if (!settings.pluginActive(id, ExternalCapability.SHOP)) {
                continue;
            }
            // Unlike fromSettings, an active SHOP id is never dropped: a missing provider or
            // source becomes a notConfigured placeholder, so the list has one entry per active id.
            ShopSource source = ExternalProviders.find(id)
                    .flatMap(p -> p.shop(ProviderRuntimes.shop(id, settings, sharedClient(id))))
                    .orElseGet(() -> ShopSources.notConfigured(id));
            out.add(source);
        }
        return List.copyOf(out);
    }

    /**
     * Vrai si au moins un provider externe actif déclare l'étape {@code SHOP}. Opère sur la
     * {@code capability} sans instancier de {@link ShopSource}.
     */
    public static boolean anyShopActive(DiggoSettings settings) {
        // Only the SHOP flag is checked, with no credential check, which matches shopsFromSettings
        // listing every active id.
        for (String id : PluginsSettings.ids()) {
            if (settings.pluginActive(id, ExternalCapability.SHOP)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Construit les sources de recherche de la substitution : les {@link AlternativesSource}
     * suivies des {@link ShopSource}.
     *
     * <p>Refuse un id présent dans les deux listes : le cache sidecar est indexé par id de
     * source, et l'une des deux sources écraserait l'autre.
     */
    public static List<AlternativesSource> searchSourcesFromSettings(DiggoSettings settings) {
        // Both lists are built in full before the check, so a clash throws even if only one side
        // would be used.
        return checkedSearchSources(fromSettings(settings), shopsFromSettings(settings));
    }

    /**
     * Assemblage des listes de recherche avec le contrôle d'unicité d'id (cf. note sur
     * {@link #searchSourcesFromSettings}).
     */
    static List<AlternativesSource> checkedSearchSources(List<AlternativesSource> alternatives,
                                                         List<ShopSource> shops) {
        // Quadratic id comparison, fine for the handful of plugins; the first clash throws with
        // the offending id.
        for (ShopSource shop : shops) {
            for (AlternativesSource alternative : alternatives) {
                if (shop.id().equals(alternative.id())) {
                    throw new IllegalStateException("Plugin " + shop.id() + " offers both ALTERNATIVES and SHOP:"
                            + " the sidecar cache is keyed by source id and would overwrite one of them");
                }
            }
        }
        // Alternatives come first, shops after; that order is kept in the immutable result.
        List<AlternativesSource> out = new ArrayList<>(alternatives);
        out.addAll(shops);
        return List.copyOf(out);
    }

    /**
     * Vrai si la substitution peut faire quelque chose (une source de recherche OU une source
     * d'achat active).
     */
    public static boolean anySearchActive(DiggoSettings settings) {
        // Uses the same tests as the two builders, so a true result means at least one list is
        // non-empty, except for a provider that exposes no source.
        return anyActive(settings) || anyShopActive(settings);
    }

    /** Vrai si au moins une source de recherche peut tourner. */
    public static boolean anyActive(DiggoSettings settings) {
        for (String id : PluginsSettings.ids()) {
            if (canRun(settings, id)) {
                return true;
            }
        }
        return false;
    }
}
