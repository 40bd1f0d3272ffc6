/*
 * Serves the Bandcamp onboarding wizard's status and verify endpoints, and each returns early
 * unless the plugin is visible. Status reads the shared settings. It reports configured when a
 * non-blank cookie is stored, and verified only when configured and the persisted verified flag is
 * set. It also lists the entitled capabilities with their enabled flags and a start step derived
 * through BandcampWizardState. Verify checks the stored cookie, then persists the verified flag
 * and saves the settings. A network failure returns before anything is written, so the previous
 * verified state survives.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.DiggoSettingsWriter;
import fr.zalritia.diggo.lib.settings.PluginEntitlements;
import fr.zalritia.diggo.lib.settings.SettingsHolder;
import fr.zalritia.diggo.provider.bandcamp.BandcampAccountName;
import fr.zalritia.diggo.provider.bandcamp.BandcampCookieHandlers;
import fr.zalritia.diggo.provider.bandcamp.BandcampWizardState;

import io.javalin.http.Context;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Bandcamp onboarding wizard's REST endpoints. The status only reports the
 * capabilities the running build entitles, each with its current enabled state.
 */
final class BandcampWizardWebHandler {

    private static final Logger log = LoggerFactory.getLogger(BandcampWizardWebHandler.class);

    private static final String PLUGIN_ID = "bandcamp";

    void handleStatusGet(Context ctx) {
        if (!SettingsWebHandler.requirePluginVisible(ctx, PLUGIN_ID)) {
            return;
        }
        DiggoSettings settings = SettingsHolder.get();
        boolean configured = configured(settings);
        // The verified flag is gated on configured, so a flag left over after the cookie was
        // cleared is reported as false.
        boolean verified = configured && settings.pluginVerified(PLUGIN_ID);
        Map<String, Object> features = new LinkedHashMap<>();
        putFeature(settings, features, "enrich", ExternalCapability.ENRICH);
        putFeature(settings, features, "download", ExternalCapability.DOWNLOAD);
        putFeature(settings, features, "catalog", ExternalCapability.CATALOG);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("configured", configured);
        body.put("verified", verified);
        // The account name is only looked up once the session is verified, so unverified responses
        // have no account key.
        if (verified) {
            BandcampAccountName.current().ifPresent(name -> body.put("account", name));
        }
        body.put("features", features);
        body.put("startStep", wizardStartStep(settings));
        ctx.status(200).json(body);
    }

    void handleVerifyPost(Context ctx) {
        if (!SettingsWebHandler.requirePluginVisible(ctx, PLUGIN_ID)) {
            return;
        }
        DiggoSettings settings = SettingsHolder.get();
        long started = System.nanoTime();
        BandcampCookieHandlers.Verification result = BandcampCookieHandlers.SHARED
                .verifyStored(settings.getCredentials().getBandcampCookie());
        long elapsedMs = (System.nanoTime() - started) / 1_000_000;
        // Maps the result to three outcomes: ok, "invalid" when the kind is exactly "invalid", and
        // "network" for any other failed kind.
        String outcome = result.ok() ? "ok" : ("invalid".equals(result.kind())
                ? "invalid" : "network");
        DiggoLog.info(log, DiggoLog.Kind.SETTINGS,
                "Bandcamp session verified from the wizard: {} in {} ms", outcome, elapsedMs);
        // Network failures still answer 200 with kind "network", but they return before the flag
        // is set or saved, so a transient outage does not mark the session unverified.
        if ("network".equals(outcome)) {
            ctx.status(200).json(verifyFailure("network"));
            return;
        }
        // An invalid cookie stores false here, so a later status call reports verified as false.
        settings.setPluginVerified(PLUGIN_ID, result.ok());
        try {
            DiggoSettingsWriter.save(settings);
        } catch (IOException e) {
            log.warn("Could not save Bandcamp verification state: {}", e.toString());
            // A failed save answers 500 with ok false and no kind field, unlike the other failure
            // bodies.
            ctx.status(500).json(Map.of("ok", false));
            return;
        }
        if (result.ok()) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("ok", true);
            if (result.account() != null) {
                body.put("account", result.account());
            }
            ctx.status(200).json(body);
        } else {
            ctx.status(200).json(verifyFailure("invalid"));
        }
    }

    /**
     * The wizard step to open on, derived from the persisted state.
     */
    static int wizardStartStep(DiggoSettings settings) {
        // Uses the persisted verified flag as stored, and leaves it to BandcampWizardState to
        // combine it with configured and features-confirmed.
        return new BandcampWizardState(configured(settings), settings.pluginVerified(PLUGIN_ID),
                settings.pluginFeaturesConfirmed(PLUGIN_ID)).startStep();
    }

    private static boolean configured(DiggoSettings settings) {
        String cookie = settings.getCredentials().getBandcampCookie();
        // A null or whitespace-only cookie counts as not configured.
        return cookie != null && !cookie.isBlank();
    }

    private static void putFeature(DiggoSettings settings, Map<String, Object> features, String key,
                                    ExternalCapability feature) {
        // Capabilities the build does not entitle are left out entirely rather than reported as
        // false, so the client only receives keys it may toggle.
        if (PluginEntitlements.availableFeatures(PLUGIN_ID).contains(feature)) {
            features.put(key, settings.pluginEnabled(PLUGIN_ID, feature));
        }
    }

    private static Map<String, Object> verifyFailure(String kind) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("ok", false);
        body.put("kind", kind);
        return body;
    }
}
