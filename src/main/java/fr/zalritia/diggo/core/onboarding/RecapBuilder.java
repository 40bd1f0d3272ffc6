package fr.zalritia.diggo.core.onboarding;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Builds the recap rows from the answers, as bundle keys and items — no
 * bundle access here.
 */
public final class RecapBuilder {

    private static final String PREFIX = "onboarding.intro.recap.";

    private RecapBuilder() {
    }

    /**
     * The recap rows for the given answers.
     *
     * @param answers        the wizard answers
     * @param rekordboxFound the detection result
     * @return the rows, in screen order
     */
    public static RecapView build(OnboardingAnswers answers, boolean rekordboxFound) {
        List<RecapLine> lines = new ArrayList<>();

        // Rekordbox row: found and ticked → found; not found → the missing
        // note with the path prompt; found but unticked → no row.
        boolean rekordboxTicked = answers.hasSoftware("rekordbox");
        // This is the only case with a green Rekordbox row.
        if (rekordboxTicked && rekordboxFound) {
            lines.add(new RecapLine(
                    RecapLine.Id.REKORDBOX, true,
                    PREFIX + "rekordbox.found", List.of(), false));
        } else if (rekordboxTicked || !rekordboxFound) {
            lines.add(new RecapLine(
                    RecapLine.Id.REKORDBOX, false,
                    PREFIX + "rekordbox.missing", List.of(), true));
        }

        // Sources row: the selected shops.
        List<String> shops = answers.shopDisplayNames();
        String sourcesKey = shops.isEmpty() ? "sources.none" : "sources.some";
        lines.add(new RecapLine(RecapLine.Id.SOURCES, true,
                PREFIX + sourcesKey, shops, false));

        // Criteria row: all ticked → "all", none → "none", otherwise the
        // ticked criteria ids.
        EnumSet<OnboardingCriterion> criteria = answers.criteriaSet();
        // Comparing with the enum count works because an EnumSet cannot hold duplicates.
        if (criteria.size() == OnboardingCriterion.values().length) {
            lines.add(new RecapLine(RecapLine.Id.CRITERIA, true,
                    PREFIX + "criteria.all", List.of(), false));
        } else if (criteria.isEmpty()) {
            lines.add(new RecapLine(RecapLine.Id.CRITERIA, true,
                    PREFIX + "criteria.none", List.of(), false));
        } else {
            // Enum order.
            List<String> ids = new ArrayList<>();
            // An EnumSet iterates in declaration order, so the ids follow the enum, not the order
            // they were ticked.
            for (OnboardingCriterion criterion : criteria) {
                ids.add(criterion.id());
            }
            lines.add(new RecapLine(RecapLine.Id.CRITERIA, true,
                    PREFIX + "criteria.some", List.copyOf(ids), false));
        }

        // Enrichment row — carried even at zero.
        List<String> enrich = answers.enrichPluginNames();
        String enrichKey = enrich.isEmpty() ? "enrich.none" : "enrich.some";
        lines.add(new RecapLine(RecapLine.Id.ENRICH, true,
                PREFIX + enrichKey, enrich, false));

        // Last row — the first steps.
        lines.add(new RecapLine(RecapLine.Id.FIRST_STEPS, true,
                PREFIX + "firststeps", List.of(), false));

        // The rows are copied so the view cannot be changed by later edits to the builder's list.
        return new RecapView(List.copyOf(lines));
    }

    /**
     * Joins values comma-separated, with the given conjunction before the
     * last one and no serial comma.
     *
     * @param names the items to join
     * @param and   the locale's conjunction
     * @return the joined text, empty for an empty list
     */
    public static String join(List<String> names, String and) {
        // Null or empty gives an empty string. A single name is returned without the conjunction.
        if (names == null || names.isEmpty()) {
            return "";
        }
        if (names.size() == 1) {
            return names.get(0);
        }
        int last = names.size() - 1;
        // For example, ["A","B","C"] with "and" gives "A, B and C", with no comma before the
        // conjunction.
        return String.join(", ", names.subList(0, last)) + " " + and + " " + names.get(last);
    }

}
