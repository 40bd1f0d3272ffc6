package fr.zalritia.diggo.lib.enrich.source;

/**
 * Tokens answered by the Spotify accounts service.
 *
 * @param accessToken      the bearer token for the Web API
 * @param refreshToken     the refresh token; {@code null} when the answer carried none (client
 *                         credentials, or a refresh that keeps the previous one)
 * @param expiresInSeconds lifetime of the access token from the time of the answer
 */
public record SpotifyOAuthTokens(String accessToken, String refreshToken, long expiresInSeconds) {
}
