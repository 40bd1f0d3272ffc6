package fr.zalritia.diggo.lib.llm;

import java.util.List;
import java.util.Objects;

public record LlmMessage(Role role, String content, List<LlmToolCall> toolCalls, String toolCallId) {

    public enum Role {
        SYSTEM,
        USER,
        ASSISTANT,
        TOOL
    }

    /**
     * A null tool call list becomes an empty immutable copy; content and toolCallId are kept as
     * given.
     */
    public LlmMessage {
        toolCalls = toolCalls == null ? List.of() : List.copyOf(toolCalls);
    }

    /**
     * Unlike user(), null content is kept as null here.
     */
    public static LlmMessage system(String content) {
        return new LlmMessage(Role.SYSTEM, content, List.of(), null);
    }

    /** @throws NullPointerException if {@code content} is null */
    public static LlmMessage user(String content) {
        return new LlmMessage(Role.USER, Objects.requireNonNull(content, "content"), List.of(), null);
    }

    /** Assistant turn carrying text only (null content becomes empty string). */
    public static LlmMessage assistantText(String content) {
        return new LlmMessage(Role.ASSISTANT, content == null ? "" : content, List.of(), null);
    }

    /**
     * Content is an empty string rather than null, and a null list throws from List.copyOf.
     */
    public static LlmMessage assistantToolCalls(List<LlmToolCall> toolCalls) {
        return new LlmMessage(Role.ASSISTANT, "", List.copyOf(toolCalls), null);
    }

    /**
     * @throws NullPointerException if {@code toolCallId} is null (a tool result must reference its call;
     *                              null {@code content} is normalized to an empty string)
     */
    public static LlmMessage toolResult(String toolCallId, String content) {
        return new LlmMessage(Role.TOOL, content == null ? "" : content, List.of(),
                Objects.requireNonNull(toolCallId, "toolCallId"));
    }
}
