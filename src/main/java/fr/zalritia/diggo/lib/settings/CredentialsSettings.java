/*
 * Holds one string per plugin credential, and PLUGIN_FIELDS lists each one as a row of plugin id,
 * key, getter and setter, so code can read or write every credential by looping over the table
 * rather than calling each accessor by name. A row's propertyKey gives the flat settings key, and
 * its getter and setter reach this object's fields through the public accessors below. Each field
 * starts null and changes only through its setter, which stores the value with no trimming or
 * checks. hasSpotifyUserOAuth is the one method that reads a field directly and judges it.
 */
package fr.zalritia.diggo.lib.settings;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Plugin credentials (API tokens, cookies, OAuth tokens), stored under
 * {@code plugins.<pluginId>.credentials.<key>}.
 */
public class CredentialsSettings {

    /** Binds one plugin credential property key to its getter and setter. */
    public record PluginField(String pluginId, String key, Function<CredentialsSettings, String> getter,
            BiConsumer<CredentialsSettings, String> setter) {
        /**
         * Plain concatenation with no escaping: pluginId "deezer" and key "cookieArl" give
         * "plugins.deezer.credentials.cookieArl". A null pluginId or key becomes the text "null"
         * in the result rather than failing.
         */
        public String propertyKey() {
            return "plugins." + pluginId + ".credentials." + key;
        }
    }

    /**
     * Fifteen rows, kept in the order written; List.of makes the list unmodifiable. A plugin id
     * can repeat (five rows share "spotify" and two share "soundcloud"), so only the pair of
     * plugin id and key is unique across the rows. A new credential needs a field, a getter, a
     * setter and a row here; code that walks this table sees only the listed fields. The method
     * references need no instance, so building the list during class initialisation is fine.
     */
    public static final List<PluginField> PLUGIN_FIELDS = List.of(
            new PluginField("discogs", "userToken", CredentialsSettings::getDiscogsUserToken,
                    CredentialsSettings::setDiscogsUserToken),
            new PluginField("musicbrainz", "contact", CredentialsSettings::getMusicbrainzContact,
                    CredentialsSettings::setMusicbrainzContact),
            new PluginField("theaudiodb", "apiKey", CredentialsSettings::getTheAudioDbApiKey,
                    CredentialsSettings::setTheAudioDbApiKey),
            new PluginField("spotify", "clientId", CredentialsSettings::getSpotifyClientId,
                    CredentialsSettings::setSpotifyClientId),
            new PluginField("spotify", "clientSecret", CredentialsSettings::getSpotifyClientSecret,
                    CredentialsSettings::setSpotifyClientSecret),
            new PluginField("spotify", "accessToken", CredentialsSettings::getSpotifyAccessToken,
                    CredentialsSettings::setSpotifyAccessToken),
            new PluginField("spotify", "refreshToken", CredentialsSettings::getSpotifyRefreshToken,
                    CredentialsSettings::setSpotifyRefreshToken),
            new PluginField("spotify", "tokenExpiresAt", CredentialsSettings::getSpotifyTokenExpiresAt,
                    CredentialsSettings::setSpotifyTokenExpiresAt),
            new PluginField("soundcloud", "clientId", CredentialsSettings::getSoundcloudClientId,
                    CredentialsSettings::setSoundcloudClientId),
            new PluginField("soundcloud", "clientSecret", CredentialsSettings::getSoundcloudClientSecret,
                    CredentialsSettings::setSoundcloudClientSecret),
            new PluginField("bandcamp", "cookie", CredentialsSettings::getBandcampCookie,
                    CredentialsSettings::setBandcampCookie),
            new PluginField("deezer", "cookieArl", CredentialsSettings::getDeezerCookieArl,
                    CredentialsSettings::setDeezerCookieArl),
            new PluginField("openai", "apiKey", CredentialsSettings::getOpenaiApiKey,
                    CredentialsSettings::setOpenaiApiKey),
            new PluginField("anthropic", "apiKey", CredentialsSettings::getAnthropicApiKey,
                    CredentialsSettings::setAnthropicApiKey),
            new PluginField("mistral", "apiKey", CredentialsSettings::getMistralApiKey,
                    CredentialsSettings::setMistralApiKey));

    /**
     * Every credential field is a plain String that stays null until set; blank values are stored
     * and returned as they are.
     */
    private String discogsUserToken;

    private String musicbrainzContact;

    private String theAudioDbApiKey;

    // Spotify Web API
    private String spotifyClientId;
    private String spotifyClientSecret;

    /** Spotify user access token. */
    private String spotifyAccessToken;

    /** User refresh token for renewing {@link #spotifyAccessToken}. */
    private String spotifyRefreshToken;

    /** Access token expiry. */
    private String spotifyTokenExpiresAt;

    // SoundCloud API
    private String soundcloudClientId;
    private String soundcloudClientSecret;

    // Bandcamp
    private String bandcampCookie;

    // Deezer (cookie "arl")
    private String deezerCookieArl;

    // OpenAI
    private String openaiApiKey;

    // Anthropic
    private String anthropicApiKey;

    // Mistral
    private String mistralApiKey;

    /**
     * The getter and setter pairs are the targets of the method references in PLUGIN_FIELDS, so
     * renaming one means changing its row too, or the table no longer compiles.
     */
    public String getDiscogsUserToken() {
        return discogsUserToken;
    }

    public void setDiscogsUserToken(String discogsUserToken) {
        this.discogsUserToken = discogsUserToken;
    }

    public String getMusicbrainzContact() {
        return musicbrainzContact;
    }

    public void setMusicbrainzContact(String musicbrainzContact) {
        this.musicbrainzContact = musicbrainzContact;
    }

    public String getTheAudioDbApiKey() {
        return theAudioDbApiKey;
    }

    public void setTheAudioDbApiKey(String theAudioDbApiKey) {
        this.theAudioDbApiKey = theAudioDbApiKey;
    }

    public String getSpotifyClientId() {
        return spotifyClientId;
    }

    public void setSpotifyClientId(String spotifyClientId) {
        this.spotifyClientId = spotifyClientId;
    }

    public String getSpotifyClientSecret() {
        return spotifyClientSecret;
    }

    public void setSpotifyClientSecret(String spotifyClientSecret) {
        this.spotifyClientSecret = spotifyClientSecret;
    }

    public String getSpotifyAccessToken() {
        return spotifyAccessToken;
    }

    public void setSpotifyAccessToken(String spotifyAccessToken) {
        this.spotifyAccessToken = spotifyAccessToken;
    }

    public String getSpotifyRefreshToken() {
        return spotifyRefreshToken;
    }

    public void setSpotifyRefreshToken(String spotifyRefreshToken) {
        this.spotifyRefreshToken = spotifyRefreshToken;
    }

    public String getSpotifyTokenExpiresAt() {
        return spotifyTokenExpiresAt;
    }

    /**
     * The expiry is kept as an opaque string; nothing in this class parses it or compares it with
     * the current time.
     */
    public void setSpotifyTokenExpiresAt(String spotifyTokenExpiresAt) {
        this.spotifyTokenExpiresAt = spotifyTokenExpiresAt;
    }

    /** True when a refresh token exists (user OAuth flow completed). */
    public static boolean hasSpotifyUserOAuth(CredentialsSettings c) {
        // Only the refresh token is checked, and a null argument gives false rather than throwing.
        // A missing or expired access token still gives true while the refresh token is set, and a
        // refresh token of "  " gives false because isBlank treats whitespace as empty.
        return c != null && c.spotifyRefreshToken != null && !c.spotifyRefreshToken.isBlank();
    }

    public String getSoundcloudClientId() {
        return soundcloudClientId;
    }

    public void setSoundcloudClientId(String soundcloudClientId) {
        this.soundcloudClientId = soundcloudClientId;
    }

    public String getSoundcloudClientSecret() {
        return soundcloudClientSecret;
    }

    public void setSoundcloudClientSecret(String soundcloudClientSecret) {
        this.soundcloudClientSecret = soundcloudClientSecret;
    }

    public String getBandcampCookie() {
        return bandcampCookie;
    }

    public void setBandcampCookie(String bandcampCookie) {
        this.bandcampCookie = bandcampCookie;
    }

    public String getDeezerCookieArl() {
        return deezerCookieArl;
    }

    public void setDeezerCookieArl(String deezerCookieArl) {
        this.deezerCookieArl = deezerCookieArl;
    }

    public String getOpenaiApiKey() {
        return openaiApiKey;
    }

    public void setOpenaiApiKey(String openaiApiKey) {
        this.openaiApiKey = openaiApiKey;
    }

    public String getAnthropicApiKey() {
        return anthropicApiKey;
    }

    public void setAnthropicApiKey(String anthropicApiKey) {
        this.anthropicApiKey = anthropicApiKey;
    }

    public String getMistralApiKey() {
        return mistralApiKey;
    }

    /**
     * Like every setter here, this accepts null and blank. Only spotifyRefreshToken has a blank
     * check, inside hasSpotifyUserOAuth.
     */
    public void setMistralApiKey(String mistralApiKey) {
        this.mistralApiKey = mistralApiKey;
    }

}
