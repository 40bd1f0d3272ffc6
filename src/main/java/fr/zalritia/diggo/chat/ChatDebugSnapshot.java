package fr.zalritia.diggo.chat;

import java.util.List;

/**
 * Structured view of a chat session for the debug popup: a one-line tool
 * summary, a per-tool breakdown, and the raw JSON.
 */
public record ChatDebugSnapshot(String summary, List<ToolCall> toolCalls, String rawJson) {

	public record ToolCall(String id, String name, String arguments, String result) {

		public ToolCall {
			// Nulls become empty strings so shortSummary and the UI can call string methods
			// without checks.
			id = id == null ? "" : id;
			name = name == null ? "" : name;
			arguments = arguments == null ? "" : arguments;
			result = result == null ? "" : result;
		}

		/** Short label for the summary line: the tool name, else its id, else "tool". */
		public String shortSummary() {
			if (name.isBlank()) {
				return id.isBlank() ? "tool" : id;
			}
			return name;
		}
	}

	public ChatDebugSnapshot {
		toolCalls = toolCalls == null ? List.of() : List.copyOf(toolCalls);
		summary = summary == null ? "" : summary;
		// A null raw JSON becomes "[]", the same empty-array text the formatter returns for no
		// messages.
		rawJson = rawJson == null ? "[]" : rawJson;
	}
}
