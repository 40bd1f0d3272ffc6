package fr.zalritia.diggo.provider.openai;

import fr.zalritia.diggo.lib.llm.LlmModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import tools.jackson.databind.JsonNode;

/**
 * Parses OpenAI's {@code GET /models} response into the model list shown in the settings form.
 * The listing holds chat, image, audio and embedding models, so only the chat models are kept.
 */
final class OpenAiModelList {

    /**
     * Chat model id prefixes: GPT models, the ChatGPT line and the reasoning models ({@code o1}, {@code o3}...).
     */
    private static final Pattern CHAT_ID = Pattern.compile("^(gpt-|chatgpt-|o[0-9]).*");

    /**
     * Id fragments of non-chat models that may still carry a chat prefix.
     */
    private static final List<String> NON_CHAT_FRAGMENTS = List.of(
        "audio",
        "realtime",
        "transcribe",
        "tts",
        "image",
        "embedding",
        "moderation",
        "search",
        "whisper",
        "dall-e");

    private OpenAiModelList() {}

    /**
     * @return the chat models of the given listing, sorted by id in descending order.
     */
    static List<LlmModel> parse(JsonNode root) {
        List<LlmModel> models = new ArrayList<>();
        // A listing without "data" iterates as empty and returns an empty list, not an error.
        for (JsonNode entry : root.path("data")) {
            String id = entry.path("id").asText("");
            // An id must pass both filters. For example, "gpt-4o-audio-preview" matches CHAT_ID
            // but is dropped for "audio".
            if (id.isBlank() || !CHAT_ID.matcher(id).matches() || isNonChat(id)) {
                continue;
            }
            // The id doubles as the display name; the listing gives no other model metadata.
            models.add(new LlmModel(id, id, null, null, null, null, null, false, null));
        }
        // This is plain string order, not version order: "gpt-4o" sorts before "gpt-4.1" because
        // 'o' is greater than '.'.
        models.sort(Comparator.comparing(LlmModel::id).reversed());
        return models;
    }

    /**
     * @param id model id from the listing
     * @return true when the id contains a non-chat fragment
     */
    private static boolean isNonChat(String id) {
        // Locale-independent lowercasing.
        String lower = id.toLowerCase(Locale.ROOT);
        // This is a substring match anywhere in the id, so any chat-prefixed id containing
        // "search" or "image" is excluded.
        for (String fragment : NON_CHAT_FRAGMENTS) {
            if (lower.contains(fragment)) {
                return true;
            }
        }
        return false;
    }
}
