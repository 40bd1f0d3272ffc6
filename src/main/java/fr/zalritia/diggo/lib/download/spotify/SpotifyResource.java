/*
 * Pairs the resource kind parsed from a Spotify URL with its id.
 */
package fr.zalritia.diggo.lib.download.spotify;

public record SpotifyResource(SpotifyResourceType type, String id) {
}
