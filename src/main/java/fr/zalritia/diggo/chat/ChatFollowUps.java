/*
 * Splits model text into the prose answer and up to five follow-up suggestions taken from a
 * ```followups fence. split finds the fence, reads its body first as a JSON array of strings and
 * otherwise as one suggestion per line, then removes the fence from the answer. ensureSuggestions
 * falls back to question lines in the prose when the fence gave nothing. Every list returned
 * publicly is an immutable copy capped at MAX_SUGGESTIONS.
 */
package fr.zalritia.diggo.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Splits the model output into the assistant prose and optional follow-up
 * suggestions encoded in a fenced {@code followups} block (JSON array or lines).
 */
public final class ChatFollowUps {
	public static final int MAX_SUGGESTIONS = 5;

	/**
	 * (?is) makes the match case-insensitive and lets "." span newlines; the lazy group stops at
	 * the first closing fence, so "```followups\n[\"a\"]\n```" captures "[\"a\"]".
	 */
	private static final Pattern FOLLOWUPS_FENCE = Pattern.compile(
			"(?is)```\\s*followups\\s*\\R(.*?)```");

	/** A line ending with a question mark, optionally as a list item. */
	private static final Pattern QUESTION = Pattern.compile("(?m)^(?:[-*]\\s+)?(.+\\?)\\s*$");

	private static final ObjectMapper MAPPER = JsonMapper.builder().build();

	private ChatFollowUps() {
	}

	public record Split(String answer, List<String> suggestions) {
		public Split {
			answer = answer == null ? "" : answer;
			suggestions = suggestions == null ? List.of() : List.copyOf(suggestions);
		}
	}

	/**
	 * Extracts follow-up suggestions from a ```followups fence and returns the
	 * answer without that fence.
	 */
	public static Split split(String raw) {
		if (raw == null || raw.isEmpty()) {
			return new Split("", List.of());
		}
		Matcher m = FOLLOWUPS_FENCE.matcher(raw);
		// Without a fence the whole text is the answer, stripped, with no suggestions.
		if (!m.find()) {
			return new Split(raw.strip(), List.of());
		}
		String body = m.group(1) == null ? "" : m.group(1).strip();
		List<String> suggestions = parseSuggestions(body);
		// replaceAll drops every followups fence from the answer, although only the first fence's
		// body was parsed.
		String answer = FOLLOWUPS_FENCE.matcher(raw).replaceAll("").strip();
		return new Split(answer, suggestions);
	}

	/** Removes the ```followups fence and returns the prose answer only. */
	public static String strip(String text) {
		return split(text).answer();
	}

	/**
	 * When no suggestions were parsed from the fence, derive short suggestions
	 * from question lines in the prose.
	 */
	public static List<String> ensureSuggestions(String answer, List<String> parsed) {
		if (answer == null || answer.isBlank()) {
			return List.of();
		}
		// Suggestions from the fence are used as given, only capped, without the deduplication the
		// fallback applies.
		if (parsed != null && !parsed.isEmpty()) {
			return limit(parsed);
		}
		return fallbackSuggestions(answer);
	}

	static List<String> fallbackSuggestions(String answer) {
		List<String> out = new ArrayList<>();
		for (String q : extractTrailingQuestions(answer)) {
			// Stops once five are kept; addUnique skips case-insensitive duplicates, so "Why?"
			// after "why?" is dropped.
			if (out.size() >= MAX_SUGGESTIONS) {
				break;
			}
			addUnique(out, q);
		}
		return limit(out);
	}

	private static List<String> extractTrailingQuestions(String answer) {
		if (answer == null || answer.isBlank()) {
			return List.of();
		}
		List<String> questions = new ArrayList<>();
		Matcher m = QUESTION.matcher(answer);
		while (m.find()) {
			String q = m.group(1).strip();
			// Length bounds apply after strip: "Why?" (4 chars) is kept, "Ok?" (3) is not.
			if (q.length() >= 4 && q.length() <= 80) {
				questions.add(q);
			}
		}
		return questions;
	}

	private static void addUnique(List<String> out, String suggestion) {
		if (suggestion == null || suggestion.isBlank()) {
			return;
		}
		String needle = suggestion.strip();
		for (String existing : out) {
			if (existing.equalsIgnoreCase(needle)) {
				return;
			}
		}
		out.add(needle);
	}

	private static List<String> parseSuggestions(String body) {
		if (body == null || body.isBlank()) {
			return List.of();
		}
		List<String> fromJson = tryParseJsonArray(body);
		// A JSON array with no non-blank strings falls through to line parsing, so a body of "[]"
		// yields the single suggestion "[]".
		if (!fromJson.isEmpty()) {
			return limit(fromJson);
		}
		List<String> lines = new ArrayList<>();
		for (String line : body.split("\\R")) {
			String t = line.strip();
			if (t.isEmpty()) {
				continue;
			}
			// Only "- " and "* " bullets are removed; numbered items such as "1. Foo" keep their
			// prefix.
			if (t.startsWith("- ") || t.startsWith("* ")) {
				t = t.substring(2).strip();
			}
			if (!t.isEmpty()) {
				lines.add(t);
			}
		}
		return limit(lines);
	}

	private static List<String> tryParseJsonArray(String body) {
		try {
			JsonNode node = MAPPER.readTree(body);
			if (node == null || !node.isArray()) {
				return List.of();
			}
			List<String> out = new ArrayList<>();
			for (JsonNode el : node) {
				// Numbers, objects and other non-string elements are skipped.
				if (el != null && el.isTextual()) {
					String t = el.asText().strip();
					if (!t.isEmpty()) {
						out.add(t);
					}
				}
			}
			return out;
		} catch (Exception e) {
			return List.of();
		}
	}

	private static List<String> limit(List<String> suggestions) {
		if (suggestions.size() <= MAX_SUGGESTIONS) {
			return List.copyOf(suggestions);
		}
		return List.copyOf(suggestions.subList(0, MAX_SUGGESTIONS));
	}
}
