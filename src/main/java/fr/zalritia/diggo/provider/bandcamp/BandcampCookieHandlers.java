package fr.zalritia.diggo.provider.bandcamp;

import fr.zalritia.diggo.lib.externalsource.PairingTokenStore;
import fr.zalritia.diggo.lib.externalsource.ProviderHttpExchange;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.logging.LoggingHttpClient;
import fr.zalritia.diggo.provider.bandcamp.collection.BandcampAuthException;
import fr.zalritia.diggo.provider.bandcamp.collection.BandcampCollectionService;
import fr.zalritia.diggo.provider.bandcamp.collection.FanSummary;
import fr.zalritia.diggo.provider.bandcamp.collection.JdkBandcampCollectionClient;

import java.io.IOException;
import java.net.http.HttpClient;
import java.time.Clock;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * HTTP handlers for the Bandcamp session itself: one-shot cookie pairing,
 * desktop-login capture, live credential validation, and the saved-session
 * status probe.
 */
public final class BandcampCookieHandlers {

    public static final BandcampCookieHandlers SHARED = new BandcampCookieHandlers();

    private static final Logger log = LoggerFactory.getLogger(BandcampCookieHandlers.class);
    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    @FunctionalInterface
    public interface CookieVerifier {

        /**
         * Fetches the fan summary for the given cookie, or throws when the
         * session is rejected.
         */
        FanSummary verify(String cookie) throws IOException, InterruptedException;
    }

    /**
     * Public mutable fields let the pairing store, verifier and change listener be replaced, for
     * instance in tests; the defaults hit Bandcamp live.
     */
    public PairingTokenStore pairingStore = new PairingTokenStore();
    public CookieVerifier verifier = BandcampCookieHandlers::verifyAgainstBandcamp;
    public Runnable onCookieChanged = () -> {};

    /**
     * Issues a one-shot pairing token and returns it with its TTL.
     */
    public void handlePair(ProviderHttpExchange ex) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("pairingToken", pairingStore.issue());
        body.put("expiresInSeconds", pairingStore.expiresInSeconds());
        ex.status(200);
        ex.json(body);
    }

    /**
     * Reports whether a session cookie is configured.
     */
    public void handleStatus(ProviderHttpExchange ex) {
        ex.status(200);
        // Only reports presence of the cookie; it does not check that Bandcamp still accepts it.
        ex.json(Map.of("configured", ex.credentials().get("cookie").isPresent()));
    }

    /**
     * Re-validates the stored cookie against Bandcamp on demand, remembering
     * the account name on success (forgetting it on rejection).
     *
     * <p>Best-effort: any failure is reported as a kind rather than thrown.
     *
     * @param cookie the stored session cookie, or null when none is saved
     * @return the verification outcome
     */
    public Verification verifyStored(String cookie) {
        // No cookie is treated like a rejected one, and the remembered name is cleared.
        if (cookie == null || cookie.isBlank()) {
            BandcampAccountName.forget();
            return new Verification(false, "invalid", null);
        }

        try {
            FanSummary fan = verifier.verify(cookie);
            BandcampAccountName.remember(fan.username());
            return new Verification(true, null, BandcampAccountName.current().orElse(null));
        } catch (BandcampAuthException e) {
            BandcampAccountName.forget();
            log.debug("Bandcamp refused the stored session cookie");
            return new Verification(false, "invalid", null);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            return new Verification(false, "network", null);
        } catch (IOException | RuntimeException e) {
            log.debug("Bandcamp could not be reached to check the session: {}", e.toString());
            return new Verification(false, "network", null);
        }
    }

    /**
     * The outcome of re-validating the stored session cookie.
     *
     * @param ok whether the cookie is currently accepted
     * @param kind {@code "invalid"} or {@code "network"} when not ok
     * @param account the account name when ok and known
     */
    public record Verification(boolean ok, String kind, String account) {}

    /**
     * Stores a session cookie captured from the desktop login. Loopback only:
     * the request must carry a pairing token issued by this process. The token
     * is consumed first, then the cookie is stored, listeners are notified, and
     * the cookie is verified right away. Verification failures keep the cookie
     * saved but answer with {@code verified: false}.
     */
    public void handleCookieCapture(ProviderHttpExchange ex) {
        // Checked before reading the body, so remote callers learn nothing about token validity.
        if (!ex.isLoopback()) {
            ex.status(403);
            ex.json(Map.of("ok", false, "detail", "Loopback only"));
            return;
        }

        String pairingToken;
        String cookie;
        try {
            // A null body is parsed as empty input; any parse failure, including a non-JSON body,
            // answers 400.
            JsonNode node = MAPPER.readTree(ex.body() == null ? "" : ex.body());
            pairingToken = text(node, "pairingToken");
            cookie = text(node, "cookie");
        } catch (Exception e) {
            ex.status(400);
            ex.json(Map.of("ok", false, "detail", "Invalid capture payload"));
            return;
        }

        // The token is consumed before the cookie is checked, so a request with a valid token but
        // no cookie still uses up the token.
        if (pairingToken == null || !pairingStore.consume(pairingToken)) {
            ex.status(400);
            ex.json(Map.of("ok", false, "detail", "Bad or expired pairing token"));
            return;
        }

        if (cookie == null || cookie.isBlank()) {
            ex.status(400);
            ex.json(Map.of("ok", false, "detail", "Session cookie required"));
            return;
        }
        cookie = cookie.strip();

        // The cookie is saved before verification, so a network failure still keeps it; the old
        // name is forgotten and listeners run before the slow check.
        ex.credentialMutator().patch("bandcamp", Map.of("cookie", cookie));
        BandcampAccountName.forget();
        onCookieChanged.run();

        try {
            // A BandcampAuthException is unchecked here, so a rejected cookie falls into the
            // RuntimeException branch and is reported as unverified.
            FanSummary fan = verifier.verify(cookie);
            BandcampAccountName.remember(fan.username());
            ex.credentialMutator().patch(
                    "bandcamp", Map.of("verified", "true"));
            DiggoLog.info(log, DiggoLog.Kind.SETTINGS,
                    "Bandcamp session cookie captured from the desktop login");
            log.debug("Bandcamp cookie verified");
            ex.status(200);
            ex.json(Map.of("ok", true, "verified", true));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            reject(ex, "Interrupted");
        } catch (IOException | RuntimeException e) {
            DiggoLog.info(log, DiggoLog.Kind.SETTINGS,
                    "Bandcamp session cookie captured but not verified: {}", e.toString());
            reject(ex, e.getMessage() == null ? "Connection failed" : e.getMessage());
        }
    }

    private static void reject(ProviderHttpExchange ex, String detail) {
        // Status is 200 because the capture itself succeeded; the failure is carried in verified
        // false.
        ex.status(200);
        ex.json(Map.of("ok", false, "verified", false, "detail", detail));
    }

    private static FanSummary verifyAgainstBandcamp(String cookie)
            throws IOException, InterruptedException {
        // A fresh client and a service with a 1-minute cache are built per check, so each
        // verification starts from an empty cache.
        HttpClient http = LoggingHttpClient.wrap(HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build());
        BandcampCollectionService service = new BandcampCollectionService(
                new JdkBandcampCollectionClient(http, "https://bandcamp.com"),
                () -> cookie,
                Clock.systemUTC(),
                Duration.ofMinutes(1));
        return service.fan();
    }

    private static String text(JsonNode node, String field) {
        // Absent and JSON null fields both read as null; other types are converted to text.
        return node != null && node.has(field) && !node.get(field).isNull()
                ? node.get(field).asText()
                : null;
    }
}
