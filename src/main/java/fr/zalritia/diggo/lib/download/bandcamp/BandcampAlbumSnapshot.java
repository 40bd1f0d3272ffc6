package fr.zalritia.diggo.lib.download.bandcamp;

import java.util.List;

/**
 * A Bandcamp album (or other playlist-shaped page) reduced to its ordered track list, as produced
 * by {@link BandcampStreamClient#fetchAlbum(String)}.
 *
 * <p>This is deliberately much thinner than {@link BandcampTrackSnapshot}: each entry only carries
 * the member track's page URL, title and artist.
 *
 * @param name playlist/album title
 * @param bandName playlist owner (band) name
 * @param entries the playlist's member tracks, in playlist order
 */
public record BandcampAlbumSnapshot(String name, String bandName, List<Entry> entries) {

    /**
     * One track out of an album. {@code trackUrl} is the Bandcamp track page URL; {@code title} and
     * {@code bandName} may be {@code null} when the upstream playlist entry did not carry them.
     */
    public record Entry(String trackUrl, String title, String bandName) {}
}
