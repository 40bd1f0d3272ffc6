/*
 * One completion result: either text, which ends the turn with stop true, or tool calls, with stop
 * false.
 */
package fr.zalritia.diggo.lib.llm;

import java.util.List;

public record LlmResponse(String assistantText, List<LlmToolCall> toolCalls, boolean stop) {

    /**
     * After this step the text is never null and the tool-call list is an immutable copy.
     */
    public LlmResponse {
        assistantText = assistantText == null ? "" : assistantText;
        toolCalls = toolCalls == null ? List.of() : List.copyOf(toolCalls);
    }

    public static LlmResponse text(String assistantText) {
        return new LlmResponse(assistantText, List.of(), true);
    }

    public static LlmResponse toolCalls(List<LlmToolCall> toolCalls) {
        return new LlmResponse("", List.copyOf(toolCalls), false);
    }
}
