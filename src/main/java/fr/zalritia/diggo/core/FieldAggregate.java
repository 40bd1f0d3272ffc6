package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.metadata.MetadataField;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pure aggregation of a field's current values across a selection. No I/O, no
 * framework.
 *
 * @param field the aggregated field
 * @param values per-track current values, aligned on the track order (duplicates kept)
 * @param expected per-track expected values, same order
 * @param mixed {@code true} if at least two distinct values exist in {@code values}
 * @param common the single current value when {@code !mixed}; {@code null} otherwise.
 *               {@code ""} when there are no values.
 * @param counts distinct values by decreasing frequency. Capped to {@link #TOP_VALUES}
 *               entries above {@link #MANY_TITLES} values
 * @param hiddenOthers distinct values hidden beyond the cap
 */
public record FieldAggregate(
        MetadataField field,
        List<String> values,
        List<String> expected,
        boolean mixed,
        String common,
        List<ValueCount> counts,
        int hiddenOthers) {

    /** Above this many values, the distinct counts are capped. */
    public static final int MANY_TITLES = 200;

    /** Count of distinct values kept when the cap applies. */
    public static final int TOP_VALUES = 20;

    public FieldAggregate {
        // Defensive copies make the record immutable; List.copyOf rejects null elements, so a null
        // value in the list throws here.
        values = List.copyOf(values);
        expected = List.copyOf(expected);
        counts = List.copyOf(counts);
    }

    /**
     * Aggregates the values of a field across a selection, using the current values as
     * expected values.
     *
     * @param field the field
     * @param values the current values per track, in selection order (duplicates kept)
     * @return the computed aggregate
     */
    public static FieldAggregate of(MetadataField field, List<String> values) {
        return of(field, values, values);
    }

    /**
     * Aggregates the values of a field across a selection. {@code mixed}, {@code common}
     * and {@code counts} are derived from {@code values}; {@code expected} is carried as is.
     *
     * @param field the field
     * @param values the current values per track, in selection order (duplicates kept)
     * @param expected the expected result per track, same order
     * @return the computed aggregate
     */
    public static FieldAggregate of(MetadataField field, List<String> values, List<String> expected) {
        // Distinct values in first-occurrence order, with counts.
        Map<String, Integer> distinct = new LinkedHashMap<>();
        for (String v : values) {
            // merge counts duplicates: ["a","b","a"] gives {a=2, b=1} in first-occurrence order.
            distinct.merge(v, 1, Integer::sum);
        }
        boolean mixed = distinct.size() > 1;
        // An empty selection is not mixed and gets "" as its common value; one distinct value
        // gives that value.
        String common = mixed ? null : (values.isEmpty() ? "" : values.get(0));

        // By decreasing frequency, ties by first occurrence (stable sort).
        List<ValueCount> sorted = new ArrayList<>();
        distinct.forEach((v, c) -> sorted.add(new ValueCount(v, c)));
        // List.sort is stable, so equal counts keep first-occurrence order from the LinkedHashMap.
        sorted.sort(Comparator.comparingInt(ValueCount::count).reversed());

        List<ValueCount> counts = sorted;
        int hidden = 0;
        // The cap depends on the number of values, not distinct ones: 150 values with 50 distinct
        // are all kept.
        if (values.size() > MANY_TITLES) {
            // Example: 250 values with 35 distinct keeps 20 counts and reports 15 hidden.
            hidden = Math.max(0, distinct.size() - TOP_VALUES);
            if (counts.size() > TOP_VALUES) {
                // Copied so the stored list does not hold a view over the full sorted list.
                counts = new ArrayList<>(counts.subList(0, TOP_VALUES));
            }
        }
        return new FieldAggregate(field, values, expected, mixed, common, counts, hidden);
    }
}
