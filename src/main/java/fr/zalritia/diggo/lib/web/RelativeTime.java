package fr.zalritia.diggo.lib.web;

import java.time.Duration;
import java.time.Instant;

/// Relative-time formatting for recency timestamps like "Searched 12 hours ago".
public final class RelativeTime {

	private RelativeTime() {
	}

	/**
	 * Returns a human-readable relative description of the elapsed time between {@code then} and {@code now}.
	 * Future timestamps are treated as "just now" to avoid surprising negative durations.
	 */
	public static String format(Instant then, Instant now) {
		// A future then gives a negative count, which falls into the just-now branch.
		long seconds = Duration.between(then, now).getSeconds();
		if (seconds < 60) {
			return Messages.t("alternatives.web.searched_just_now");
		}
		// Each unit is truncated by integer division. For example, 7199 s gives 119 min, shown as
		// 1 hour; 48 h gives 2 days.
		long minutes = seconds / 60;
		if (minutes < 60) {
			return plural(minutes, "alternatives.web.searched_minutes");
		}
		long hours = minutes / 60;
		if (hours < 24) {
			return plural(hours, "alternatives.web.searched_hours");
		}
		return plural(hours / 24, "alternatives.web.searched_days");
	}

	private static String plural(long count, String key) {
		// A count of 1 uses the "_one" key; every other count is passed to the base key as a
		// string.
		if (count == 1) {
			return Messages.t(key + "_one");
		}
		return Messages.t(key, String.valueOf(count));
	}
}
