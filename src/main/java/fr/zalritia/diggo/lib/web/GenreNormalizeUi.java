package fr.zalritia.diggo.lib.web;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Parameter builders for the genre taxonomy table "Normalize" column (Hammer picker) and the
 * Library link filtered on a genre.
 */
public final class GenreNormalizeUi {

    /**
     * One shared mapper serves every call; the maps written here are plain string maps.
     */
    private static final ObjectMapper JSON = JsonMapper.builder().build();

    private GenreNormalizeUi() {}

    /** Joins both values with the unit separator (U+001F); null values become empty. */
    public static String pairValue(String from, String to) {
        String f = from == null ? "" : from;
        String t = to == null ? "" : to;
        // The unit separator is unlikely in a genre name, so the pair can be split back into its
        // two values.
        return f + '\u001F' + t;
    }

    /** Library link filtered on the given genre, first page. */
    public static String tracksHref(String genre) {
        // Encoding keeps '&', '=' and spaces in a genre name from breaking the query string.
        String encoded = URLEncoder.encode(genre == null ? "" : genre, StandardCharsets.UTF_8);
        return "/tracks?genre=" + encoded + "&page=0";
    }

    /** JSON {@code {"from":"…","to":"…"}} for the Hammer picker request values. */
    public static String hammerHxVals(String from, String to) {
        try {
            Map<String, String> vals = new LinkedHashMap<>();
            vals.put("from", from == null ? "" : from);
            vals.put("to", to == null ? "" : to);
            // Insertion order keeps "from" before "to" in the output.
            return JSON.writeValueAsString(vals);
        } catch (JacksonException e) {
            // The fallback keeps the same shape with empty values, so the picker always gets both
            // keys.
            return "{\"from\":\"\",\"to\":\"\"}";
        }
    }
}
