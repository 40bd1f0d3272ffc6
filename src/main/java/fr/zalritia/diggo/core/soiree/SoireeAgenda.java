package fr.zalritia.diggo.core.soiree;

import java.text.Collator;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The <em>Soirées</em> page's list — organised, not flat.
 *
 * <p>A soirée leaves the <em>upcoming</em> section the day <em>after</em> its last
 * day and appears in <em>past</em>. Undated folders are kept apart, sorted by
 * name.</p>
 *
 * @param upcoming the dated soirées still to come, soonest first
 * @param undated  folders with no date in their name, alphabetical order
 * @param past     the dated soirées already played, most recent first
 */
public record SoireeAgenda(List<Soiree> upcoming, List<Soiree> undated, List<Soiree> past) {

    public SoireeAgenda {
        upcoming = upcoming == null ? List.of() : List.copyOf(upcoming);
        undated = undated == null ? List.of() : List.copyOf(undated);
        past = past == null ? List.of() : List.copyOf(past);
    }

    /**
     * Splits and orders {@code soirees} against {@code today}.
     *
     * A soirée spanning several days stays upcoming until its <em>last</em> one;
     * "today" counts as upcoming.
     */
    public static SoireeAgenda of(List<Soiree> soirees, LocalDate today) {
        List<Soiree> upcoming = new ArrayList<>();
        List<Soiree> undated = new ArrayList<>();
        List<Soiree> past = new ArrayList<>();
        if (soirees != null) {
            for (Soiree s : soirees) {
                if (s.name().date().isEmpty()) {
                    undated.add(s);
                } else if (s.name().lastDay().orElseThrow().isBefore(today)) {
                    past.add(s);
                } else {
                    upcoming.add(s);
                }
            }
        }
        // Sorting is by the start date; orElseThrow cannot fail because undated soirées were set
        // apart above.
        Comparator<Soiree> byDate = Comparator.comparing(s -> s.name().date().orElseThrow());
        upcoming.sort(byDate);
        // Example: soirées on the 3rd and 10th of a month list as 10th then 3rd in past.
        past.sort(byDate.reversed());
        // Primary strength: case and accents are ignored when ordering titles.
        Collator collator = Collator.getInstance(Locale.FRENCH);
        collator.setStrength(Collator.PRIMARY);
        // Ties between titles that differ only in case or accents keep their input order, since
        // List.sort is stable.
        undated.sort(Comparator.comparing(s -> s.name().title(), collator));
        return new SoireeAgenda(upcoming, undated, past);
    }

    /** @return true when there is no soirée at all */
    public boolean isEmpty() {
        return upcoming.isEmpty() && undated.isEmpty() && past.isEmpty();
    }
}
