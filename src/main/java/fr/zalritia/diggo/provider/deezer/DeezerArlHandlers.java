/*
 * Serves the Deezer settings endpoints and keeps the stored "deezer" credential entry (cookieArl,
 * cookieArlReset, verified, enabled) in step with connection checks. handlePair issues a pairing
 * token that a later handleArlCapture must present. Capture and handleTest both store the ARL,
 * build a DeezerDownloader through downloaderFactory, call validateConnection and record the
 * outcome through markConnectionResult. The last verified account name is cached in accountName,
 * shared across requests and cleared whenever the ARL changes; handleStatus combines it with the
 * stored flags to report the wizard's starting step.
 */
package fr.zalritia.diggo.provider.deezer;

import fr.zalritia.diggo.lib.download.deezer.DeezerDownloader;
import fr.zalritia.diggo.lib.externalsource.PairingTokenStore;
import fr.zalritia.diggo.lib.externalsource.ProviderHttpExchange;
import fr.zalritia.diggo.lib.logging.DiggoLog;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

import org.apache.hc.client5.http.classic.HttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Route handlers for the Deezer plugin settings: pairing, status, connection
 * test and ARL capture.
 *
 * <p>{@link #handleArlCapture} only accepts loopback requests that carry a
 * valid single-use pairing token issued by {@link #handlePair}.</p>
 */
public final class DeezerArlHandlers {

    /**
     * One shared instance lets tokens issued by handlePair be consumed by handleArlCapture and
     * lets accountName be seen across requests.
     */
    public static final DeezerArlHandlers SHARED = new DeezerArlHandlers();

    private static final Logger log = LoggerFactory.getLogger(DeezerArlHandlers.class);
    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    /** Feature switches reported to the setup wizard, in order. */
    private static final List<String> WIZARD_FEATURES = List.of("enrich", "catalog", "alternatives");

    /**
     * Tokens are issued in handlePair and consumed in handleArlCapture, so both must see the same
     * store instance.
     */
    public PairingTokenStore pairingStore = new PairingTokenStore();
    /**
     * Called with the ARL and the exchange's HTTP client to build the downloader used for
     * validation.
     */
    public BiFunction<String, HttpClient, DeezerDownloader> downloaderFactory =
            DeezerDownloader::new;

    /** Called whenever the stored ARL changes. */
    public Runnable onArlChanged = () -> {};

    /**
     * Written by test and capture and read by status, possibly from different threads; null means
     * no verified account is known.
     */
    private volatile String accountName;

    public void handlePair(ProviderHttpExchange ex) {
        String token = pairingStore.issue();
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("pairingToken", token);
        body.put("expiresInSeconds", pairingStore.expiresInSeconds());
        ex.status(200);
        ex.json(body);
    }

    public void handleStatus(ProviderHttpExchange ex) {
        String arl = ex.credentials().get("cookieArl").orElse(null);
        boolean configured = arl != null && !arl.isBlank();
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("configured", configured);
        // verified is only reported as true when an ARL is configured.
        body.put("verified", verifiedFlag(ex, configured));
        // Read once into a local so the null check and the put see the same value.
        String account = accountName;
        if (configured && verifiedFlag(ex, configured) && account != null && !account.isBlank()) {
            body.put("account", account);
        }
        // Only the switches that are actually set are reported to the wizard.
        boolean verified = verifiedFlag(ex, configured);
        boolean featuresConfirmed = ex.featuresConfirmed();
        Map<String, Boolean> switches = ex.featureSwitches();
        Map<String, Boolean> features = new LinkedHashMap<>();
        // Iterating WIZARD_FEATURES fixes the reported order and ignores any other switch keys.
        for (String key : WIZARD_FEATURES) {
            if (switches.containsKey(key)) {
                features.put(key, switches.get(key));
            }
        }
        body.put("features", features);
        body.put("featuresConfirmed", featuresConfirmed);
        // The start step is derived only from the configured, verified and features-confirmed
        // flags.
        DeezerWizardState wizardState =
                new DeezerWizardState(configured, verified, featuresConfirmed);
        body.put("startStep", wizardState.startStep());
        ex.status(200);
        ex.json(body);
    }

    public void handleTest(ProviderHttpExchange ex) {
        Map<String, String> form = ex.formParams();
        // A submitted ARL is stored before testing, so the test checks the value just saved; when
        // the form has none, the stored credential is tested instead.
        applyArlFromForm(ex, form);
        String arl = firstArl(form);
        if (arl == null || arl.isBlank()) {
            arl = ex.credentials().get("cookieArl").orElse(null);
        }
        if (arl != null) {
            arl = arl.strip();
        }
        boolean wantsJson = acceptsJson(ex);
        String detail = null;
        boolean ok = false;
        // Cleared before the attempt so that a failed or skipped test leaves no account name
        // behind.
        accountName = null;
        if (arl != null && !arl.isBlank()) {
            try {
                var d = downloaderFactory.apply(arl, ex.httpClient());
                // Failure is signalled by a RuntimeException, whose message becomes the detail
                // shown to the user.
                d.validateConnection();
                accountName = d.accountName();
                ok = true;
            } catch (RuntimeException e) {
                log.info("Deezer plugin connection test failed: {}", e.toString());
                detail = e.getMessage() == null ? "Connection failed" : e.getMessage();
            }
        } else {
            detail = "ARL cookie required";
        }
        // verified is written on every outcome; enabled is only ever set to true, never back to
        // false.
        markConnectionResult(ex, ok);
        // Clients that accept JSON get 200 with an ok flag; form posts get a 303 back to the
        // settings page with test=ok, or test=fail plus the encoded detail.
        if (wantsJson) {
            ex.status(200);
            ex.json(ok ? Map.of("ok", true) : Map.of("ok", false, "detail", detail));
        } else if (ok) {
            ex.redirect(303, "/settings/plugins/deezer?test=ok");
        } else {
            ex.redirect(303, "/settings/plugins/deezer?test=fail&detail=" + urlEncode(detail));
        }
    }

    public void handleArlCapture(ProviderHttpExchange ex) {
        // The loopback check runs first, so non-local requests cannot consume a pairing token.
        if (!ex.isLoopback()) {
            ex.status(403);
            ex.json(Map.of("ok", false, "detail", "Loopback only"));
            return;
        }
        JsonNode node;
        try {
            node = MAPPER.readTree(ex.body() == null ? "" : ex.body());
        } catch (Exception e) {
            ex.status(400);
            ex.json(Map.of("ok", false, "detail", "Invalid capture payload"));
            return;
        }
        String pairingToken = text(node, "pairingToken");
        String arl = text(node, "arl");
        // The token is consumed before the ARL is checked, so a request with a valid token but no
        // ARL still uses it up.
        if (pairingToken == null || pairingToken.isBlank() || !pairingStore.consume(pairingToken)) {
            ex.status(400);
            ex.json(Map.of("ok", false, "detail", "Bad or expired pairing token"));
            return;
        }
        if (arl == null || arl.isBlank()) {
            ex.status(400);
            ex.json(Map.of("ok", false, "detail", "ARL cookie required"));
            return;
        }
        arl = arl.strip();
        Map<String, String> patches = new LinkedHashMap<>();
        patches.put("cookieArl", arl);
        // verified is reset together with the new ARL so the previous verification does not stand
        // while the new one is being checked.
        patches.put("verified", "false");
        ex.credentialMutator().patch("deezer", patches);
        accountName = null;
        // Unlike applyArlFromForm, capture always notifies listeners, even when the ARL is
        // unchanged.
        onArlChanged.run();
        String detail = null;
        boolean verified = false;
        try {
            long startedNs = System.nanoTime();
            var d = downloaderFactory.apply(arl, ex.httpClient());
            d.validateConnection();
            accountName = d.accountName();
            verified = true;
            DiggoLog.info(log, DiggoLog.Kind.SETTINGS, "Deezer account connected in {} ms",
                    (System.nanoTime() - startedNs) / 1_000_000L);
        } catch (RuntimeException e) {
            log.info("Deezer ARL capture validation failed: {}", e.toString());
            detail = e.getMessage() == null ? "Connection failed" : e.getMessage();
        }
        markConnectionResult(ex, verified);
        if (verified) {
            ex.status(200);
            ex.json(Map.of("ok", true, "verified", true));
        } else {
            // A failed validation still answers 200; the failure is carried by ok and verified
            // being false plus the detail.
            ex.status(200);
            ex.json(Map.of("ok", false, "verified", false, "detail", detail));
        }
    }

    private void applyArlFromForm(ProviderHttpExchange ex, Map<String, String> form) {
        String arl = firstArl(form);
        // The reset flag is accepted under either form field name, and only the exact string
        // "true" counts.
        boolean reset = "true".equals(form.get("providers.deezer.cookieArl.reset"))
                || "true".equals(form.get("credentials.deezerCookieArl.reset"));
        if (!reset && (arl == null || arl.isBlank())) {
            return;
        }
        java.util.Map<String, String> patches = new java.util.LinkedHashMap<>();
        if (reset) {
            // Store the given value (or blank), flag the reset and clear verification.
            patches.put("cookieArl", arl != null ? arl : "");
            patches.put("cookieArlReset", "true");
            patches.put("verified", "false");
        } else {
            patches.put("cookieArl", arl.strip());
        }
        // Only an actual change of the stored ARL clears the account and notifies listeners.
        String previous = ex.credentials().get("cookieArl").orElse(null);
        // next mirrors the stored value, and a blank one is compared as null. For example, stored
        // "abc" and form " abc " give next "abc", which is equal, so listeners are not notified;
        // no stored ARL plus a reset with no value gives "", which also counts as unchanged.
        String next = reset ? (arl != null ? arl : "") : arl.strip();
        ex.credentialMutator().patch("deezer", patches);
        if (!Objects.equals(previous, next.isBlank() ? null : next)) {
            accountName = null;
            onArlChanged.run();
        }
    }

    /**
     * Shared by test and capture so both record the result in the same way.
     */
    private static void markConnectionResult(ProviderHttpExchange ex, boolean ok) {
        Map<String, String> patches = new LinkedHashMap<>();
        patches.put("verified", Boolean.toString(ok));
        if (ok) {
            patches.put("enabled", "true");
        }
        ex.credentialMutator().patch("deezer", patches);
    }

    private static boolean verifiedFlag(ProviderHttpExchange ex, boolean configured) {
        if (!configured) {
            return false;
        }
        // The flag is stored as a string; a missing value counts as false and any casing of "true"
        // counts as true.
        return "true".equalsIgnoreCase(ex.credentials().get("verified").orElse("false"));
    }

    /**
     * The providers field wins when it is non-blank; otherwise the credentials field is returned
     * as it stands, possibly null or blank.
     */
    private static String firstArl(Map<String, String> form) {
        if (form == null) {
            return null;
        }
        String a = form.get("providers.deezer.cookieArl");
        if (a != null && !a.isBlank()) {
            return a;
        }
        return form.get("credentials.deezerCookieArl");
    }

    private static boolean acceptsJson(ProviderHttpExchange ex) {
        String accept = ex.header("Accept");
        // A substring match, so an Accept header such as "application/json, text/plain" counts as
        // JSON.
        return accept != null && accept.toLowerCase().contains("application/json");
    }

    private static String text(JsonNode node, String field) {
        return (node != null && node.has(field) && !node.get(field).isNull())
                ? node.get(field).asText() : null;
    }

    private static String urlEncode(String value) {
        // A null detail becomes "", so the redirect then ends in "detail=".
        if (value == null) {
            return "";
        }
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
