/*
 * Caches model lists by key for a fixed time-to-live measured on an injectable clock: put stamps
 * an expiry of now plus ttl, and fresh returns the list only while the clock is still before that
 * expiry. Expired entries stay in the map until the same key is put again.
 */
package fr.zalritia.diggo.chat;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** Short-lived in-memory cache for dynamically loaded model options. */
public final class ChatModelLists {
	public static final Duration DEFAULT_TTL = Duration.ofMinutes(10);

	private final Clock clock;
	private final Duration ttl;
	private final Map<String, Entry> entries = new ConcurrentHashMap<>();

	public ChatModelLists() {
		this(Clock.systemUTC(), DEFAULT_TTL);
	}

	public ChatModelLists(Clock clock, Duration ttl) {
		this.clock = Objects.requireNonNull(clock, "clock");
		this.ttl = Objects.requireNonNull(ttl, "ttl");
	}

	public Instant now() {
		return clock.instant();
	}

	public Optional<ChatService.ModelList> fresh(String key) {
		Entry entry = entries.get(key);
		// The check is strict, so at exactly expiresAt the entry is stale; with a zero ttl a put
		// is never fresh.
		if (entry == null || !now().isBefore(entry.expiresAt())) {
			return Optional.empty();
		}
		return Optional.of(entry.list());
	}

	public void put(String key, ChatService.ModelList list) {
		entries.put(key, new Entry(list, now().plus(ttl)));
	}

	private record Entry(ChatService.ModelList list, Instant expiresAt) {
	}
}
