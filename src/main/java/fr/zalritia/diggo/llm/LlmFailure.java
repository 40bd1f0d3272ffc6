package fr.zalritia.diggo.llm;

import java.util.OptionalLong;

/**
 * User-facing classification of an LLM call failure, as produced by {@link LlmErrors#describe}.
 *
 * @param statusCode           HTTP status code, {@code 0} for a transport failure, or
 *                             {@link LlmErrors#UNKNOWN_STATUS} when the failure is not an
 *                             LLM request failure.
 * @param providerMessage      the short human message extracted from the provider's reply;
 *                             safe to show on a single line. May be empty when no provider
 *                             message was available.
 * @param retryAfterSeconds    the parsed {@code Retry-After} value in <em>seconds</em>, when the
 *                             server supplied one as a positive or zero integer;
 *                             {@link OptionalLong#empty()} otherwise (absent, non-numeric, or
 *                             negative).
 * @param detail               the full per-error detail (status + provider message + raw body
 *                             for HTTP failures, otherwise the failure message).
 */
public record LlmFailure(int statusCode, String providerMessage, OptionalLong retryAfterSeconds,
                         String detail) {
}
