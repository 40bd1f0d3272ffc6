package fr.zalritia.diggo.llm;

import fr.zalritia.diggo.lib.llm.LlmException;

import java.util.Locale;
import java.util.OptionalLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classifies and formats failures from chat-completions providers.
 *
 * <p>{@link #http} builds the exception for a failed HTTP response and {@link #describe}
 * turns any failure into a user-facing {@link LlmFailure}: a clean line (status + the
 * provider's human message) instead of the raw {@link LlmException#getMessage()} which
 * carries the body excerpt.
 */
public final class LlmErrors {

    /** Sentinel {@link LlmFailure#statusCode()} for a non-HTTP failure. */
    static final int UNKNOWN_STATUS = -1;

    /** Bound on the body excerpt folded into {@link LlmException#getMessage()}. */
    private static final int MESSAGE_BODY_LIMIT = 400;

    /** Bound on the raw body kept on {@link LlmException#rawBody()} for verbose output. */
    private static final int RAW_BODY_LIMIT = 2000;

    /** Matches the {@code "message"} field of a JSON error body. */
    private static final Pattern JSON_MESSAGE = Pattern.compile(
            "\"message\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"", Pattern.CASE_INSENSITIVE);

    /** Pulls the 3-digit status out of {@code "LLM HTTP <code>"}. */
    private static final Pattern LLM_HTTP_STATUS = Pattern.compile("LLM HTTP (\\d{3})");

    private LlmErrors() { }

    /**
     * Extracts a human-readable provider message from a raw exception message: the
     * JSON {@code "message"} field when present, otherwise the text itself without the
     * {@code LLM HTTP <code>:} prefix. Never returns {@code null}; returns an empty string for
     * a blank input or pure JSON with no message field.
     */
    public static String providerMessage(String rawExceptionMessage) {
        if (rawExceptionMessage == null || rawExceptionMessage.isBlank()) {
            return "";
        }
        // Drop a Java exception class prefix such as "LlmException: LLM HTTP 400: ...".
        String s = stripExceptionNoise(rawExceptionMessage.strip());
        // With a JSON body the field is taken from anywhere in the text; otherwise only an "LLM
        // HTTP <code>:" prefix is dropped.
        return extractMessage(s);
    }

    /**
     * Builds an {@link LlmException} for a non-success HTTP {@code statusCode}: short
     * {@code LLM HTTP <code>: <bounded body>} message, human message extracted from the
     * body, bounded {@linkplain LlmException#rawBody() raw body}, and parsed
     * {@code Retry-After}.
     */
    public static LlmException http(int statusCode, String body, String retryAfterHeader) {
        String safeBody = body == null ? "" : body;
        return new LlmException(
                "LLM HTTP " + statusCode + ": " + truncate(safeBody, MESSAGE_BODY_LIMIT),
                statusCode,
                providerMessageOfBody(safeBody),
                truncate(safeBody, RAW_BODY_LIMIT),
                parseRetryAfter(retryAfterHeader),
                null);
    }

    /** Wraps a transport-level failure as an {@link LlmException}. */
    public static LlmException transport(Exception cause) {
        return new LlmException(
                "LLM request failed: " + messageOrType(cause),
                0, "", "", OptionalLong.empty(), cause);
    }

    /** Wraps an {@link InterruptedException} as an {@link LlmException}, preserving the cause. */
    public static LlmException interrupted(InterruptedException cause) {
        return new LlmException(
                "LLM request interrupted",
                0, "", "", OptionalLong.empty(), cause);
    }

    /**
     * Classifies a failure thrown out of the LLM provider into a user-facing
     * {@link LlmFailure}. For any non-LLM error it degrades to the failure's message
     * with {@link #UNKNOWN_STATUS}.
     */
    public static LlmFailure describe(Throwable failure) {
        if (failure == null) {
            return new LlmFailure(UNKNOWN_STATUS, "", OptionalLong.empty(), "");
        }
        if (failure instanceof LlmException e) {
            // Only a positive status carries a provider message and raw body worth detailing; 0
            // falls to the message path below.
            if (e.statusCode() > 0) {
                return new LlmFailure(e.statusCode(), e.providerMessage(),
                        e.retryAfterSeconds(),
                        detailOf("LLM HTTP " + e.statusCode(), e.providerMessage(), e.rawBody()));
            }
            // Transport / interrupt failure surfaced as an LlmException: no status,
            // nothing to classify, format the cause message we already built.
            String message = messageOrType(e);
            return new LlmFailure(0, providerMessage(message), OptionalLong.empty(), message);
        }

        String message = messageOrType(failure);
        // This recovers an HTTP failure that was wrapped or rethrown as another exception type and
        // kept only the "LLM HTTP 429: …" text; Retry-After cannot be recovered from that text.
        Matcher m = LLM_HTTP_STATUS.matcher(message);
        if (m.find()) {
            int status = Integer.parseInt(m.group(1));
            String body = message.substring(m.end()).replaceFirst("^\\s*:\\s*", "").strip();
            String provider = providerMessageOfBody(body);
            return new LlmFailure(status, provider, OptionalLong.empty(),
                    detailOf("LLM HTTP " + status, provider, body));
        }
        // Matched by text because a wrapped transport failure keeps only its message, and this
        // gives it status 0 rather than UNKNOWN_STATUS.
        if (message.contains("LLM request failed")) {
            return new LlmFailure(0, providerMessage(message), OptionalLong.empty(), message);
        }
        // Not an HTTP failure: format the message directly.
        return new LlmFailure(UNKNOWN_STATUS, providerMessage(message), OptionalLong.empty(),
                message);
    }

    private static String messageOrType(Throwable t) {
        return t.getMessage() == null ? t.toString() : t.getMessage();
    }

    /** Builds the expanded per-error detail: status line, provider message and body. */
    private static String detailOf(String statusLine, String providerMessage, String body) {
        StringBuilder detail = new StringBuilder(statusLine);
        if (providerMessage != null && !providerMessage.isEmpty()) {
            detail.append("\nProvider message: ").append(providerMessage);
        }
        if (body != null && !body.isEmpty()) {
            detail.append("\nResponse body: ").append(body);
        }
        return detail.toString();
    }

    private static String providerMessageOfBody(String body) {
        if (body == null || body.isBlank()) {
            return "";
        }
        return extractMessage(body.strip());
    }

    private static OptionalLong parseRetryAfter(String header) {
        if (header == null || header.isBlank()) {
            return OptionalLong.empty();
        }
        try {
            long seconds = Long.parseLong(header.strip());
            // Only delta-seconds are read; an HTTP-date, a negative number or any other text
            // yields empty.
            return seconds >= 0 ? OptionalLong.of(seconds) : OptionalLong.empty();
        } catch (NumberFormatException e) {
            return OptionalLong.empty();
        }
    }

    private static String truncate(String body, int limit) {
        return body.length() <= limit ? body : body.substring(0, limit) + "…";
    }

    private static String extractMessage(String raw) {
        Matcher m = JSON_MESSAGE.matcher(raw);
        if (m.find()) {
            return unescapeJson(m.group(1)).strip();
        }
        // Not a JSON error body: return the body itself, minus an "LLM HTTP <code>:" log prefix.
        String withoutPrefix = raw;
        // The first colon is used, so "LLM HTTP 500: a: b" gives "a: b".
        int colon = raw.indexOf(':');
        if (raw.toUpperCase(Locale.ROOT).startsWith("LLM HTTP") && colon > 0) {
            withoutPrefix = raw.substring(colon + 1).strip();
        }
        if (withoutPrefix.startsWith("{") || withoutPrefix.startsWith("[")) {
            return ""; // JSON without a message field: nothing human to show.
        }
        return withoutPrefix;
    }

    private static String stripExceptionNoise(String raw) {
        String s = raw;
        if (s.contains("Exception: ")) {
            // lastIndexOf strips nested wrappers, so "X Exception: LlmException: text" gives
            // "text"; it also cuts a provider message that itself contains "Exception: ".
            int idx = s.lastIndexOf("Exception: ");
            s = s.substring(idx + "Exception: ".length()).strip();
        }
        return s;
    }

    private static String unescapeJson(String s) {
        return s.replace("\\\"", "\"")
                .replace("\\n", " ")
                .replace("\\t", " ")
                .replace("\\\\", "\\");
    }
}
