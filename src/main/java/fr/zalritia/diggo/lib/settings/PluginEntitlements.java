package fr.zalritia.diggo.lib.settings;

import fr.zalritia.diggo.lib.externalsource.ExternalCapability;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Decides which plugin features a user may use:
 *
 * <ul>
 *   <li>a feature must be offered by the plugin
 *       ({@link PluginsSettings#offers});</li>
 *   <li>downloading is open to everyone only for the ids in
 *       {@link #DOWNLOAD_FOR_EVERYONE}, otherwise it requires Friends;</li>
 *   <li>enriching from an id in {@link #ENRICH_FRIENDS_ONLY} requires
 *       Friends.</li>
 * </ul>
 */
public final class PluginEntitlements {

    /** Source ids whose download feature is available to everyone. */
    private static final Set<String> DOWNLOAD_FOR_EVERYONE = Set.of("url", "bandcamp");

    /** Source ids whose enrich feature is reserved to Friends. */
    private static final Set<String> ENRICH_FRIENDS_ONLY = Set.of("effnet");

    private PluginEntitlements() {}

    /** The Friends entitlement. Defaults to false until bound. */
    private static volatile BooleanSupplier friends = () -> false;

    /** Binds the Friends entitlement; {@code null} resets it to false. */
    public static void bindFriends(final BooleanSupplier entitled) {
        // Volatile so a newly bound supplier is seen by all threads at once.
        friends = entitled != null ? entitled : () -> false;
    }

    /** Whether the user is entitled to Friends. */
    public static boolean friends() {
        return friends.getAsBoolean();
    }

    /**
     * May the user use {@code feature} from plugin {@code id} — offered by
     * the plugin and allowed for the user's tier?
     */
    public static boolean available(final String id, final ExternalCapability feature) {
        // The offer check runs first, so an unoffered feature is refused even for Friends.
        if (!PluginsSettings.offers(id, feature)) {
            return false;
        }
        // For example, downloading from "url" is open to everyone, while any other offered
        // download id needs Friends.
        if (feature == ExternalCapability.DOWNLOAD && !DOWNLOAD_FOR_EVERYONE.contains(id)) {
            return friends();
        }
        if (feature == ExternalCapability.ENRICH && ENRICH_FRIENDS_ONLY.contains(id)) {
            return friends();
        }
        // Any other offered feature, enrich from non-reserved ids included, is open to all.
        return true;
    }

    /** The offered features of plugin {@code id} that are {@link #available}. */
    public static Set<ExternalCapability> availableFeatures(final String id) {
        final Set<ExternalCapability> out = EnumSet.noneOf(ExternalCapability.class);
        for (final ExternalCapability feature : PluginsSettings.offered(id)) {
            if (available(id, feature)) {
                out.add(feature);
            }
        }
        return out;
    }

    /** Plugins with at least one available feature. */
    public static List<String> visiblePlugins() {
        final List<String> out = new ArrayList<>();
        // Order follows PluginsSettings.ids(); the returned list cannot be modified.
        for (final String id : PluginsSettings.ids()) {
            if (!availableFeatures(id).isEmpty()) {
                out.add(id);
            }
        }
        return List.copyOf(out);
    }

    /** The Bandcamp preview is allowed for Friends only. */
    public static boolean bandcampPreviewAllowed() {
        return friends();
    }
}
