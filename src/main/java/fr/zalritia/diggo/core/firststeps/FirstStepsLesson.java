package fr.zalritia.diggo.core.firststeps;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The lessons the "Your first steps" card walks a new customer through, in card
 * order: improve a track, find the file that moved, build a soiree, put it on a
 * USB.
 * <p>
 * This enum carries the lesson's identity (the id persisted in the settings) and
 * whether it needs soiree integration.
 *
 * @see FirstStepsDetector
 */
public enum FirstStepsLesson {

    /** Fix one track. */
    IMPROVE_ONE("improve-one", false),
    /** Fix a group of tracks. */
    IMPROVE_MANY("improve-many", false),
    /** Find the file that moved and reconnect it. */
    MAINTENANCE("find-moved-file", false),
    /** Build the first soiree. */
    FIRST_SOIREE("first-soiree", true),
    /** Put a soiree on a USB. */
    SOIREE_ON_USB("soiree-on-usb", true);

    /**
     * This id is persisted, so renaming a constant is fine but changing the string loses stored
     * progress.
     */
    private final String id;
    private final boolean needsSoirees;

    FirstStepsLesson(String id, boolean needsSoirees) {
        this.id = id;
        this.needsSoirees = needsSoirees;
    }

    /** The stable id persisted in the settings. */
    public String id() {
        return id;
    }

    /** Whether the lesson only makes sense when soiree integration is switched on. */
    public boolean needsSoirees() {
        return needsSoirees;
    }

    /**
     * The lesson with the given id (surrounding whitespace ignored), empty for a
     * null or unknown one.
     */
    public static Optional<FirstStepsLesson> fromId(String id) {
        if (id == null) {
            return Optional.empty();
        }
        // Only whitespace is ignored; the match is case-sensitive.
        String wanted = id.strip();
        for (FirstStepsLesson lesson : values()) {
            if (lesson.id.equals(wanted)) {
                return Optional.of(lesson);
            }
        }
        return Optional.empty();
    }

    /**
     * The lessons on the card, in card order, given the soiree setting
     * (soiree lessons are left out without integration).
     */
    public static List<FirstStepsLesson> available(boolean soirees) {
        List<FirstStepsLesson> out = new ArrayList<>();
        for (FirstStepsLesson lesson : values()) {
            // Declaration order is card order, so reordering the constants reorders the card.
            if (soirees || !lesson.needsSoirees) {
                out.add(lesson);
            }
        }
        return List.copyOf(out);
    }
}
