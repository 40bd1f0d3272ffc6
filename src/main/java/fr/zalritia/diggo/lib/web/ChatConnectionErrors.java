/*
 * Turns a chat failure into the provider's message, or a generic one when the provider gave none,
 * plus a hint chosen from the HTTP status. userText joins the two with a space, or returns the
 * message alone when the hint is empty.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.llm.LlmErrors;
import fr.zalritia.diggo.llm.LlmFailure;

/** Maps chat LLM failures to short, actionable user messages. */
final class ChatConnectionErrors {

    private ChatConnectionErrors() {}

    /** A classified failure: the short provider line plus an actionable next-step hint. */
    record Failure(String message, String hint, String detail) {}

    static Failure describe(Throwable failure) {
        LlmFailure llm = LlmErrors.describe(failure);
        String message = llm.providerMessage().isEmpty()
                ? Messages.t("settings.chat.error.generic")
                : llm.providerMessage();
        return new Failure(message, hint(llm), llm.detail());
    }

    static String userText(Failure failure) {
        return failure.hint().isEmpty()
                ? failure.message()
                : failure.message() + " " + failure.hint();
    }

    private static String hint(LlmFailure llm) {
        // A 429 with a retry-after value gets a hint naming the seconds, e.g. 30; a 429 without
        // one falls through to the plain rate-limit hint.
        if (llm.statusCode() == 429 && llm.retryAfterSeconds().isPresent()) {
            return Messages.t(
                    "settings.chat.hint.rate_limit_retry", String.valueOf(llm.retryAfterSeconds().getAsLong()));
        }
        return hintForStatus(llm.statusCode());
    }

    static String hintForStatus(int status) {
        // Status 0 gets the unreachable hint; any status not handled below, such as 400, gets an
        // empty hint.
        if (status == 0) {
            return Messages.t("settings.chat.hint.unreachable");
        }
        if (status == 401 || status == 403) {
            return Messages.t("settings.chat.hint.auth");
        }
        if (status == 404) {
            return Messages.t("settings.chat.hint.model");
        }
        if (status == 429) {
            return Messages.t("settings.chat.hint.rate_limit");
        }
        // Both bounds are inclusive, so every 5xx code shares one server hint.
        if (status >= 500 && status <= 599) {
            return Messages.t("settings.chat.hint.server");
        }
        return "";
    }

    /** Map a test-connection failure to a short inline message. */
    static String userVisibleTestFailure(String rawExceptionMessage) {
        String provider = LlmErrors.providerMessage(rawExceptionMessage);
        return provider.isEmpty() ? Messages.t("settings.chat.error.generic") : provider;
    }
}
