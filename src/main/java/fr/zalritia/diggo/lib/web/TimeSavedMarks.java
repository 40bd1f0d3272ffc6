package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.timesaved.TimeSavedAction;
import fr.zalritia.diggo.core.timesaved.TimeSavedTracker;

import io.javalin.http.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Records per-request {@link TimeSavedAction} marks and turns them into time-saved
 * credit at response time, with at most one celebratory toast per request (≥ 5 min).
 *
 * <p>A mark is recorded while the handler still runs, but the request can still
 * fail afterwards. {@link #afterRequest} therefore credits only responses with a
 * 2xx/3xx status. Marks live in a request attribute until then.
 */
final class TimeSavedMarks {

    /** Request-scoped attribute holding the pending marks. */
    static final String ATTRIBUTE = "diggo.timeSaved.marks";

    record Mark(TimeSavedAction action, int count) {}

    private TimeSavedMarks() {}

    static void mark(Context ctx, TimeSavedAction action, int count) {
        // Non-positive counts are dropped so they can never lower the credited total.
        if (ctx == null || action == null || count <= 0) return;
        List<Mark> marks = ctx.attribute(ATTRIBUTE);
        if (marks == null) {
            marks = new ArrayList<>();
            ctx.attribute(ATTRIBUTE, marks);
        }
        marks.add(new Mark(action, count));
    }

    /** Terminal-status hook: commits pending marks on 2xx/3xx. */
    static void afterRequest(Context ctx, TimeSavedTracker tracker) {
        List<Mark> marks = ctx.attribute(ATTRIBUTE);
        if (marks == null || marks.isEmpty()) return;
        commit(ctx.statusCode(), marks, tracker);
    }

    /**
     * Persists {@code marks} when {@code status} is a success (or redirect) response,
     * then offers a celebratory toast if the request crossed the threshold. Returns
     * the credited seconds (0 when nothing was recorded). Package-private with an
     * injectable tracker for tests.
     */
    static long commit(int status, List<Mark> marks, TimeSavedTracker tracker) {
        if (tracker == null || marks == null || marks.isEmpty()) return 0L;
        // Only 2xx and 3xx statuses earn credit; a handler that marked work and then failed gets
        // nothing.
        if (status < 200 || status >= 400) return 0L;
        long gained = 0L;
        for (Mark mark : marks) {
            gained += tracker.record(mark.action(), mark.count());
        }
        // Toast threshold: 5 minutes.
        if (gained >= 300L) {
            Map<String, Object> toast = new LinkedHashMap<>();
            toast.put("type", "time_saved");
            toast.put("message", TimeSavedView.toastMessage(gained));
            toast.put("tone", "success");
            BackgroundToastQueue.offer(toast);
        }
        return gained;
    }
}
