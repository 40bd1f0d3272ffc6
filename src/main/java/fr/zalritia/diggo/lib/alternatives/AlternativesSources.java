package fr.zalritia.diggo.lib.alternatives;

import fr.zalritia.diggo.lib.model.Track;

/**
 * Factory helpers for {@link AlternativesSource} implementations.
 */
public final class AlternativesSources {

    private AlternativesSources() {
    }

    /**
     * Returns a source that always reports {@code not_configured} for the
     * given identifier.
     *
     * @param id the provider identifier returned by {@link AlternativesSource#id()}.
     * @return a no-op source for the given identifier.
     */
    public static AlternativesSource notConfigured(final String id) {
        return new AlternativesSource() {
            @Override
            public String id() {
                // The id is captured as given; a null id is not rejected here.
                return id;
            }

            @Override
            public AlternativesResult search(final Track track) {
                return AlternativesResult.notConfigured();
            }
        };
    }
}
