/*
 * Keeps each web chat session's messages in a concurrent map keyed by session id. Writes go
 * through compute, which stores a fresh list each time, and reads return an immutable snapshot, so
 * callers never hold the stored list. replaceConfirm swaps a pending confirmation entry for its
 * outcome. When the message just before that entry is an assistant message that reads like a
 * request to confirm, it removes that message too. clear forgets the session.
 */
package fr.zalritia.diggo.lib.web;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server-side transcript for the chat web UI, kept in memory per session.
 */
public final class ChatUiHistory {

	private final Map<String, List<ChatWebHandler.ChatUiMessage>> bySession = new ConcurrentHashMap<>();

	public List<ChatWebHandler.ChatUiMessage> messages(String sessionId) {
		Objects.requireNonNull(sessionId, "sessionId");
		List<ChatWebHandler.ChatUiMessage> list = bySession.get(sessionId);
		// A session with no history reads as an empty list, not null.
		return list == null ? List.of() : List.copyOf(list);
	}

	public void append(String sessionId, ChatWebHandler.ChatUiMessage... messages) {
		Objects.requireNonNull(sessionId, "sessionId");
		if (messages == null || messages.length == 0) {
			return;
		}
		bySession.compute(sessionId, (id, existing) -> {
			List<ChatWebHandler.ChatUiMessage> next = existing == null ? new ArrayList<>() : new ArrayList<>(existing);
			for (ChatWebHandler.ChatUiMessage m : messages) {
				// Null entries are skipped; a call with only nulls still stores an empty list for
				// the session.
				if (m != null) {
					next.add(m);
				}
			}
			return next;
		});
	}

	public void appendAll(String sessionId, List<ChatWebHandler.ChatUiMessage> messages) {
		if (messages == null || messages.isEmpty()) {
			return;
		}
		append(sessionId, messages.toArray(ChatWebHandler.ChatUiMessage[]::new));
	}

	public void replaceConfirm(String sessionId, String pendingId, ChatWebHandler.ChatUiMessage replacement) {
		Objects.requireNonNull(sessionId, "sessionId");
		Objects.requireNonNull(pendingId, "pendingId");
		Objects.requireNonNull(replacement, "replacement");
		// A session with no history is left absent; nothing is created for it.
		bySession.computeIfPresent(sessionId, (id, existing) -> {
			List<ChatWebHandler.ChatUiMessage> next = new ArrayList<>(existing.size());
			for (ChatWebHandler.ChatUiMessage m : existing) {
				if ("confirm".equals(m.role()) && pendingId.equals(m.pendingId())) {
					// The ask is removed only when it is directly before the confirm entry in the
					// list being rebuilt.
					if (!next.isEmpty()) {
						ChatWebHandler.ChatUiMessage prev = next.get(next.size() - 1);
						if ("assistant".equals(prev.role()) && isConfirmAsk(prev.text())) {
							next.remove(next.size() - 1);
						}
					}
					next.add(replacement);
				} else {
					next.add(m);
				}
			}
			return next;
		});
	}

	static boolean isConfirmAsk(String text) {
		if (text == null || text.isBlank()) {
			return false;
		}
		// Lower-casing uses the default locale, and the phrases cover both English and French
		// wording.
		String lower = text.toLowerCase();
		return lower.contains("click confirm")
				|| lower.contains("cliquant sur")
				|| lower.contains("confirmer")
				|| lower.contains("confirm in diggo")
				|| lower.contains("\"confirm\"");
	}

	public void clear(String sessionId) {
		Objects.requireNonNull(sessionId, "sessionId");
		bySession.remove(sessionId);
	}
}
