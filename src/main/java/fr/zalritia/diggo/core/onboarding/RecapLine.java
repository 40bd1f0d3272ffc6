package fr.zalritia.diggo.core.onboarding;

import java.util.List;

/**
 * One row of the recap screen.
 *
 * @param id       which row this is
 * @param ok       green dot when {@code true}, red dot when {@code false}
 * @param key      the bundle key of the message
 * @param items    the values shown with the message
 * @param askRekordboxPath when {@code true}, the UI offers to add the
 *                 Rekordbox path
 */
public record RecapLine(
        Id id,
        boolean ok,
        String key,
        List<String> items,
        boolean askRekordboxPath
) {

    /** Which row of the recap. */
    public enum Id { REKORDBOX, SOURCES, CRITERIA, ENRICH, FIRST_STEPS }

}
