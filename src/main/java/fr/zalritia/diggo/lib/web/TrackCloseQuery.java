/*
 * Turns a track into a space-separated search string of field:"value" clauses plus numeric bpm and
 * year clauses, and href wraps it in a URL-encoded /tracks link.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.model.Track;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a /tracks search query matching a track's title, artist, label, genre, key, BPM and year.
 */
final class TrackCloseQuery {

    private TrackCloseQuery() {
    }

    static String of(Track track) {
        List<String> clauses = new ArrayList<>();
        addText(clauses, "title", track.title());
        addText(clauses, "artist", track.artist() == null ? null : track.artist().name());
        addText(clauses, "label", track.label() == null ? null : track.label().name());
        addText(clauses, "genre", track.genre() == null ? null : track.genre().name());
        addText(clauses, "key", track.key() == null ? null : track.key().name());
        if (track.bpm() >= 1.0) {
            // Building the BigDecimal from the string form avoids binary noise: 128.0 becomes
            // "128" and 124.50 becomes "124.5". BPM below 1 is left out.
            clauses.add("bpm:" + new BigDecimal(String.valueOf(track.bpm())).stripTrailingZeros().toPlainString());
        }
        if (track.year() > 0) {
            clauses.add("year:" + track.year());
        }
        return String.join(" ", clauses);
    }

    static String href(Track track) {
        String query = of(track);
        // With no clauses the link is the bare list, with no empty q parameter.
        if (query.isEmpty()) return "/tracks";
        return "/tracks?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8);
    }

    private static void addText(List<String> clauses, String field, String value) {
        if (value == null) return;
        // Quotes are removed so a value can't close its quoted clause early. Values that are blank
        // after stripping add nothing.
        String clean = value.replace("\"", "").strip();
        if (!clean.isEmpty()) clauses.add(field + ":\"" + clean + "\"");
    }
}
