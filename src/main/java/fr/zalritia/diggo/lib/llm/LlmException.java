/*
 * Unchecked error carrying the details of a failed LLM provider call: the status code, the
 * provider's message, the raw response body and an optional retry delay in seconds.
 */
package fr.zalritia.diggo.lib.llm;

import java.util.OptionalLong;

public final class LlmException extends IllegalStateException {

    private static final long serialVersionUID = 1L;

    private final int statusCode;
    private final String providerMessage;
    private final String rawBody;
    private final OptionalLong retryAfterSeconds;

    /**
     * Null providerMessage and rawBody become empty strings, and a null retryAfterSeconds becomes
     * empty, so the accessors never return null.
     */
    public LlmException(String message, int statusCode, String providerMessage, String rawBody, OptionalLong retryAfterSeconds, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
        this.providerMessage = providerMessage == null ? "" : providerMessage;
        this.rawBody = rawBody == null ? "" : rawBody;
        this.retryAfterSeconds = retryAfterSeconds == null ? OptionalLong.empty() : retryAfterSeconds;
    }

    public int statusCode() {
        return statusCode;
    }

    public String providerMessage() {
        return providerMessage;
    }

    public String rawBody() {
        return rawBody;
    }

    public OptionalLong retryAfterSeconds() {
        return retryAfterSeconds;
    }
}
