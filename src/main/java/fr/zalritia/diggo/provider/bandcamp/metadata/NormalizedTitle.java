package fr.zalritia.diggo.provider.bandcamp.metadata;

/**
 * An artist/title pair after {@link BandcampTitles#normalize}; either may be {@code null}.
 */
public record NormalizedTitle(String artist, String title) {
}
