package fr.zalritia.diggo.core.timesaved;

import java.io.IOException;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The time saved: sums the manual gestures Diggo takes off the operator's hands.
 *
 * <p>The recorder persists at each call.
 */
public final class TimeSavedTracker {

    private static final Logger log = LoggerFactory.getLogger(TimeSavedTracker.class);

    private final TimeSavedStore store;
    private final Clock clock;
    private final ZoneId zone;

    /** Guarded by {@code this}; loaded on first use. */
    private List<TimeSavedEntry> entries;

    public TimeSavedTracker(TimeSavedStore store, Clock clock, ZoneId zone) {
        this.store = store;
        this.clock = clock;
        this.zone = zone;
    }

    /** Tracker on the shared store, real clock, the local zone. */
    public static TimeSavedTracker system() {
        return new TimeSavedTracker(TimeSavedStore.get(), Clock.systemDefaultZone(),
                ZoneId.systemDefault());
    }

    /**
     * Notes {@code count} occurrences of {@code action} and persists them.
     *
     * @return the seconds saved by this call — or 0 when no action is given or the count is
     *     not positive
     */
    public synchronized long record(TimeSavedAction action, int count) {
        if (action == null || count <= 0) {
            return 0L;
        }
        // The widening to long before multiplying keeps a large count from overflowing: 90 × 50
        // 000 000 needs more than an int.
        long seconds = TimeSavedReferences.secondsSaved(action) * (long) count;
        Instant now = clock.instant();
        List<TimeSavedEntry> next = new ArrayList<>();
        // Entries older than 56 days are dropped only when a new one is recorded; loading and
        // reading the week never prune.
        Instant oldest = now.minus(Duration.ofDays(TimeSavedReferences.RETENTION_DAYS));
        for (TimeSavedEntry kept : entries()) {
            if (!kept.at().isBefore(oldest)) {
                next.add(kept);
            }
        }
        next.add(new TimeSavedEntry(now, action, count, seconds));
        // Memory is updated before saving, so a failed save still counts this call and the next
        // successful save writes it.
        entries = next;
        try {
            store.save(next);
        } catch (IOException e) {
            // The in-memory entries keep counting; the next save tries again.
            log.warn("Could not save the time saved counter: {}", e.getMessage());
            log.debug("Time saved save failure", e);
        }
        log.debug("Time saved: {} \u00d7 {} \u2248 {} s", count, action.id(), seconds);
        return seconds;
    }

    /** The current week, Monday through Sunday in the tracker's zone. */
    public synchronized TimeSavedWeek thisWeek() {
        // Monday 00:00 in the tracker's zone, not UTC: on a Sunday, previousOrSame goes back six
        // days.
        Instant monday = clock.instant().atZone(zone).toLocalDate()
                .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                .atStartOfDay(zone).toInstant();
        // EnumMap iterates in constant order, which gives the lines their report display order.
        Map<TimeSavedAction, long[]> sums = new EnumMap<>(TimeSavedAction.class);
        long total = 0;
        for (TimeSavedEntry entry : entries()) {
            if (entry.at().isBefore(monday)) {
                continue;
            }
            long[] sum = sums.computeIfAbsent(entry.action(), a -> new long[2]);
            sum[0] += entry.count();
            sum[1] += entry.seconds();
            total += entry.seconds();
        }
        List<TimeSavedWeek.Line> lines = new ArrayList<>();
        for (var e : sums.entrySet()) {
            // The count is capped at Integer.MAX_VALUE instead of wrapping to a negative number.
            lines.add(new TimeSavedWeek.Line(e.getKey(), (int) Math.min(Integer.MAX_VALUE, e.getValue()[0]),
                    e.getValue()[1]));
        }
        return new TimeSavedWeek(total, lines);
    }

    private List<TimeSavedEntry> entries() {
        if (entries == null) {
            entries = new ArrayList<>(store.load());
        }
        return entries;
    }
}
