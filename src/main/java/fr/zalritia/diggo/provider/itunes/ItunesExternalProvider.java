package fr.zalritia.diggo.provider.itunes;

import fr.zalritia.diggo.lib.alternatives.ShopSource;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.externalsource.ExternalProvider;
import fr.zalritia.diggo.lib.externalsource.ProviderCatalogInfo;
import fr.zalritia.diggo.lib.externalsource.ProviderRuntime;
import fr.zalritia.diggo.lib.externalsource.ProviderWebContribution;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

/**
 * iTunes Store as a consolidated provider. The shop path queries Apple's public iTunes Store API
 * ({@code itunes.apple.com}) in the store country it resolves from its own setting — no account, no API key.
 * {@link #shop} builds the {@link ItunesShopSource} from the {@link ProviderRuntime}.
 */
public final class ItunesExternalProvider implements ExternalProvider {

    private static final String API_BASE_URL = "https://itunes.apple.com";

    /** Name of the extra setting holding the configured store country. */
    public static final String EXTRA_COUNTRY = "country";

    /** The id used to register the provider and its settings. */
    @Override
    public String id() {
        return ItunesShopSource.ID;
    }

    @Override
    public String displayName() {
        return ItunesShopSource.SHOP_NAME;
    }

    @Override
    public Set<ExternalCapability> capabilities() {
        return EnumSet.of(ExternalCapability.SHOP);
    }

    @Override
    public Optional<ShopSource> shop(ProviderRuntime runtime) {
        // Package-private overload that takes the base URL lets callers target another host; the
        // public path always uses the Apple host.
        return shop(runtime, API_BASE_URL);
    }

    /**
     * Builds the source against {@code baseUrl}, or empty when the HTTP client is absent. There is no credential to
     * gate on; the store country resolves from the setting, then the machine locale, then US.
     */
    static Optional<ShopSource> shop(ProviderRuntime runtime, String baseUrl) {
        // Without an HTTP client the source could not search, so the provider reports no shop
        // instead of one that always fails.
        if (runtime.httpClient() == null) {
            return Optional.empty();
        }
        // The setting is captured as a supplier and read lazily, so a change to the country
        // setting applies to later searches without rebuilding the source.
        Supplier<String> configured = stringSetting(runtime, EXTRA_COUNTRY);
        // The locale is read at each call, not when the source is built.
        return Optional.of(new ItunesShopSource(runtime.httpClient(), baseUrl, () -> ItunesCountries.resolve(
                configured.get(), Locale.getDefault())));
    }

    /** Resolves a {@link Supplier}-typed extra setting by {@code key}, or a supplier of {@code null} when unregistered. */
    private static Supplier<String> stringSetting(ProviderRuntime runtime, String key) {
        // The extra is registered as a raw Supplier, so the cast to Supplier<String> is unchecked;
        // a supplier yielding a non-String would only fail where its value is used as a String.
        @SuppressWarnings({"unchecked", "rawtypes"})
        Supplier<String> setting = runtime.extra(key, Supplier.class).map(value -> (Supplier<String>) value).orElse(
                () -> null);
        return setting;
    }

    @Override
    public Optional<ProviderCatalogInfo> catalogInfo() {
        // The catalog link points at the Apple Music site, not the API host used for searches.
        return Optional.of(new ProviderCatalogInfo("https://music.apple.com", "fa-brands fa-apple", List.of(),
                                                   null));
    }

    @Override
    public Optional<ProviderWebContribution> web() {
        return Optional.of(new ItunesProviderWebContribution());
    }
}
