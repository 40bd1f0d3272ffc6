/*
 * Adapts one Javalin request context to the provider exchange interface. Request reads and
 * response writes go straight to ctx. Credentials, enablement and feature switches are read from
 * the current SettingsHolder settings on every call and chosen by providerId. Credential changes
 * go through the mutator. The default mutator writes into that same settings object, persists it
 * with DiggoSettingsWriter, and calls SpotifyTokenProvider.clearShared where Spotify values
 * change.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.enrich.source.SpotifyOAuthTokens;
import fr.zalritia.diggo.lib.enrich.source.SpotifyTokenProvider;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.externalsource.ProviderCredentialMutator;
import fr.zalritia.diggo.lib.externalsource.ProviderCredentials;
import fr.zalritia.diggo.lib.externalsource.ProviderHttpExchange;
import fr.zalritia.diggo.lib.settings.CredentialsSettings;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.DiggoSettingsWriter;
import fr.zalritia.diggo.lib.settings.PluginEntitlements;
import fr.zalritia.diggo.lib.settings.PluginsSettings;
import fr.zalritia.diggo.lib.settings.SettingsHolder;
import fr.zalritia.diggo.wiring.DownloadersFactory;
import fr.zalritia.diggo.wiring.ProviderRuntimes;
import fr.zalritia.diggo.wiring.SpotifyUserTokenPersistence;

import io.javalin.http.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.hc.client5.http.classic.HttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link ProviderHttpExchange} over a Javalin {@link Context} plus a {@link ProviderCredentialMutator}
 * and an {@link HttpClient}; the {@link #ProviderHttpExchangeAdapter(Context, String)} convenience
 * constructor supplies the defaults.
 */
public final class ProviderHttpExchangeAdapter implements ProviderHttpExchange {

  private static final Logger log = LoggerFactory.getLogger(ProviderHttpExchangeAdapter.class);

  /**
   * Per-request context, so an adapter instance belongs to a single request.
   */
  private final Context ctx;
  private final String providerId;
  private final HttpClient httpClient;
  private final ProviderCredentialMutator mutator;

  /** Convenience: the default cookie-aware client + default credential mutator. */
  public ProviderHttpExchangeAdapter(Context ctx, String providerId) {
    this(ctx, providerId, DownloadersFactory.cookieAwareClient(), defaultMutator());
  }

  /** Uses the given client and mutator. */
  public ProviderHttpExchangeAdapter(Context ctx, String providerId, HttpClient httpClient,
                                     ProviderCredentialMutator mutator) {
    this.ctx = ctx;
    this.providerId = providerId;
    this.httpClient = httpClient;
    this.mutator = mutator;
  }

  @Override
  public String queryParam(String name) {
    return ctx.queryParam(name);
  }

  @Override
  public String formParam(String name) {
    return ctx.formParam(name);
  }

  @Override
  public Map<String, String> formParams() {
    Map<String, String> out = new HashMap<>();
    // Each name maps to ctx.formParam(name), which in Javalin gives the first value, so only the
    // first value of a repeated field is kept.
    for (String name : ctx.formParamMap().keySet()) {
      out.put(name, ctx.formParam(name));
    }
    return out;
  }

  @Override
  public String body() {
    String body = ctx.body();
    // A missing body is reported as "" so callers never get null here.
    return body != null ? body : "";
  }

  @Override
  public String header(String name) {
    return ctx.header(name);
  }

  @Override
  public boolean isLoopback() {
    return SettingsWebHandler.loopbackChecker.test(ctx);
  }

  @Override
  public void redirect(int status, String location) {
    // Sets only the status and the Location header and writes no body; the caller picks the 3xx
    // code.
    ctx.status(status).header("Location", location);
  }

  @Override
  public void status(int code) {
    ctx.status(code);
  }

  @Override
  public void json(Object body) {
    ctx.json(body);
  }

  @Override
  public ProviderCredentialMutator credentialMutator() {
    return mutator;
  }

  @Override
  public HttpClient httpClient() {
    return httpClient;
  }

  @Override
  public int serverPort() {
    return ctx.port();
  }

  @Override
  public ProviderCredentials credentials() {
    // Settings are fetched on each call, so a credential patch made earlier shows up at once.
    DiggoSettings settings = SettingsHolder.get();
    if ("spotify".equals(providerId)) {
      return ProviderRuntimes.spotifyCredentials(settings.getCredentials());
    }
    if ("deezer".equals(providerId)) {
      // Deezer credentials also carry the plugin's verified flag.
      return ProviderRuntimes.deezerCredentials(settings.getCredentials(),
          settings.pluginVerified("deezer"));
    }
    if ("bandcamp".equals(providerId)) {
      String cookie = settings.getCredentials().getBandcampCookie();
      // A null or blank Bandcamp cookie gives empty credentials; an unknown provider id always
      // does.
      return cookie != null && !cookie.isBlank()
          ? ProviderCredentials.of(Map.of("cookie", cookie))
          : ProviderCredentials.empty();
    }
    return ProviderCredentials.empty();
  }

  @Override
  public boolean providerEnabled() {
    return SettingsHolder.get().pluginAnyEnabled(providerId);
  }

  @Override
  public Map<String, Boolean> featureSwitches() {
    DiggoSettings settings = SettingsHolder.get();
    // A LinkedHashMap keeps the order of availableFeatures; features that cannot be switched are
    // left out entirely.
    Map<String, Boolean> switches = new LinkedHashMap<>();
    for (ExternalCapability feature
        : PluginEntitlements.availableFeatures(providerId)) {
      if (PluginsSettings.isSwitchable(feature)) {
        switches.put(PluginsSettings.featureKey(feature),
            settings.pluginEnabled(providerId, feature));
      }
    }
    return switches;
  }

  @Override
  public boolean featuresConfirmed() {
    return SettingsHolder.get().pluginFeaturesConfirmed(providerId);
  }

  @Override
  public Optional<ProviderHttpExchange.PlaybackToken> userPlaybackToken() {
    // Only Spotify has a user playback token; every other provider gets empty.
    if (!"spotify".equals(providerId)) {
      return Optional.empty();
    }
    try {
      DiggoSettings settings = SettingsHolder.get();
      CredentialsSettings creds = settings.getCredentials();
      SpotifyTokenProvider provider =
          SpotifyUserTokenPersistence.sharedTokenProvider(creds, httpClient);
      String accessToken = provider.getUserPlaybackToken();
      // A null or blank token counts as no token rather than an error.
      if (accessToken == null || accessToken.isBlank()) {
        return Optional.empty();
      }
      return Optional.of(new ProviderHttpExchange.PlaybackToken(accessToken, provider.userExpiresAtEpochMs()));
    } catch (IOException e) {
      log.warn("Spotify player-token failed: {}", e.toString());
      return Optional.empty();
    }
  }

  /**
   * The built-in credential mutator: routes a {@code patch} or a {@code clearUserTokens} to the
   * owning provider's storage (Spotify: OAuth token persistence and/or client credentials; Deezer:
   * the ARL/verified/enabled settings; Bandcamp: the cookie and its verified flag).
   */
  static ProviderCredentialMutator defaultMutator() {
    return new ProviderCredentialMutator() {
      @Override
      public void patch(String providerId, Map<String, String> values) {
        // A null or empty patch returns before anything is saved.
        if (values == null || values.isEmpty()) {
          return;
        }
        if ("spotify".equals(providerId)) {
          patchSpotify(values);
        } else if ("deezer".equals(providerId)) {
          patchDeezer(values);
        } else if ("bandcamp".equals(providerId)) {
          patchBandcamp(values);
        }
        // Patches for other providers are ignored.
      }

      @Override
      public void clearUserTokens(String providerId) {
        // Only Spotify keeps user tokens. The persistence callback runs first, then clearShared is
        // called; other ids do nothing.
        if ("spotify".equals(providerId)) {
          SpotifyUserTokenPersistence.onTokensCleared().run();
          SpotifyTokenProvider.clearShared();
        }
      }
    };
  }

  private static void patchSpotify(Map<String, String> values) {
    DiggoSettings settings = SettingsHolder.get();
    CredentialsSettings c = settings.getCredentials();
    boolean hasUserToken = values.containsKey("accessToken")
        || values.containsKey("refreshToken") || values.containsKey("expiresInSeconds");
    // Any user-token key sends the patch down the OAuth branch, which returns early. clientId or
    // clientSecret in the same patch is then ignored, and DiggoSettingsWriter.save is not called
    // in that branch.
    if (hasUserToken) {
      // User (OAuth) tokens are handed to the token persistence.
      String access = values.getOrDefault("accessToken", c.getSpotifyAccessToken());
      String refresh = values.containsKey("refreshToken") ? values.get("refreshToken") : c.getSpotifyRefreshToken();
      // A missing or unparsable expiry becomes 0; trim lets " 3600 " parse as 3600.
      long expiresIn = 0L;
      if (values.containsKey("expiresInSeconds")) {
        try {
          expiresIn = Long.parseLong(values.get("expiresInSeconds").trim());
        } catch (NumberFormatException ignored) {
          expiresIn = 0L;
        }
      }
      SpotifyUserTokenPersistence.onTokensUpdated()
          .accept(new SpotifyOAuthTokens(access, refresh, expiresIn));
      SpotifyTokenProvider.clearShared();
      return;
    }
    if (values.containsKey("clientId")) {
      // A blank client id is stored as null.
      c.setSpotifyClientId(blankToNull(values.get("clientId")));
    }
    if (values.containsKey("clientSecret")) {
      c.setSpotifyClientSecret(blankToNull(values.get("clientSecret")));
    }
    try {
      DiggoSettingsWriter.save(settings);
    } catch (IOException e) {
      // A failed save becomes an unchecked IllegalStateException, and clearShared below is not
      // reached.
      throw new IllegalStateException("Could not save Spotify credentials", e);
    }
    SpotifyTokenProvider.clearShared();
  }

  private static void patchDeezer(Map<String, String> values) {
    DiggoSettings settings = SettingsHolder.get();
    CredentialsSettings c = settings.getCredentials();
    boolean arlChanged = false;
    // A cookieArlReset key with no cookieArl reads null, so {"cookieArlReset":"1"} clears the
    // stored ARL.
    if (values.containsKey("cookieArlReset") || values.containsKey("cookieArl")) {
      String previous = c.getDeezerCookieArl();
      String next = blankToNull(values.get("cookieArl"));
      c.setDeezerCookieArl(next);
      // Verification is reset only when the ARL really differs; sending the same ARL keeps the
      // verified flag.
      arlChanged = !Objects.equals(previous, next);
      if (arlChanged) {
        // A new ARL invalidates the prior verification.
        settings.setPluginVerified("deezer", false);
      }
    }
    // Applied after the ARL step, so {"cookieArl":"x","verified":"true"} ends verified even when
    // the ARL changed. Only "true" (any case) parses as true.
    if (values.containsKey("verified")) {
      settings.setPluginVerified("deezer", Boolean.parseBoolean(values.get("verified")));
    }
    if (values.containsKey("enabled")) {
      boolean enabled = Boolean.parseBoolean(values.get("enabled"));
      settings.setAllPluginFeatures("deezer", enabled);
      // Enabling resets the features-confirmed flag; disabling leaves it as it was.
      if (enabled) {
        settings.setPluginFeaturesConfirmed("deezer", false);
      }
    }
    try {
      // Runs even when no known key was present, unlike the Bandcamp path.
      DiggoSettingsWriter.save(settings);
    } catch (IOException e) {
      throw new IllegalStateException("Could not save Deezer credentials", e);
    }
  }

  private static void patchBandcamp(Map<String, String> values) {
    // A patch without cookie or verified returns without saving.
    if (!values.containsKey("cookie") && !values.containsKey("verified")) {
      return;
    }
    DiggoSettings settings = SettingsHolder.get();
    if (values.containsKey("cookie")) {
      String previous = settings.getCredentials().getBandcampCookie();
      String next = blankToNull(values.get("cookie"));
      settings.getCredentials().setBandcampCookie(next);
      // Same rule as Deezer: a changed cookie clears verification, and an explicit verified in the
      // same patch is applied after and wins.
      if (!Objects.equals(previous, next)) {
        settings.setPluginVerified("bandcamp", false);
      }
    }
    if (values.containsKey("verified")) {
      settings.setPluginVerified("bandcamp", Boolean.parseBoolean(values.get("verified")));
    }
    try {
      DiggoSettingsWriter.save(settings);
    } catch (IOException e) {
      throw new IllegalStateException("Could not save Bandcamp credentials", e);
    }
  }

  /**
   * Maps null, "" and whitespace-only strings to null, so a blank value clears the stored setting.
   */
  private static String blankToNull(String v) {
    return (v == null || v.isBlank()) ? null : v;
  }
}
