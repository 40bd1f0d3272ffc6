package fr.zalritia.diggo.provider.spotify;

import fr.zalritia.diggo.lib.enrich.source.SpotifyOAuthClient;
import fr.zalritia.diggo.lib.enrich.source.SpotifyTokenResponseException;
import fr.zalritia.diggo.lib.logging.DiggoLog;

import java.io.IOException;
import java.util.function.Supplier;

import org.apache.hc.client5.http.classic.HttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates a pasted Spotify {@code clientId + clientSecret} by performing
 * a Client Credentials grant against the accounts host.
 *
 * <p>What the verifier says:</p>
 * <ul>
 *   <li>{@link Kind#INVALID} - a field is blank, or Spotify answered 400 or
 *       401 to the grant.</li>
 *   <li>{@link Kind#NONE} (success) - the grant succeeded.</li>
 *   <li>{@link Kind#NETWORK} - any other HTTP status, an I/O error or an
 *       unexpected exception.</li>
 * </ul>
 */
public class SpotifyCredentialVerifier {

    private static final Logger log = LoggerFactory.getLogger(SpotifyCredentialVerifier.class);

    private final String accountsBaseUrl;
    private final Supplier<HttpClient> http;

    public SpotifyCredentialVerifier(String accountsBaseUrl, Supplier<HttpClient> http) {
        this.accountsBaseUrl = accountsBaseUrl;
        this.http = http;
    }

    public record Result(boolean ok, Kind kind) {
        public static Result success() {
            return new Result(true, Kind.NONE);
        }
        public static Result fail(Kind kind) {
            return new Result(false, kind);
        }
    }

    public enum Kind {
        /** No failure to report. */
        NONE,
        /** Wrong or missing {@code clientId} or {@code clientSecret} - Spotify answered 400 or 401. */
        INVALID,
        /** Spotify unreachable or answered otherwise. Don't tell the user their credentials are wrong. */
        NETWORK
    }

    public Result verify(String clientId, String clientSecret) {
        // Blank fields are reported as INVALID without any network call, logged with 0 ms.
        if (isBlank(clientId) || isBlank(clientSecret)) {
            log.debug("Spotify credentials check skipped: a field is blank");
            DiggoLog.info(log, DiggoLog.Kind.SETTINGS, "Spotify credentials verified: {} ({} ms)",
                    "invalid", 0L);
            return Result.fail(Kind.INVALID);
        }
        long start = System.nanoTime();
        Result result;
        try {
            log.debug("Checking Spotify credentials with the Client Credentials grant");
            SpotifyOAuthClient oauth =
                    new SpotifyOAuthClient(accountsBaseUrl, clientId, clientSecret, http.get());
            oauth.clientCredentials();
            result = Result.success();
        } catch (SpotifyTokenResponseException e) {
            int status = e.httpStatus();
            log.debug("Spotify credentials check answered HTTP {}", status);
            // 400 and 401 mean the id/secret were refused; any other status
            // is reported as NETWORK so it isn't mislabelled as a bad paste.
            result = Result.fail(status == 400 || status == 401 ? Kind.INVALID : Kind.NETWORK);
        } catch (IOException | RuntimeException e) {
            log.debug("Spotify credentials check failed: {}", e.getClass().getSimpleName());
            result = Result.fail(Kind.NETWORK);
        }
        // Elapsed time from nanoTime, truncated to whole milliseconds for the summary line.
        long millis = (System.nanoTime() - start) / 1_000_000L;
        DiggoLog.info(log, DiggoLog.Kind.SETTINGS, "Spotify credentials verified: {} ({} ms)",
                outcome(result), millis);
        return result;
    }

    /** Verdict word for the summary line. */
    private static String outcome(Result result) {
        if (result.ok()) {
            return "ok";
        }
        // Every failure that isn't INVALID is reported as "network".
        return result.kind() == Kind.INVALID ? "invalid" : "network";
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
