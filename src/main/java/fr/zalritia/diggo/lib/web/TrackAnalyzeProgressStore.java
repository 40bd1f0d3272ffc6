/*
 * Tracks analysis progress per track as an append-only list of events that pollers read a slice at
 * a time. begin starts a run with a new sequence number and a plan of weighted steps. report,
 * startEssentia and the two finish methods add events only while that run is unfinished, and
 * eventsSince returns events from an index for a matching run sequence. Step percentages never go
 * down within a run. Every public method synchronizes on the one shared instance, and only the 32
 * most recently used tracks are kept.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.mir.AnalysisProgress;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TrackAnalyzeProgressStore {

    public enum Step {
        /**
         * Ordinal order defines what counts as already done in percent(). The weights add up to
         * 100 when all four steps are planned.
         */
        DECODE("decode", 15), MEL("mel", 10), STYLE("style", 50), ESSENTIA("essentia", 25);

        private final String phase;
        private final int weight;

        Step(String phase, int weight) {
            this.phase = phase;
            this.weight = weight;
        }

        public String phase() {
            return phase;
        }

        public int weight() {
            return weight;
        }
    }

    public record Event(String phase, int percent, String title, String error) {
    }

    private static final int MAX_TRACKS = 32;
    private static final TrackAnalyzeProgressStore INSTANCE = new TrackAnalyzeProgressStore();

    private static final class Run {
        final long seq;
        final EnumSet<Step> planned;
        final String title;
        final List<Event> events = new ArrayList<>();
        int lastPercent;
        boolean finished;

        Run(long seq, EnumSet<Step> planned, String title) {
            this.seq = seq;
            this.planned = planned;
            this.title = title;
        }
    }

    /**
     * Access-ordered map, so a get also refreshes a track. Eviction runs only on put, once a 33rd
     * track is added.
     */
    private final Map<String, Run> runs = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Run> eldest) {
            return size() > MAX_TRACKS;
        }
    };
    private long nextSeq;

    public static TrackAnalyzeProgressStore get() {
        return INSTANCE;
    }

    TrackAnalyzeProgressStore() {
    }

    public synchronized void begin(String trackId, String title, boolean effnetRuns, boolean essentiaRuns) {
        // The sequence is global across tracks and starts at 1. A new begin replaces the track's
        // old run, so pollers still holding the old sequence get empty lists.
        var run = new Run(++nextSeq, plan(effnetRuns, essentiaRuns), title);
        runs.put(trackId, run);
        if (!run.planned.isEmpty()) {
            // EnumSet iterates in ordinal order, so the first event is 0% of the earliest planned
            // step.
            appendEvent(run, run.planned.iterator().next(), 0.0);
        }
    }

    public synchronized void report(String trackId, AnalysisProgress.Phase phase, int done, int total) {
        var run = activeRun(trackId);
        if (run == null) return;
        var step = switch (phase) {
            case DECODE -> Step.DECODE;
            case MEL -> Step.MEL;
            case INFER -> Step.STYLE;
        };
        // Phases outside the plan are dropped, such as inference when the effnet steps were not
        // planned.
        if (!run.planned.contains(step)) return;
        double fraction = total > 0 ? (double) done / total : 0.0;
        appendEvent(run, step, fraction);
    }

    public synchronized void startEssentia(String trackId) {
        var run = activeRun(trackId);
        if (run == null || !run.planned.contains(Step.ESSENTIA)) return;
        appendEvent(run, Step.ESSENTIA, 0.0);
    }

    public synchronized void finishSuccess(String trackId) {
        var run = activeRun(trackId);
        if (run == null) return;
        run.finished = true;
        // Bypasses appendEvent, so success always reads 100 even if the last step never reached
        // it.
        run.events.add(new Event("done", 100, run.title, null));
    }

    public synchronized void finishFailure(String trackId, String error) {
        var run = activeRun(trackId);
        if (run == null) return;
        run.finished = true;
        // A failure keeps the last reached percent rather than resetting it.
        run.events.add(new Event("failed", run.lastPercent, run.title, error));
    }

    public synchronized List<Event> eventsSince(String trackId, long runSeq, int fromIndex) {
        var run = runs.get(trackId);
        // A stale sequence or an index already at the end yields an empty list. A negative index
        // is clamped to 0 below.
        if (run == null || run.seq != runSeq || fromIndex >= run.events.size()) {
            return List.of();
        }
        return List.copyOf(run.events.subList(Math.max(0, fromIndex), run.events.size()));
    }

    public synchronized long runSeq(String trackId) {
        var run = runs.get(trackId);
        // 0 never matches a real run, because sequences start at 1.
        return run == null ? 0 : run.seq;
    }

    public synchronized boolean isFinished(String trackId) {
        var run = runs.get(trackId);
        return run != null && run.finished;
    }

    static int percent(EnumSet<Step> planned, Step current, double fraction) {
        if (planned.isEmpty()) return 0;
        double total = 0.0;
        double before = 0.0;
        for (var step : planned) {
            total += step.weight();
            if (step.ordinal() < current.ordinal()) {
                before += step.weight();
            }
        }
        double f = Math.max(0.0, Math.min(1.0, fraction));
        // Example with DECODE, MEL and STYLE planned (total 75) at MEL half done: before is 15, so
        // (15 + 10·0.5)·100/75 = 26.67, which rounds to 27.
        double value = (before + current.weight() * f) * 100.0 / total;
        return (int) Math.max(0L, Math.min(100L, Math.round(value)));
    }

    private static EnumSet<Step> plan(boolean effnetRuns, boolean essentiaRuns) {
        var planned = EnumSet.noneOf(Step.class);
        if (effnetRuns) {
            planned.addAll(EnumSet.of(Step.DECODE, Step.MEL, Step.STYLE));
        }
        if (essentiaRuns) {
            planned.add(Step.ESSENTIA);
        }
        return planned;
    }

    private Run activeRun(String trackId) {
        var run = runs.get(trackId);
        return run != null && !run.finished ? run : null;
    }

    private static void appendEvent(Run run, Step step, double fraction) {
        // Taking the max with lastPercent keeps percentages from going down when a later report
        // has a smaller fraction.
        int percent = Math.max(run.lastPercent, percent(run.planned, step, fraction));
        Event last = run.events.isEmpty() ? null : run.events.getLast();
        // Skips a repeat of the same phase and percent, so frequent reports don't flood the list.
        if (last != null && last.phase().equals(step.phase()) && last.percent() == percent) {
            return;
        }
        run.events.add(new Event(step.phase(), percent, run.title, null));
        run.lastPercent = percent;
    }

    public synchronized void clearForTests() {
        runs.clear();
    }
}
