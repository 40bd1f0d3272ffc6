/*
 * Turns license activate, validate and deactivate requests into JSON POSTs against the configured
 * base URI, each body carrying the key and the organization id, and maps every answer to a
 * LicenseApiResult. Transport errors, interruption, HTTP 429 and 5xx, and bodies that are not a
 * readable JSON object come back as unreachable results. 404 maps to notFound, other non-2xx
 * answers to a refusal with Polar's message, and 204 to success without a license. A 2xx JSON
 * object is read into a RemoteLicense by license(), which accepts two answer shapes.
 */
package fr.zalritia.diggo.core.license;

import fr.zalritia.diggo.lib.logging.LoggingHttpClient;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * {@link LicenseApi} over Polar's customer-portal license-key endpoints. {@code activate},
 * {@code validate} and {@code deactivate} send only the key, the organization id and, where needed,
 * an activation id.
 */
public final class PolarClient implements LicenseApi {

    /** System property overriding the Polar API base. */
    public static final String API_BASE_PROPERTY = "diggo.license.apiBase";

    private static final JsonMapper MAPPER = JsonMapper.builder().build();
    /**
     * Per-request timeout, applied in call() on top of the 10-second connect timeout set in
     * create().
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);

    private final HttpClient http;
    private final URI baseUri;
    private final String organizationId;

    public PolarClient(HttpClient http, URI baseUri, String organizationId) {
        this.http = http;
        this.baseUri = baseUri;
        this.organizationId = organizationId;
    }

    /** Creates a client from {@code config}, honouring a base-URI override if set. */
    public static PolarClient create(PolarConfig config) {
        String override = System.getProperty(API_BASE_PROPERTY);
        URI base = override == null || override.isBlank()
                ? config.apiBase() : URI.create(override.endsWith("/") ? override : override + "/");
        return new PolarClient(
                LoggingHttpClient.wrap(HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(10))
                        .build()),
                base,
                config.organizationId());
    }

    @Override
    public LicenseApiResult activate(String licenseKey, String label) {
        ObjectNode body = body(licenseKey);
        body.put("label", label);
        return call("activate", body);
    }

    @Override
    public LicenseApiResult validate(String licenseKey, String activationId) {
        ObjectNode body = body(licenseKey);
        // For validate the activation id is optional and is sent only when it is non-blank;
        // deactivate always puts it into the body.
        if (activationId != null && !activationId.isBlank()) {
            body.put("activation_id", activationId);
        }
        return call("validate", body);
    }

    @Override
    public LicenseApiResult deactivate(String licenseKey, String activationId) {
        ObjectNode body = body(licenseKey);
        body.put("activation_id", activationId);
        return call("deactivate", body);
    }

    private ObjectNode body(String licenseKey) {
        ObjectNode body = MAPPER.createObjectNode();
        body.put("key", licenseKey);
        body.put("organization_id", organizationId);
        return body;
    }

    private LicenseApiResult call(String endpoint, ObjectNode body) {
        // The endpoint name is resolved against baseUri, so this relies on the base ending in a
        // slash.
        HttpRequest request = HttpRequest.newBuilder(baseUri.resolve(endpoint))
                .timeout(REQUEST_TIMEOUT)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body)))
                .build();

        HttpResponse<String> response;
        try {
            response = http.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            return LicenseApiResult.unreachable(describe(e));
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers still see the interruption after this method
            // returns a result instead of throwing.
            Thread.currentThread().interrupt();
            return LicenseApiResult.unreachable("Interrupted");
        }

        int status = response.statusCode();
        // Checked before any parsing, since a 204 answer has no body to read.
        if (status == 204) {
            // No content: the request succeeded without a license body.
            return new LicenseApiResult(true, null, null);
        }
        // Rate limiting and server errors count as unreachable, and whatever body they carry is
        // never parsed.
        if (status == 429 || status >= 500) {
            return LicenseApiResult.unreachable("Polar answered HTTP " + status);
        }

        JsonNode root;
        // A body that fails to parse, or is not a JSON object, gives unexpected(status) even for a
        // 4xx, so such an answer reads as unreachable rather than refused.
        try {
            root = MAPPER.readTree(response.body());
        } catch (RuntimeException e) {
            return unexpected(status);
        }
        if (root == null || !root.isObject()) {
            return unexpected(status);
        }
        // For a non-2xx JSON answer, a 403 with no usable detail yields the reason "Polar refused
        // the request (HTTP 403)".
        if (status < 200 || status >= 300) {
            String reason = errorText(root);
            if (reason == null || reason.isBlank()) {
                reason = "Polar refused the request (HTTP " + status + ")";
            }
            if (status == 404) {
                return LicenseApiResult.notFound(reason);
            }
            return new LicenseApiResult(false, reason, null);
        }

        RemoteLicense license = license(root);
        // A 2xx object that matches neither shape is reported as an unexpected answer.
        if (license == null) {
            return unexpected(status);
        }
        return new LicenseApiResult(true, null, license);
    }

    /**
     * Reads the key whether the answer wraps it in a {@code license_key} object (with the activation id
     * at the root) or is the key itself (with {@code key} and {@code benefit_id}, and an optional
     * {@code activation}).
     */
    private static RemoteLicense license(JsonNode root) {
        JsonNode key;
        String activationId;
        // The license_key wrapper is tried first; in that shape the root's own id is taken as the
        // activation id.
        if (root.path("license_key").isObject()) {
            key = root.path("license_key");
            activationId = text(root, "id");
        } else if (root.has("key") && root.has("benefit_id")) {
            key = root;
            JsonNode activation = root.path("activation");
            activationId = activation.isObject() ? text(activation, "id") : null;
        } else {
            return null;
        }
        JsonNode customer = key.path("customer");
        // limit_activations defaults to 0 when absent, and customer fields are read only when
        // customer is an object.
        return new RemoteLicense(
                text(key, "status"),
                text(key, "key"),
                key.path("limit_activations").asInt(0),
                instant(text(key, "expires_at")),
                activationId,
                text(key, "organization_id"),
                text(key, "benefit_id"),
                customer.isObject() ? text(customer, "name") : null,
                customer.isObject() ? text(customer, "email") : null);
    }

    /** The human message of an error answer: a string {@code detail} or the first entry's {@code msg}. */
    private static String errorText(JsonNode root) {
        JsonNode detail = root.path("detail");
        if (detail.isArray()) {
            // Only the first entry's msg is used. An empty array gives null, which makes call()
            // use its HTTP-status fallback text.
            return detail.isEmpty() ? null : text(detail.get(0), "msg");
        }
        return text(root, "detail");
    }

    private static LicenseApiResult unexpected(int status) {
        return LicenseApiResult.unreachable("Unexpected answer from Polar (HTTP " + status + ")");
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.path(field);
        // A missing field and an explicit JSON null both map to null.
        return value.isMissingNode() || value.isNull() ? null : value.asText(null);
    }

    private static Instant instant(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            // Needs an ISO-8601 timestamp with an offset. A value without one fails to parse and
            // yields null, the same as an absent expiry.
            return OffsetDateTime.parse(value).toInstant();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static String describe(IOException e) {
        String message = e.getMessage();
        // A missing or blank message falls back to the exception's simple class name, for example
        // "ConnectException".
        return message == null || message.isBlank() ? e.getClass().getSimpleName() : message;
    }
}
