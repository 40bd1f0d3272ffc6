package fr.zalritia.diggo.lib.alternatives;

import fr.zalritia.diggo.lib.model.Track;

/**
 * Builders for {@link ShopSource}s that need no shop of their own.
 */
public final class ShopSources {

    private ShopSources() {
    }

    /**
     * A shop that is not configured: every search answers {@link AlternativesResult#notConfigured()}
     * rather than an empty result.
     *
     * @param id the shop id
     */
    public static ShopSource notConfigured(final String id) {
        // Answers notConfigured rather than an empty list, so callers can tell "no shop set up"
        // apart from "nothing found".
        return new ShopSource() {
            @Override
            public String id() {
                return id;
            }

            @Override
            public AlternativesResult search(final Track current) {
                return AlternativesResult.notConfigured();
            }
        };
    }
}
