package fr.zalritia.diggo.chat;

import fr.zalritia.diggo.lib.llm.LlmMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One Chat conversation: the LLM message history (system prompt, user turns, tool calls and
 * results) and the provider that answered its latest turn.
 */
public final class ChatSession {

    private final String id;
    /**
     * Guarded by this; every access goes through a synchronized method.
     */
    private final List<LlmMessage> messages = new ArrayList<>();
    /**
     * Volatile so the web thread that renders the answer label sees the id set by the turn.
     */
    private volatile String providerId;

    public ChatSession(String id) {
        this.id = Objects.requireNonNull(id, "id");
    }

    public String id() {
        return id;
    }

    /** Snapshot of the history, oldest first. */
    public synchronized List<LlmMessage> messages() {
        // The copy lets callers iterate without holding the lock while a turn appends.
        return List.copyOf(messages);
    }

    public synchronized void append(LlmMessage message) {
        messages.add(Objects.requireNonNull(message, "message"));
    }

    /** Drops the whole history; the next turn starts again with the system prompt. */
    public synchronized void clear() {
        messages.clear();
        // A cleared session has no answering provider until its next turn.
        providerId = null;
    }

    /** Id of the LLM provider that answered the latest turn, or null before the first turn. */
    public String providerId() {
        return providerId;
    }

    public void providerId(String providerId) {
        this.providerId = providerId;
    }
}
