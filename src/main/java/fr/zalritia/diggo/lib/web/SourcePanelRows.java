package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.onboarding.ShopCatalog;
import fr.zalritia.diggo.lib.catalog.CatalogSource;
import fr.zalritia.diggo.lib.externalsource.ProviderLogo;
import fr.zalritia.diggo.lib.externalsource.ProviderLogos;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Pure derivation of the source panel's site cards, in the shop catalogue's tile order.
 *
 * <p>A chosen shop without a catalogue is a {@code SOON} row. A catalogued store with a catalogue
 * source is {@code READY} (Spotify also needs its user connection); one that is chosen or forced but
 * not ready is {@code TO_CONNECT}. Catalogued stores rejected by {@code catalogActive} are left out.
 */
final class SourcePanelRows {

    private static final String SPOTIFY = "spotify";

    private SourcePanelRows() {
    }

    /**
     * The ready / to-connect / soon-shop cards.
     *
     * @param forcedId a provider that may surface even though it is neither chosen nor ready
     */
    static List<SourcePanelRow> build(ShopCatalog shops, List<CatalogSource> catalogSources,
                                      List<String> chosenShops, Predicate<String> catalogActive,
                                      boolean spotifyUserConnected, String forcedId) {
        Set<String> effective = effectiveShops(shops, chosenShops);
        List<SourcePanelRow> rows = new ArrayList<>();
        for (ShopCatalog.ShopTile shop : shops.tiles()) {
            String id = shop.id();
            boolean chosen = effective.contains(id);
            if (!shop.hasCatalog()) {
                // A store the user picked but the app cannot play: shown only when chosen.
                if (chosen) {
                    // SOON rows have no catalogue source, so catalog is null.
                    rows.add(new SourcePanelRow(id, shop.name(), shop.logo(), null, SourcePanelRow.State.SOON, true));
                }
                continue;
            }
            CatalogSource csrc = firstWithId(catalogSources, id);
            // Spotify needs both a catalogue source and a connected user to count as ready; any
            // other id needs only the source.
            boolean ready = csrc != null && (!SPOTIFY.equals(id) || spotifyUserConnected);
            // A row shows when it is chosen, ready or forced, and catalogActive can still veto any
            // of them, the forced id included.
            if (!(chosen || ready || id.equals(forcedId)) || !catalogActive.test(id)) {
                continue;
            }

            // The catalogue source's name wins over the shop tile's name when both exist.
            String name = csrc != null ? csrc.displayName() : shop.name();
            ProviderLogo logo = shop.logo(); // the shop's own logo wins
            if (logo.isNone() && csrc != null) {
                // No catalogued logo: derive one from the catalogue source's icon class.
                logo = ProviderLogos.fromValue(csrc.iconClass());
            }
            rows.add(new SourcePanelRow(id, name, logo, csrc,
                    ready ? SourcePanelRow.State.READY : SourcePanelRow.State.TO_CONNECT, true));
        }
        return List.copyOf(rows);
    }

    /**
     * The catalogued, active shops that are neither chosen nor already shown, as to-connect rows.
     */
    static List<SourcePanelRow> addable(ShopCatalog shops, List<String> chosenShops, Set<String> mappedIds,
            Predicate<String> catalogActive) {
        Set<String> chosen = effectiveShops(shops, chosenShops);
        List<SourcePanelRow> rows = new ArrayList<>();
        for (ShopCatalog.ShopTile shop : shops.tiles()) {
            String id = shop.id();
            // mappedIds keeps shops already shown as rows from being offered a second time.
            if (!shop.hasCatalog() || chosen.contains(id) || mappedIds.contains(id)) {
                continue;
            }
            if (!catalogActive.test(id)) {
                continue;
            }
            rows.add(new SourcePanelRow(id, shop.name(), shop.logo(), null,
                    SourcePanelRow.State.TO_CONNECT, true));
        }
        return List.copyOf(rows);
    }

    /** The canonical, deduplicated store ids actually chosen. */
    private static Set<String> effectiveShops(ShopCatalog shops, List<String> chosenShops) {
        Set<String> out = new LinkedHashSet<>();
        if (chosenShops == null) {
            return out;
        }
        for (String raw : chosenShops) {
            String id = ShopCatalog.canonicalId(raw);
            // Ids that are not stores after canonicalising are dropped, and the LinkedHashSet
            // keeps the first occurrence order.
            if (shops.isStore(id)) {
                out.add(id);
            }
        }
        return out;
    }

    private static CatalogSource firstWithId(List<CatalogSource> sources, String id) {
        // Ids are matched exactly, so catalogue source ids must already be canonical.
        for (CatalogSource c : sources) {
            if (id.equals(c.id())) {
                return c;
            }
        }
        return null;
    }

}
