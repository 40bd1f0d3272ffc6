package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.http.EnrichHttpClients;
import fr.zalritia.diggo.lib.enrich.source.SpotifyTokenProvider;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsApplyResult;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsContribution;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.settings.CredentialsSettings;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.DiggoSettingsWriter;
import fr.zalritia.diggo.lib.settings.PluginEntitlements;
import fr.zalritia.diggo.lib.settings.SettingsHolder;
import fr.zalritia.diggo.provider.spotify.SpotifyCredentialVerifier;
import fr.zalritia.diggo.provider.spotify.SpotifyWizardState;
import fr.zalritia.diggo.wiring.SpotifyUserTokenPersistence;

import io.javalin.http.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The endpoints behind the guided Spotify wizard: the resumption state, the credentials save and the
 * server-side credential verification.
 *
 * <p>Spotify's credentials are a client-id + secret pair, so verification is a
 * {@link SpotifyCredentialVerifier} round-trip run server-side (the secret never reaches the browser).
 * Changing the credentials drops the verified flag and clears the stored user tokens and the shared
 * token, since they were obtained with the old client.
 */
final class SpotifyWizardWebHandler {

    private static final Logger log = LoggerFactory.getLogger(SpotifyWizardWebHandler.class);

    /** The plugin this wizard configures. */
    private static final String PLUGIN_ID = "spotify";

    /** Production Accounts Service base used by the verifier. */
    private static final String ACCOUNTS_BASE_URL = "https://accounts.spotify.com";

    private final Supplier<SpotifyCredentialVerifier> verifier;

    SpotifyWizardWebHandler(Supplier<SpotifyCredentialVerifier> verifier) {
        this.verifier = verifier;
    }

    /** The production verifier, using the non-retrying HTTP client. */
    static SpotifyCredentialVerifier productionVerifier() {
        return new SpotifyCredentialVerifier(ACCOUNTS_BASE_URL, EnrichHttpClients::noRetry);
    }

    /**
     * Saves the credentials posted from the wizard through the Spotify settings panel and merges the
     * resulting credential patches into the current settings. Changing the credentials resets the
     * verified flag and clears the tokens.
     */
    void handleCredentialsPost(Context ctx) {
        if (!SettingsWebHandler.requirePluginVisible(ctx, PLUGIN_ID)) {
            return;
        }
        DiggoSettings settings = SettingsHolder.get();
        Optional<ProviderSettingsContribution> panel = SettingsWebHandler.spotifySettingsPanel();
        if (panel.isEmpty()) {
            ctx.status(404);
            return;
        }
        CredentialsSettings before = settings.getCredentials();
        String previousId = before.getSpotifyClientId();
        String previousSecret = before.getSpotifyClientSecret();
        // Only the parameters actually posted are passed on.
        Map<String, String> form = new HashMap<>();
        // Each key takes the value ctx.formParam returns for it, so a key posted more than once
        // contributes a single value.
        for (String key : ctx.formParamMap().keySet()) {
            form.put(key, ctx.formParam(key));
        }
        ProviderSettingsApplyResult applied =
                panel.get().apply(form, SettingsWebHandler.spotifySettingsViewContext(settings, ctx.port()));
        if (!applied.ok()) {
            ctx.status(400).json(Map.of("ok", false,
                    "error", applied.error() != null ? applied.error() : Messages.t("error.generic")));
            return;
        }
        // Patches are applied to the settings object in place, so before now reflects the new
        // values.
        SettingsWebHandler.applySpotifyCredentialPatches(settings, applied.credentialPatches());
        boolean changed = !Objects.equals(previousId, before.getSpotifyClientId())
                || !Objects.equals(previousSecret, before.getSpotifyClientSecret());
        if (changed) {
            // Verification is reset, so the wizard must verify the new pair again.
            settings.setPluginVerified(PLUGIN_ID, false);
            // Tokens obtained with the old client are no longer valid.
            SpotifyUserTokenPersistence.onTokensCleared().run();
            // Both the persisted user tokens and the shared in-memory token are cleared.
            SpotifyTokenProvider.clearShared();
        }
        try {
            // The save runs after the token clearing, so a failed save returns 500 with the tokens
            // already cleared.
            DiggoSettingsWriter.save(settings);
        } catch (IOException e) {
            log.warn("Could not save Spotify credentials: {}", e.toString());
            ctx.status(500).json(Map.of("ok", false));
            return;
        }
        DiggoLog.info(log, DiggoLog.Kind.SETTINGS,
                "Spotify credentials saved from the wizard (changed: {})", changed);
        ctx.status(200).json(Map.of("ok", true));
    }

    /** Verifies the saved credentials and stores the verified flag. */
    void handleVerifyPost(Context ctx) {
        if (!SettingsWebHandler.requirePluginVisible(ctx, PLUGIN_ID)) {
            return;
        }
        DiggoSettings settings = SettingsHolder.get();
        CredentialsSettings creds = settings.getCredentials();
        String clientId = creds.getSpotifyClientId();
        String clientSecret = creds.getSpotifyClientSecret();
        // Blank credentials are answered with kind "invalid" and status 200, and no verifier call
        // is made.
        if (isBlank(clientId) || isBlank(clientSecret)) {
            ctx.status(200).json(verifyFailure("invalid"));
            return;
        }
        SpotifyCredentialVerifier.Result result = verifier.get().verify(clientId, clientSecret);
        // Any failure other than INVALID is reported as "network".
        String kind = result.ok() ? "ok" : result.kind() == SpotifyCredentialVerifier.Kind.INVALID ? "invalid" : "network";
        DiggoLog.info(log, DiggoLog.Kind.SETTINGS, "Spotify credentials verified: {}", kind);
        // The verified flag is stored for failures too, so a failed check clears an earlier
        // success.
        settings.setPluginVerified(PLUGIN_ID, result.ok());
        try {
            DiggoSettingsWriter.save(settings);
        } catch (IOException e) {
            log.warn("Could not save Spotify verification state: {}", e.toString());
            ctx.status(500).json(Map.of("ok", false));
            return;
        }
        // A failed verification still answers 200; the outcome is carried in the body's ok and
        // kind fields.
        if (result.ok()) {
            ctx.status(200).json(Map.of("ok", true));
        } else {
            ctx.status(200).json(verifyFailure(
                    result.kind() == SpotifyCredentialVerifier.Kind.INVALID ? "invalid" : "network"));
        }
    }

    /** The wizard's resumption state. */
    void handleStatusGet(Context ctx) {
        if (!SettingsWebHandler.requirePluginVisible(ctx, PLUGIN_ID)) {
            return;
        }
        DiggoSettings settings = SettingsHolder.get();
        CredentialsSettings creds = settings.getCredentials();
        boolean credentials = !isBlank(creds.getSpotifyClientId()) && !isBlank(creds.getSpotifyClientSecret());
        boolean verified = settings.pluginVerified(PLUGIN_ID);
        boolean oauth = CredentialsSettings.hasSpotifyUserOAuth(creds);
        // The raw derived step is returned here, including 0; only the connect view maps 0 to the
        // last step.
        int startStep = wizardStartStep(settings);
        Map<String, Object> features = new LinkedHashMap<>();
        features.put("enrich", featureOn(settings, ExternalCapability.ENRICH));
        features.put("catalog", featureOn(settings, ExternalCapability.CATALOG));
        features.put("player", featureOn(settings, ExternalCapability.PLAYER));
        features.put("alternatives", featureOn(settings, ExternalCapability.ALTERNATIVES));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("credentials", credentials);
        // Only the client id is sent back; the secret never leaves the server.
        body.put("clientId", creds.getSpotifyClientId() != null ? creds.getSpotifyClientId() : "");
        body.put("verified", verified);
        body.put("oauth", oauth);
        body.put("features", features);
        body.put("startStep", startStep);
        body.put("redirectUri", SettingsWebHandler.spotifyOAuthRedirectUri(ctx.port()));
        ctx.status(200).json(body);
    }

    /**
     * The Spotify wizard's resumption step, as derived by {@link SpotifyWizardState}.
     *
     * @param settings the current settings
     * @return the step to open
     */
    static int wizardStartStep(DiggoSettings settings) {
        CredentialsSettings creds = settings.getCredentials();
        boolean credentials = !isBlank(creds.getSpotifyClientId()) && !isBlank(creds.getSpotifyClientSecret());
        return new SpotifyWizardState(credentials, settings.pluginVerified(PLUGIN_ID),
                CredentialsSettings.hasSpotifyUserOAuth(creds), settings.pluginFeaturesConfirmed(PLUGIN_ID))
                .startStep();
    }

    private static boolean featureOn(DiggoSettings settings, ExternalCapability feature) {
        // A feature is reported on only when the entitlement allows it and the settings enable it.
        return PluginEntitlements.availableFeatures(PLUGIN_ID).contains(feature)
                && settings.pluginEnabled(PLUGIN_ID, feature);
    }

    private static Map<String, Object> verifyFailure(String kind) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("ok", false);
        body.put("kind", kind);
        return body;
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
