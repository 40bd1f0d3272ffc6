/*
 * Turns chat message lists into debug views: a pretty-printed JSON array with one element per
 * message, tool calls paired with their results, a one-line tool summary, and HTML with each JSON
 * token wrapped in a styled span. snapshot builds all three from one message list. Note that
 * toolSummary runs extractToolCalls again on the same list, so the pairing is done twice. Every
 * parse and pretty-print goes through the single shared static mapper. The HTML path first
 * pretty-prints through that mapper and then scans the output, so the highlighter only ever sees
 * the mapper's own layout.
 */
package fr.zalritia.diggo.chat;

import fr.zalritia.diggo.lib.llm.LlmMessage;
import fr.zalritia.diggo.lib.llm.LlmToolCall;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Turns a {@link ChatSession} into human-readable, pretty-printed JSON for the
 * debug popup. Every message stays its own JSON element.
 */
public final class ChatDebugFormatter {

	private static final ObjectMapper MAPPER = JsonMapper.builder().build();

	private ChatDebugFormatter() {}

	/** Pretty-printed conversation (system, user, assistant, tool messages). */
	public static String formatSession(ChatSession session) {
		if (session == null) {
			return "[]";
		}
		return formatMessages(session.messages());
	}

	/**
	 * Debug popup model: a short tool summary line, a structured tool-call
	 * breakdown and the raw per-message JSON.
	 */
	public static ChatDebugSnapshot snapshot(ChatSession session) {
		// A null session becomes an empty list, so the snapshot reads "No tools called", has no
		// tool calls, and its raw JSON is "[]".
		final List<LlmMessage> messages = session == null ? List.of() : session.messages();
		return new ChatDebugSnapshot(
				toolSummary(messages),
				extractToolCalls(messages),
				formatMessages(messages));
	}

	/** Pretty-printed, per-message JSON array of any message list. */
	public static String formatMessages(List<LlmMessage> messages) {
		final ArrayNode root = MAPPER.createArrayNode();
		if (messages == null) {
			return "[]";
		}
		for (LlmMessage m : messages) {
			final ObjectNode n = root.addObject();
			n.put("role", m.role().name());
			// Null or blank content is left out, so an assistant turn that only calls tools shows
			// just its role and toolCalls.
			if (m.content() != null && !m.content().isBlank()) {
				putJsonOrText(n, "content", m.content());
			}
			if (m.toolCallId() != null) {
				n.put("toolCallId", m.toolCallId());
			}
			if (m.toolCalls() != null && !m.toolCalls().isEmpty()) {
				final ArrayNode calls = n.putArray("toolCalls");
				for (LlmToolCall c : m.toolCalls()) {
					final ObjectNode call = calls.addObject();
					call.put("id", c.id());
					call.put("name", c.name());
					putJsonOrText(call, "arguments", c.argumentsJson());
				}
			}
		}
		// If serialization fails, the popup gets a one-element array holding the error message
		// instead of an exception.
		try {
			return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(root);
		} catch (Exception e) {
			return "[\"debug format failed: " + e.getMessage() + "\"]";
		}
	}

	/**
	 * Embeds JSON payloads as real objects when they already parse as JSON,
	 * otherwise as plain text strings.
	 */
	static void putJsonOrText(ObjectNode node, String field, String raw) {
		if (raw == null) {
			return;
		}
		final String trimmed = raw.strip();
		// Only text starting with "{" or "[" is tried as JSON, so content such as "42" or "true"
		// stays a string. If parsing fails, the original untrimmed text is stored.
		if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
			try {
				node.set(field, MAPPER.readTree(trimmed));
				return;
			} catch (Exception ignored) {
				// not valid JSON: fall through to plain text
			}
		}
		node.put(field, raw);
	}

	/**
	 * Collects each tool invocation (assistant {@code tool_calls}) and its
	 * matching tool result message (by {@code toolCallId}).
	 */
	static List<ChatDebugSnapshot.ToolCall> extractToolCalls(List<LlmMessage> messages) {
		if (messages == null || messages.isEmpty()) {
			return List.of();
		}
		// byId lets a later TOOL message find its call and fill in the result. ordered keeps the
		// order in which calls appear. For example, calls a(id1) and b(id2) followed by results
		// for id2 and then id1 give a, b, each with its result. A result for an unknown id9 is
		// appended third with the name "(result)".
		final Map<String, MutableTool> byId = new LinkedHashMap<>();
		final List<MutableTool> ordered = new ArrayList<>();
		for (LlmMessage m : messages) {
			if (m.role() == LlmMessage.Role.ASSISTANT && m.toolCalls() != null) {
				for (LlmToolCall c : m.toolCalls()) {
					final MutableTool mt = new MutableTool(
							c.id() == null ? "" : c.id(),
							c.name() == null ? "" : c.name(),
							c.argumentsJson() == null ? "" : c.argumentsJson(),
							"");
					ordered.add(mt);
					// A call with a blank id is still listed but can never receive a result. If
					// two calls share an id, the later call takes over the mapping.
					if (c.id() != null && !c.id().isBlank()) {
						byId.put(c.id(), mt);
					}
				}
			} else if (m.role() == LlmMessage.Role.TOOL && m.toolCallId() != null) {
				final MutableTool mt = byId.get(m.toolCallId());
				if (mt != null) {
					// A second result for the same id overwrites the first. Because orphans are
					// also registered in byId, a repeated orphan id updates that orphan instead of
					// adding a new entry.
					mt.result = m.content() == null ? "" : m.content();
				} else {
					// Orphaned result — still surface it so nothing is lost.
					final MutableTool orphan = new MutableTool(m.toolCallId(), "(result)", "",
							m.content() == null ? "" : m.content());
					ordered.add(orphan);
					byId.put(m.toolCallId(), orphan);
				}
			}
		}
		return ordered.stream()
				.map(mt -> new ChatDebugSnapshot.ToolCall(mt.id, mt.name, mt.arguments, mt.result))
				.toList();
	}

	static String toolSummary(List<LlmMessage> messages) {
		final List<ChatDebugSnapshot.ToolCall> calls = extractToolCalls(messages);
		if (calls.isEmpty()) {
			return "No tools called";
		}
		final String names = calls.stream()
				.map(ChatDebugSnapshot.ToolCall::shortSummary)
				.collect(Collectors.joining(", "));
		// For example, tools named search and play give "Called 2 tools: search, play", and a
		// single call drops the plural "s".
		return "Called " + calls.size() + " tool" + (calls.size() == 1 ? "" : "s") + ": " + names;
	}

	/**
	 * Pretty-prints {@code raw} when it is JSON; otherwise returns {@code raw}
	 * unchanged.
	 */
	public static String prettyJson(String raw) {
		if (raw == null || raw.isBlank()) {
			return "";
		}
		final String trimmed = raw.strip();
		// Unlike putJsonOrText, any text is tried as JSON here, so "42" also parses. On failure
		// the original, unstripped text is returned.
		try {
			final JsonNode node = MAPPER.readTree(trimmed);
			return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(node);
		} catch (Exception e) {
			return raw;
		}
	}

	/**
	 * Pretty-prints {@code raw} JSON and wraps tokens in {@code <span>} elements
	 * (keys, strings, numbers, booleans, null, punctuation) for the debug panel.
	 * Falls back to HTML-escaped plain text when {@code raw} is not valid JSON.
	 */
	public static String highlightJsonHtml(String raw) {
		if (raw == null || raw.isBlank()) {
			return "";
		}
		final String pretty;
		try {
			final JsonNode tree = MAPPER.readTree(raw.strip());
			pretty = MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(tree);
		} catch (Exception e) {
			return escapeHtml(raw);
		}
		return highlightPrettyJson(pretty);
	}

	/** Syntax-highlights Jackson pretty-printed JSON. */
	static String highlightPrettyJson(String pretty) {
		final StringBuilder out = new StringBuilder(pretty.length() * 2);
		// This is a single pass over the pretty-printed text, not a parser. The stack holds true
		// for each open object and false for each open array, and expectKey says whether the next
		// string can be a key.
		final Deque<Boolean> objectContext = new ArrayDeque<>();
		boolean expectKey = false;
		int i = 0;
		final int n = pretty.length();
		while (i < n) {
			final char c = pretty.charAt(i);
			if (c == '"') {
				final int start = i;
				i++;
				while (i < n) {
					final char d = pretty.charAt(i);
					// A backslash skips the escaped character too, so \" does not end the literal.
					if (d == '\\') {
						i += 2;
						continue;
					}
					if (d == '"') {
						i++;
						break;
					}
					i++;
				}
				final String lit = pretty.substring(start, i);
				int j = i;
				while (j < n && Character.isWhitespace(pretty.charAt(j))) {
					j++;
				}
				// A string counts as a key only while a key is expected and its next non-space
				// character is a colon. For {"a" : "b"}, "a" becomes json-key and "b" becomes
				// json-string, because the colon clears expectKey.
				final boolean isKey = expectKey && j < n && pretty.charAt(j) == ':';
				out.append("<span class=\"").append(isKey ? "json-key" : "json-string").append("\">")
						.append(escapeHtml(lit))
						.append("</span>");
				if (isKey) {
					expectKey = false;
				}
				continue;
			}
			if (c == '{') {
				objectContext.push(true);
				expectKey = true;
				appendPunct(out, c);
				i++;
				continue;
			}
			if (c == '[') {
				objectContext.push(false);
				expectKey = false;
				appendPunct(out, c);
				i++;
				continue;
			}
			if (c == '}' || c == ']') {
				if (!objectContext.isEmpty()) {
					objectContext.pop();
				}
				// After a container closes, expectKey follows the enclosing container. Inside an
				// object a comma turns it back on, inside an array it stays off.
				expectKey = !objectContext.isEmpty() && Boolean.TRUE.equals(objectContext.peek());
				appendPunct(out, c);
				i++;
				continue;
			}
			if (c == ',') {
				expectKey = !objectContext.isEmpty() && Boolean.TRUE.equals(objectContext.peek());
				appendPunct(out, c);
				i++;
				continue;
			}
			if (c == ':') {
				expectKey = false;
				appendPunct(out, c);
				i++;
				continue;
			}
			if (Character.isDigit(c) || c == '-') {
				final int start = i;
				i++;
				while (i < n) {
					final char d = pretty.charAt(i);
					// Digits, '.', 'e', 'E', '+' and '-' continue a number, so "-1.5e+3" becomes
					// one span.
					if (Character.isDigit(d) || d == '.' || d == 'e' || d == 'E' || d == '+' || d == '-') {
						i++;
					} else {
						break;
					}
				}
				out.append("<span class=\"json-number\">")
						.append(escapeHtml(pretty.substring(start, i)))
						.append("</span>");
				continue;
			}
			if (startsWithWord(pretty, i, "true") || startsWithWord(pretty, i, "false")) {
				// At this point the word is known to be true or false, so its first letter decides
				// the length: 4 or 5.
				final int len = pretty.charAt(i) == 't' ? 4 : 5;
				out.append("<span class=\"json-boolean\">")
						.append(pretty, i, i + len)
						.append("</span>");
				i += len;
				continue;
			}
			if (startsWithWord(pretty, i, "null")) {
				out.append("<span class=\"json-null\">null</span>");
				i += 4;
				continue;
			}
			// Whitespace and any other unmatched character are copied through as-is.
			out.append(c);
			i++;
		}
		return out.toString();
	}

	private static void appendPunct(StringBuilder out, char c) {
		out.append("<span class=\"json-punct\">").append(c).append("</span>");
	}

	private static boolean startsWithWord(String s, int i, String word) {
		if (i + word.length() > s.length()) {
			return false;
		}
		if (!s.regionMatches(i, word, 0, word.length())) {
			return false;
		}
		final int end = i + word.length();
		// The word must not be followed by a letter or digit, so a longer token that merely starts
		// with "null" is not matched.
		return end >= s.length() || !Character.isLetterOrDigit(s.charAt(end));
	}

	public static String escapeHtml(String value) {
		if (value == null) {
			return "";
		}
		return value
				.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;");
	}

	/**
	 * result is mutable so a later TOOL message can fill it in. Each entry becomes an immutable
	 * ToolCall at the end.
	 */
	private static final class MutableTool {
		final String id;
		final String name;
		final String arguments;
		String result;

		MutableTool(String id, String name, String arguments, String result) {
			this.id = id;
			this.name = name;
			this.arguments = arguments;
			this.result = result;
		}
	}
}
