package fr.zalritia.diggo.provider.bandcamp.metadata;

/**
 * The two Bandcamp tag toggles of the plugin settings.
 *
 * @param splitArtistTitle split an {@code Artist - Title} track title into artist and title
 * @param removeComment remove the comment Bandcamp writes into downloaded files
 */
public record BandcampTagOptions(boolean splitArtistTitle, boolean removeComment) {
}
