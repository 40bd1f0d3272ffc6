/*
 * Maps a provider id and credential key to the matching typed getter or setter on
 * CredentialsSettings, and collects a provider's set values into a ProviderCredentials bag.
 * KEYS_BY_PROVIDER lists which keys each provider has, and read walks that list, calling get for
 * each key. The map and both switches name the same pairs, so a pair added to only one of them
 * reads as null or is silently ignored on set.
 */
package fr.zalritia.diggo.wiring;

import fr.zalritia.diggo.lib.externalsource.ProviderCredentials;
import fr.zalritia.diggo.lib.settings.CredentialsSettings;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bridges typed settings getters ({@link CredentialsSettings}) and the
 * provider-neutral {@link ProviderCredentials} bag, keyed per provider.
 */
public final class ProviderCredentialBridge {

    /**
     * The key order in each list is the insertion order of the LinkedHashMap that read builds, so
     * soundcloud yields clientId before clientSecret.
     */
    private static final Map<String, List<String>> KEYS_BY_PROVIDER = Map.of(
            "discogs", List.of("userToken"),
            "musicbrainz", List.of("contact"),
            "theaudiodb", List.of("apiKey"),
            "bandcamp", List.of("cookie"),
            "soundcloud", List.of("clientId", "clientSecret"),
            "openai", List.of("apiKey"),
            "mistral", List.of("apiKey"),
            "anthropic", List.of("apiKey")
    );

    private ProviderCredentialBridge() {
    }

    public static boolean supports(String providerId) {
        // Map.of rejects null lookups, so a null providerId throws NullPointerException here.
        return KEYS_BY_PROVIDER.containsKey(providerId);
    }

    public static String get(String providerId, String key, CredentialsSettings creds) {
        // The lookup key is "id:key", for example "soundcloud" and "clientSecret" give
        // "soundcloud:clientSecret". A null providerId becomes "null:..." and reaches the default
        // branch.
        return switch (providerId + ":" + key) {
            case "discogs:userToken" -> creds.getDiscogsUserToken();
            case "musicbrainz:contact" -> creds.getMusicbrainzContact();
            case "theaudiodb:apiKey" -> creds.getTheAudioDbApiKey();
            case "bandcamp:cookie" -> creds.getBandcampCookie();
            case "soundcloud:clientId" -> creds.getSoundcloudClientId();
            case "soundcloud:clientSecret" -> creds.getSoundcloudClientSecret();
            case "openai:apiKey" -> creds.getOpenaiApiKey();
            case "mistral:apiKey" -> creds.getMistralApiKey();
            case "anthropic:apiKey" -> creds.getAnthropicApiKey();
            // An unknown pair returns null, which read treats like an unset value.
            default -> null;
        };
    }

    public static void set(String providerId, String key, String value,
                           CredentialsSettings creds) {
        switch (providerId + ":" + key) {
            case "discogs:userToken" -> creds.setDiscogsUserToken(value);
            case "musicbrainz:contact" -> creds.setMusicbrainzContact(value);
            case "theaudiodb:apiKey" -> creds.setTheAudioDbApiKey(value);
            case "bandcamp:cookie" -> creds.setBandcampCookie(value);
            case "soundcloud:clientId" -> creds.setSoundcloudClientId(value);
            case "soundcloud:clientSecret" -> creds.setSoundcloudClientSecret(value);
            case "openai:apiKey" -> creds.setOpenaiApiKey(value);
            case "mistral:apiKey" -> creds.setMistralApiKey(value);
            case "anthropic:apiKey" -> creds.setAnthropicApiKey(value);
            // Unknown pairs are ignored and leave the settings unchanged.
            default -> {
            }
        }
    }

    public static ProviderCredentials read(String providerId, CredentialsSettings creds) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String key : KEYS_BY_PROVIDER.getOrDefault(providerId, List.of())) {
            String value = get(providerId, key, creds);
            // Null and whitespace-only values are left out, so LlmProviders.isConfigured sees a
            // blank key as missing.
            if (value != null && !value.isBlank()) {
                values.put(key, value);
            }
        }
        return ProviderCredentials.of(values);
    }
}
