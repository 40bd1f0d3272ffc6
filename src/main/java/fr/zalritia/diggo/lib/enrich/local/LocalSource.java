/*
 * Turns a track's file path into search candidates by trying each enabled filename pattern in list
 * order and converting the captured tokens into an EnrichCandidate. Matching is delegated to
 * FilenamePatternMatcher, which yields a map only when the path matches and at least one token
 * captured a non-blank value. A later pattern that yields the same artist and title as an earlier
 * one is dropped, so the first matching pattern wins. The pattern list is fixed at construction.
 */
package fr.zalritia.diggo.lib.enrich.local;

import fr.zalritia.diggo.lib.enrich.source.EnrichCandidate;
import fr.zalritia.diggo.lib.enrich.source.EnrichSource;
import fr.zalritia.diggo.lib.model.Track;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link EnrichSource} that extracts search metadata from a local filename
 * using user-configured patterns.
 *
 * <p>Returns up to one {@link EnrichCandidate} per matched pattern, skipping
 * duplicates with the same artist and title.
 * Returns an empty list when {@link Track#filePath()} is null or no pattern matches.</p>
 */
public class LocalSource implements EnrichSource {

    private final List<FilenamePattern> patterns;

    public LocalSource(List<FilenamePattern> patterns) {
        // List.copyOf keeps later changes to the caller's list from affecting searches, and it
        // throws if the list or any element is null.
        this.patterns = List.copyOf(patterns);
    }

    @Override public String name()          { return "File"; }
    @Override public String iconClass()     { return "fa-solid fa-file-audio"; }
    @Override public String settingsId()    { return "local"; }
    @Override public boolean keepAllCandidates() { return true; }

    @Override
    public List<EnrichCandidate> search(Track track) {
        if (track.filePath() == null) {
            return List.of();
        }
        // Used only as a set of artist/title keys; results holds the kept candidates in pattern
        // order.
        Map<String, EnrichCandidate> seen = new LinkedHashMap<>();
        List<EnrichCandidate> results = new ArrayList<>();

        for (FilenamePattern fp : patterns) {
            if (!fp.isEnabled()) {
                continue;
            }
            FilenamePatternMatcher.match(fp.getPattern(), track.filePath()).ifPresent(fields -> {
                EnrichCandidate candidate = toCandidate(fp, fields);
                String dedupKey = dedupKey(candidate.artist(), candidate.title());
                // putIfAbsent returns null only the first time a key is stored, so only that
                // candidate is added.
                if (seen.putIfAbsent(dedupKey, candidate) == null) {
                    results.add(candidate);
                }
            });
        }
        return List.copyOf(results);
    }

    private static String dedupKey(String artist, String title) {
        // The NUL separator keeps pairs distinct: artist "A", title "BC" gives "A\0BC", while
        // artist "AB", title "C" gives "AB\0C". A null and an empty value map to the same key.
        return (artist != null ? artist : "") + "\0" + (title != null ? title : "");
    }

    private EnrichCandidate toCandidate(FilenamePattern fp, Map<String, String> fields) {
        String artist = fields.get("artist");
        String title  = fields.get("title");
        String album  = fields.get("album");
        Integer bpm   = parseIntOrNull(fields.get("bpm"));
        String key    = fields.get("key");
        Integer year  = parseIntOrNull(fields.get("year"));
        String genreStr = fields.get("genre");
        // Tokens the pattern lacks come back as null from the map, so those fields stay null,
        // except genre, which becomes an empty list rather than a list holding null.
        List<String> genres = genreStr != null ? List.of(genreStr) : List.of();

        return new EnrichCandidate(
                fp.getPattern(),
                null,
                title,
                artist,
                album,
                year,
                null,
                genres,
                List.of(),
                null, null,
                null, null, null,
                "fa-solid fa-file-audio",
                null,
                bpm,
                key
        );
    }

    private static Integer parseIntOrNull(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            // The bpm token may carry decimals, so the value is parsed as a double and the cast
            // truncates: "128.7" becomes 128, and "1999" stays 1999.
            return (int) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
