package fr.zalritia.diggo.core.firststeps;

import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.FirstStepsSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persists the "Your first steps" card state in {@code DiggoSettings.firstSteps}
 * and keeps the lessons completed during this run for the finish screen.
 * <p>
 * Thread usage: the public state-changing methods are synchronized, and the
 * pending list is a synchronized "take and reset".
 */
public final class FirstStepsTracker {

    private static final Logger log = LoggerFactory.getLogger(FirstStepsTracker.class);

    /** Writes the settings back. */
    @FunctionalInterface
    public interface Saver {
        void save(DiggoSettings settings) throws IOException;
    }

    private final Supplier<DiggoSettings> settings;
    private final Saver saver;
    private final BooleanSupplier soirees;
    /**
     * Insertion-ordered set: the finish screen sees lessons in completion order, each once.
     */
    private final Set<FirstStepsLesson> justCompleted = new LinkedHashSet<>();
    /** Where the maintenance lesson's button goes; re-resolved before each snapshot. */
    private volatile Supplier<FirstStepsMaintenance> maintenance = () -> FirstStepsMaintenance.MISSING_FILES;

    /**
     * @param settings the settings holder
     * @param saver the persistence hook
     * @param soirees whether soirée integration is switched on, read live
     *                (null means on)
     */
    public FirstStepsTracker(Supplier<DiggoSettings> settings, Saver saver, BooleanSupplier soirees) {
        this.settings = settings;
        this.saver = saver;
        // A null supplier means integration on, so soiree lessons stay on the card.
        this.soirees = soirees != null ? soirees : () -> true;
    }

    /**
     * Wire the source of the maintenance lesson's target route, re-read before
     * each {@link #progress()} snapshot.
     *
     * @param maintenance the target-kind source, null for missing files
     */
    public void setMaintenance(Supplier<FirstStepsMaintenance> maintenance) {
        this.maintenance = maintenance != null ? maintenance : () -> FirstStepsMaintenance.MISSING_FILES;
    }

    /** The current snapshot, built from the settings as they are now. */
    public synchronized FirstStepsProgress progress() {
        FirstStepsSettings fs = firstSteps();
        // A reconnect already recorded stays done whatever the counts say now.
        FirstStepsMaintenance kind = fs.getDone().contains(FirstStepsLesson.MAINTENANCE.id())
                ? FirstStepsMaintenance.MISSING_FILES
                : maintenance.get();
        return FirstStepsProgress.of(fs.getDone(), fs.isHidden(), fs.isIntroSkipped(), soirees.getAsBoolean(),
                kind);
    }

    /**
     * Mark a lesson completed: records it, queues it for the finish screen when
     * the column is visible, and persists. A no-op for an already-done lesson.
     *
     * @param lesson the completed lesson (null is ignored)
     * @return whether something changed
     */
    public synchronized boolean complete(FirstStepsLesson lesson) {
        if (lesson == null) {
            return false;
        }
        FirstStepsSettings fs = firstSteps();
        // Duplicates are checked against the stored ids, so a repeated detection neither re-saves
        // nor re-queues the lesson.
        if (fs.getDone().contains(lesson.id())) {
            return false;
        }
        // A fresh list is set back rather than changing the one the settings returned.
        List<String> done = new ArrayList<>(fs.getDone());
        done.add(lesson.id());
        fs.setDone(done);
        // A hidden column has nothing to celebrate.
        if (!fs.isHidden()) {
            justCompleted.add(lesson);
        }
        // The in-memory settings already hold the change, so a failed save leaves it applied for
        // this run and only the disk copy is behind.
        save();
        DiggoLog.info(log, DiggoLog.Kind.SETTINGS, "First steps lesson done: {}", lesson.id());
        return true;
    }

    /**
     * Flip the hidden flag, persisting at once.
     *
     * @param hidden the column should stay hidden
     */
    public synchronized void setHidden(boolean hidden) {
        FirstStepsSettings fs = firstSteps();
        if (hidden) {
            // Pending celebrations are dropped when the card is hidden.
            justCompleted.clear();
        }
        if (fs.isHidden() == hidden) {
            return;
        }
        fs.setHidden(hidden);
        save();
        DiggoLog.info(log, DiggoLog.Kind.SETTINGS,
                hidden ? "First steps column hidden" : "First steps column shown");
    }

    /** Mark the welcome screen answered, persisting at once. */
    public synchronized void skipIntro() {
        FirstStepsSettings fs = firstSteps();
        if (fs.isIntroSkipped()) {
            return;
        }
        fs.setIntroSkipped(true);
        save();
    }

    /** Take the lessons completed since the last take (the finish screen's input). */
    public synchronized List<FirstStepsLesson> drainJustCompleted() {
        // Copy then clear under the same lock, so a concurrent completion lands in exactly one
        // take.
        List<FirstStepsLesson> out = List.copyOf(justCompleted);
        justCompleted.clear();
        return out;
    }

    private FirstStepsSettings firstSteps() {
        return settings.get().getFirstSteps();
    }

    private void save() {
        try {
            // Saves the whole settings object as the supplier returns it now, not only the
            // first-steps part.
            saver.save(settings.get());
        } catch (IOException e) {
            // IO failures are logged and swallowed; callers see success and complete still returns
            // true.
            log.warn("Could not save the first steps progress: {}", e.getMessage());
            log.debug("First steps save failure", e);
        }
    }
}
