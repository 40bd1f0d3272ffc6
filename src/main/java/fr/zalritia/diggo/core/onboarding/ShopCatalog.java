package fr.zalritia.diggo.core.onboarding;

import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.externalsource.ExternalProvider;
import fr.zalritia.diggo.lib.externalsource.ExternalProviders;
import fr.zalritia.diggo.lib.externalsource.ProviderLogo;
import fr.zalritia.diggo.lib.externalsource.ProviderLogos;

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
 * Display model of the shop grid — names, initials and capabilities. Data
 * comes from the provider metadata through {@link ExternalProviders}.
 */
public final class ShopCatalog {

    /** Ids that are providers but not display tiles: {@code url} is URL paste. */
    public static final Set<String> EXCLUDED_IDS = Set.of("url");

    /** Id of the «other» tile. */
    public static final String OTHER_ID = "other";

    /** Tolerated spellings of shop ids, folded onto their canonical id. */
    private static final Map<String, String> LEGACY_ALIASES = Map.of("applemusic", "itunes");

    /**
     * The capabilities that turn a provider into a grid tile: it downloads
     * ({@code DOWNLOAD}), ships a catalog ({@code CATALOG}) or opens a shop
     * page ({@code SHOP}).
     */
    private static final Set<ExternalCapability> SHOP_CAPABILITIES = EnumSet.of(
            ExternalCapability.DOWNLOAD,
            ExternalCapability.CATALOG,
            ExternalCapability.SHOP);

    /** The grid reads by name, then id. */
    private static final Comparator<ShopTile> TILE_ORDER =
            Comparator.comparing(ShopTile::name, String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(ShopTile::id);

    /**
     * Tiles are kept in sorted display order.
     */
    private final List<ShopTile> tiles;
    /**
     * Keys are the provider ids exactly as given. Lookups go through canonicalId, so an id that is
     * not lower-case and stripped can never be found.
     */
    private final Map<String, ShopTile> byId;

    /**
     * One tile of the shop grid.
     *
     * @param id           provider id
     * @param name         display name
     * @param logo         the store's logo
     * @param capabilities all capabilities the provider declares
     */
    public record ShopTile(String id, String name, ProviderLogo logo,
                           Set<ExternalCapability> capabilities) {

        /** {@code true} when the tile carries a catalog. */
        public boolean hasCatalog() {
            return capabilities.contains(ExternalCapability.CATALOG);
        }

        /** Letter drawn on the tile: the first character, uppercased. */
        public String initial() {
            return initialOf(name);
        }
    }

    /** The loaded defaults — built on first use of {@link #defaults()}. */
    private static final class Defaults {
        /**
         * The holder class defers loading provider metadata until defaults() is first called.
         * Class initialisation makes the load happen once across threads.
         */
        private static final ShopCatalog INSTANCE = ShopCatalog.of(ExternalProviders.load());
    }

    private ShopCatalog(List<ShopTile> tiles) {
        this.tiles = List.copyOf(tiles);
        Map<String, ShopTile> index = new LinkedHashMap<>();
        for (ShopTile tile : this.tiles) {
            // Ids are unique by construction in of(), so no tile overwrites another here.
            index.put(tile.id(), tile);
        }
        this.byId = Map.copyOf(index);
    }

    /**
     * Builds the grid from provider metadata: every provider with at least
     * one shop capability becomes a tile ({@code url} excluded). Entries
     * without an id are skipped, as are duplicate ids; a blank display name
     * falls back to the id. Tiles are sorted by name, then id.
     *
     * @param providers the provider metadata
     * @return the grid
     */
    public static ShopCatalog of(List<? extends ExternalProvider> providers) {
        Map<String, ShopTile> unique = new LinkedHashMap<>();
        if (providers != null) {
            for (ExternalProvider provider : providers) {
                if (provider == null || provider.id() == null || provider.id().isBlank()) {
                    continue;
                }
                String id = provider.id();
                // The first provider with a given id wins, and later duplicates are dropped. The
                // excluded check and the duplicate check compare the raw id, not its canonical
                // form.
                if (EXCLUDED_IDS.contains(id) || unique.containsKey(id)) {
                    continue;
                }
                Set<ExternalCapability> capabilities = EnumSet.noneOf(ExternalCapability.class);
                if (provider.capabilities() != null) {
                    capabilities.addAll(provider.capabilities());
                }
                // A copy is filtered so the tile keeps all declared capabilities, while only shop
                // capabilities decide whether it becomes a tile.
                EnumSet<ExternalCapability> shopCaps = EnumSet.copyOf(capabilities);
                shopCaps.retainAll(SHOP_CAPABILITIES);
                if (shopCaps.isEmpty()) {
                    continue;
                }
                String name = provider.displayName();
                if (name == null || name.isBlank()) {
                    name = id;
                }
                unique.put(id, new ShopTile(id, name, ProviderLogos.resolve(provider),
                        Collections.unmodifiableSet(capabilities)));
            }
        }
        List<ShopTile> sorted = new ArrayList<>(unique.values());
        // Names are compared case-insensitively, and the id breaks ties so the order is stable.
        sorted.sort(TILE_ORDER);
        return new ShopCatalog(sorted);
    }

    /** The grid built from the loaded provider metadata. */
    public static ShopCatalog defaults() {
        return Defaults.INSTANCE;
    }

    /** All tiles, displayed in this order. */
    public List<ShopTile> tiles() {
        return tiles;
    }

    /**
     * Looks a tile up by id, through {@link #canonicalId(String)}.
     *
     * @param id the provider id, any spelling
     * @return the tile
     */
    public Optional<ShopTile> find(String id) {
        // A null id canonicalises to the empty string, which matches no tile, so the result is
        // empty.
        return Optional.ofNullable(byId.get(canonicalId(id)));
    }

    /**
     * {@code true} when the id names a display tile.
     *
     * @param id the provider id
     * @return {@code true} for a shop
     */
    public boolean isStore(String id) {
        return find(id).isPresent();
    }

    /**
     * {@code true} when the named shop carries a catalog.
     *
     * @param id the provider id, any spelling
     * @return {@code true} when the tile has {@code CATALOG}
     */
    public boolean hasCatalog(String id) {
        return find(id).map(ShopTile::hasCatalog).orElse(false);
    }

    /**
     * Display name for a provider id — the tile name when known, else the id
     * itself.
     *
     * @param id the provider id
     * @return the display name
     */
    public String nameOf(String id) {
        // An unknown id is returned unchanged rather than canonicalised.
        return find(id).map(ShopTile::name).orElse(id);
    }

    /**
     * Folds a provider id onto its canonical spelling: {@code null} becomes
     * the empty string, a legacy alias becomes its current id, anything else
     * comes back stripped and lower-cased.
     *
     * @param id the provider id, any spelling
     * @return the canonical id
     */
    public static String canonicalId(String id) {
        if (id == null) {
            return "";
        }
        // Locale.ROOT keeps lower-casing independent of the default locale.
        String value = id.strip().toLowerCase(java.util.Locale.ROOT);
        // An alias is looked up after lower-casing, so "AppleMusic " also maps to "itunes".
        return LEGACY_ALIASES.getOrDefault(value, value);
    }

    /**
     * Letter shown on a tile: the first character of a name, uppercased.
     * A blank name yields «?».
     *
     * @param name the display name
     * @return the initial
     */
    public static String initialOf(String name) {
        if (name == null || name.isBlank()) {
            return "?";
        }
        // This works on a code point, so a name starting with a character outside the BMP gives
        // its whole character rather than half a surrogate pair.
        int codePoint = name.strip().codePointAt(0);
        return new String(Character.toChars(codePoint)).toUpperCase(java.util.Locale.ROOT);
    }

}
