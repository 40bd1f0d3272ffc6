package fr.zalritia.diggo.chat;

import java.time.Clock;
import java.time.Duration;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * One {@link ChatAvailability} cache per LLM provider, keyed by provider id so
 * different providers never share a status.
 *
 * <p>Provider ids are matched case-insensitively / whitespace-stripped so
 * {@code " OpenRouter "} maps to the {@code openrouter} slot. Unknown ids get
 * a new slot lazily.
 */
public final class ChatAvailabilities {

	/**
	 * Fired when a provider's status <b>transitions</b> between two measured
	 * states (leaving the initial {@code UNKNOWN} state does not fire).
	 */
	@FunctionalInterface
	public interface FlipListener {
		void changed(String providerId, ChatAvailability.Status previous, ChatAvailability.Status current);
	}

	private final Clock clock;
	private final Duration ttl;
	/**
	 * Keys are normalized provider ids. The map is concurrent so lazy creation in of() is safe
	 * from several threads.
	 */
	private final ConcurrentMap<String, ChatAvailability> byProvider = new ConcurrentHashMap<>();
	/**
	 * Volatile so a listener set after slots were created is seen by their callbacks; each slot
	 * reads this field at fire time instead of capturing it.
	 */
	private volatile FlipListener listener;

	public ChatAvailabilities() {
		this(Clock.systemUTC(), Duration.ofSeconds(30));
	}

	ChatAvailabilities(Clock clock, Duration ttl) {
		this.clock = clock;
		this.ttl = ttl;
	}

	/**
	 * The (lazily-created) availability cache for {@code providerId}. The
	 * returned instance is stable across calls.
	 */
	public ChatAvailability of(String providerId) {
		// Strip and lowercase with Locale.ROOT so " OpenRouter " and "openrouter" share one slot
		// whatever the default locale. A null id throws.
		final String id = Objects.requireNonNull(providerId, "providerId").strip().toLowerCase(Locale.ROOT);
		return byProvider.computeIfAbsent(id, this::newAvailability);
	}

	private ChatAvailability newAvailability(String id) {
		final ChatAvailability availability = new ChatAvailability(clock, ttl);
		// The callback is registered once per slot at creation. It adds the provider id so one
		// listener can serve all providers.
		availability.onChange((prev, cur) -> {
			final FlipListener target = listener;
			if (target != null) {
				target.changed(id, prev, cur);
			}
		});
		return availability;
	}

	/** Subscribe to flips across all providers (single consumer). */
	public void onFlip(FlipListener listener) {
		// Replaces any earlier listener; passing null silences notifications.
		this.listener = listener;
	}

	/**
	 * Drop all cached state for every known provider — next
	 * {@link ChatAvailability#cachedOrCheck(Runnable)} probes again. Slots
	 * stay registered so listener wiring survives.
	 */
	public void invalidateAll() {
		byProvider.values().forEach(ChatAvailability::invalidate);
	}
}
