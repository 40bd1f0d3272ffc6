package fr.zalritia.diggo.core.timesaved;

import java.time.Instant;

/**
 * One increment of the time saved: {@code count} occurrences of {@code action}, valued at
 * {@code count * TimeSavedReferences.secondsSaved(action)} seconds.
 *
 * @param at      when the gesture was recorded
 * @param action  what Diggo handled
 * @param count   how many times, at least 1
 * @param seconds the value of these occurrences, according to the reference at recording time
 */
public record TimeSavedEntry(Instant at, TimeSavedAction action, int count, long seconds) {
}
