package fr.zalritia.diggo.provider.bandcamp.search;

/**
 * One track record ({@code type:"t"}) from a Bandcamp search autocomplete response.
 */
public record BandcampSearchHit(long id, String name, long bandId, String bandName,
                                String albumName, Long albumId, String itemUrl,
                                String imageUrl, Long artId) {
}
