package fr.zalritia.diggo.core.firststeps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * The "Your first steps" card as the screen reads it: which lessons still apply,
 * which ones are done, the hidden-column switch, the intro answer and the
 * current lesson to offer.
 *
 * @param lessons the lessons on the card (soiree lessons drop when
 *            integration is off)
 * @param done the completed lessons
 * @param hidden the column switch
 * @param introSkipped the first screen's answer
 * @param maintenance where the "Find the moved file" step goes right now
 */
public record FirstStepsProgress(
        List<FirstStepsLesson> lessons,
        Set<FirstStepsLesson> done,
        boolean hidden,
        boolean introSkipped,
        FirstStepsMaintenance maintenance) {

    public FirstStepsProgress {
        // Null lists and sets become empty, and copies keep callers' later changes out of the
        // record.
        lessons = lessons == null ? List.of() : List.copyOf(lessons);
        // Missing-files rather than NOTHING is the null default, so a null never auto-completes
        // the reconnect lesson.
        maintenance = maintenance == null ? FirstStepsMaintenance.MISSING_FILES : maintenance;
        // Copying through an EnumSet drops duplicates before the immutable copy; a null element
        // inside done would throw here.
        Set<FirstStepsLesson> copy = EnumSet.noneOf(FirstStepsLesson.class);
        if (done != null) {
            copy.addAll(done);
        }
        done = Set.copyOf(copy);
    }

    /**
     * Build the progress from a settings snapshot's raw values, keeping only the
     * ids the app knows and, like {@link FirstStepsLesson#available}, dropping the
     * soiree lessons while integration is off. The maintenance target is the
     * missing-files page.
     */
    public static FirstStepsProgress of(Collection<String> doneIds, boolean hidden,
                                        boolean introSkipped, boolean soirees) {
        return of(doneIds, hidden, introSkipped, soirees, FirstStepsMaintenance.MISSING_FILES);
    }

    /**
     * {@link #of(Collection, boolean, boolean, boolean)} with the lesson's
     * current maintenance target (the four-argument form keeps the missing-files
     * page).
     */
    public static FirstStepsProgress of(Collection<String> doneIds, boolean hidden,
                                        boolean introSkipped, boolean soirees,
                                        FirstStepsMaintenance maintenance) {
        // Unknown, blank-padded or null ids are dropped silently through fromId; duplicates
        // collapse in the set.
        Set<FirstStepsLesson> done = EnumSet.noneOf(FirstStepsLesson.class);
        if (doneIds != null) {
            for (String id : doneIds) {
                FirstStepsLesson.fromId(id).ifPresent(done::add);
            }
        }
        // Done may still hold soiree lessons while integration is off; they stay stored but
        // lessons omits them, so counts ignore them.
        return new FirstStepsProgress(FirstStepsLesson.available(soirees), done, hidden, introSkipped, maintenance);
    }

    /**
     * Whether a lesson counts as completed: done when it was recorded or when
     * there is nothing left to do. {@link FirstStepsMaintenance#NOTHING}
     * completes the reconnect lesson by itself.
     */
    public boolean isDone(FirstStepsLesson lesson) {
        // Checks any lesson, including one not on the card; only doneCount and current limit
        // themselves to lessons.
        return done.contains(lesson) || nothingToDo(lesson);
    }

    /**
     * Whether a lesson completed because there is nothing to do, rather than
     * because it was recorded: maintenance is not in the done-set and the
     * maintenance target is {@link FirstStepsMaintenance#NOTHING}.
     */
    public boolean nothingToDo(FirstStepsLesson lesson) {
        return lesson == FirstStepsLesson.MAINTENANCE
                && !done.contains(lesson)
                && maintenance == FirstStepsMaintenance.NOTHING;
    }

    /** How many lessons count as done, including the ones that completed themselves. */
    public int doneCount() {
        // Counts only lessons on the card, so a recorded but hidden soiree lesson never pushes
        // this past total.
        return (int) lessons.stream().filter(this::isDone).count();
    }

    /** How many lessons the card shows. */
    public int total() {
        return lessons.size();
    }

    /** Whether every lesson on the card is done. */
    public boolean allDone() {
        // An empty card gives 0 == 0, so it counts as all done.
        return doneCount() == total();
    }

    /** The first lesson not done yet, which the card offers to start. */
    public Optional<FirstStepsLesson> current() {
        return lessons.stream().filter(lesson -> !isDone(lesson)).findFirst();
    }

    /**
     * Whether the first screen should be shown: only while the column is visible,
     * the intro was not skipped and the first lesson is not done yet.
     */
    public boolean showIntro() {
        // A self-completed lesson is impossible here since only MAINTENANCE can be nothingToDo;
        // this tracks whether IMPROVE_ONE was recorded.
        return !hidden && !introSkipped && !isDone(FirstStepsLesson.IMPROVE_ONE);
    }

    /** The stored form: the done ids, in declaration order. */
    public List<String> doneIds() {
        List<String> out = new ArrayList<>();
        // Walking the enum keeps the stored order stable regardless of when each lesson was
        // completed.
        for (FirstStepsLesson lesson : FirstStepsLesson.values()) {
            if (done.contains(lesson)) {
                out.add(lesson.id());
            }
        }
        return List.copyOf(out);
    }
}
