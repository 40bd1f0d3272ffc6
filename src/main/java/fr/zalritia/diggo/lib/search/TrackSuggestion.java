package fr.zalritia.diggo.lib.search;

/**
 * One search-as-you-type suggestion.
 *
 * @param text      the full field value to put in the search box
 * @param field     the field the value comes from ({@code title}, {@code artist} or {@code genre})
 * @param highlight the value as HTML: escaped text with the words matching the typed prefix
 *                  wrapped in {@code <mark>}
 */
public record TrackSuggestion(String text, String field, String highlight) {
}
