package fr.zalritia.diggo.lib.duplicates;

import fr.zalritia.diggo.lib.filter.SystemArtistFilter;
import fr.zalritia.diggo.lib.model.Track;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Find duplicates: group tracks by a matching key built from placeholders
 * (e.g. ["%track.title%", "%artist.name%"]), then return every group that holds more than one track.
 */
public final class DuplicateFinder {

    private DuplicateFinder() {}

    /**
     * Find duplicates grouped by match attributes. Tracks in a group share the same value for the match columns.
     * Tracks with system/placeholder artists are excluded.
     *
     * @param tracks          All tracks to analyze
     * @param matchTemplate   Placeholders used for grouping (e.g. "%track.title%%artist.name%")
     * @param displayTemplate Additional columns to display
     * @return Duplicate report with all groups
     */
    public static DuplicateReport find(List<Track> tracks, String matchTemplate, String displayTemplate) {
        List<String> matchAttrs = TrackAttributes.parsePlaceholders(matchTemplate);
        List<String> displayAttrs = TrackAttributes.parsePlaceholders(displayTemplate);
        // Exclude system/placeholder artists — they aren't meaningful duplicates
        List<Track> filtered = SystemArtistFilter.excludePlaceholders(tracks);

        // LinkedHashMap keeps groups in the order their first track appears, so the report order
        // follows the input order.
        Map<List<String>, List<Track>> grouped = new LinkedHashMap<>();
        for (Track t : filtered) {
            // Keys compare by list equality; each value is stripped and lower-cased, so "Song "
            // and "song" land in the same group.
            List<String> key = TrackAttributes.matchKey(t, matchAttrs);
            grouped.computeIfAbsent(key, k -> new ArrayList<>()).add(t);
        }
        // Only groups with two or more tracks are kept; an empty or fully filtered input yields a
        // report with no groups.
        List<DuplicateGroup> dups = grouped.entrySet().stream()
                .filter(e -> e.getValue().size() > 1)
                .map(e -> new DuplicateGroup(List.copyOf(e.getKey()), List.copyOf(e.getValue())))
                .toList();

        return new DuplicateReport(matchAttrs, displayAttrs, dups);
    }
}
