/*
 * Turns a Bandcamp search-results HTML page into EnrichCandidate records, one per li.searchresult
 * row that yields both a heading title and an item URL. parse walks the rows and hands each one to
 * parseItem. parseItem reads fields from the row's .result-info block through text, splits the
 * subhead into album and artist, and takes a year and a single genre. Any exception during parsing
 * is logged and the whole call returns an empty list, so earlier rows are dropped too.
 */
package fr.zalritia.diggo.lib.enrich.bandcamp;

import fr.zalritia.diggo.lib.enrich.source.EnrichCandidate;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pure, static parser for the Bandcamp search result HTML.
 * No I/O, no instantiation. Robust to malformed HTML: missing elements are skipped.
 */
public final class BandcampResultsParser {

    private static final Logger log = LoggerFactory.getLogger(BandcampResultsParser.class);
    /**
     * The word boundaries reject longer digit runs: "released March 3, 2019" gives 2019, while
     * "12345" gives no year.
     */
    private static final Pattern YEAR_PATTERN = Pattern.compile("\\b(\\d{4})\\b");

    private BandcampResultsParser() {}

    /**
     * Parse {@code html} and return a list of {@link EnrichCandidate}, one per result
     * that has both a title and an item URL. Other rows are silently skipped.
     */
    public static List<EnrichCandidate> parse(String html) {
        try {
            Document doc = Jsoup.parse(html);
            Elements items = doc.select("li.searchresult");
            log.debug("Bandcamp parser: found {} li.searchresult elements in HTML", items.size());
            List<EnrichCandidate> results = new ArrayList<>();
            for (Element item : items) {
                EnrichCandidate candidate = parseItem(item);
                if (candidate != null) {
                    results.add(candidate);
                }
            }
            log.debug("Bandcamp parser: {} track results after filtering", results.size());
            return results;
        } catch (Exception e) {
            log.warn("Bandcamp parser exception: {}", e.getMessage());
            return List.of();
        }
    }

    /**
     * Returns null to tell parse to skip the row.
     */
    private static EnrichCandidate parseItem(Element item) {
        Element info = item.selectFirst(".result-info");
        if (info == null) {
            log.debug("Bandcamp parser: item has no .result-info, skipping");
            return null;
        }

        String title = text(info, ".heading a");
        String externalId = text(info, ".itemurl");

        if (title == null || externalId == null) {
            return null;
        }

        // When there is no image, attr yields an empty string, which the next step turns into
        // null.
        String artworkUrl = item.select(".art img").attr("src");
        if (artworkUrl.isBlank()) {
            artworkUrl = null;
        }

        String subhead = text(info, ".subhead");
        String artist = null;
        String album = null;
        if (subhead != null) {
            // lastIndexOf lets album titles that contain " by " stay whole: "from Stand by Me by
            // Band" gives album "Stand by Me" and artist "Band".
            int byIdx = subhead.lastIndexOf(" by ");
            if (byIdx >= 0) {
                artist = subhead.substring(byIdx + 4).trim();
                String before = subhead.substring(0, byIdx).trim();
                // Only a "from " prefix yields an album; any other text before " by " is dropped.
                if (before.startsWith("from ")) {
                    album = before.substring("from ".length()).trim();
                }
            } else if (subhead.startsWith("by ")) {
                artist = subhead.substring("by ".length()).trim();
            }
        }

        Integer year = null;
        String released = text(info, ".released");
        if (released != null) {
            Matcher m = YEAR_PATTERN.matcher(released);
            if (m.find()) {
                try {
                    year = Integer.parseInt(m.group(1));
                } catch (NumberFormatException ignored) {
                }
            }
        }

        List<String> genres = List.of();
        String genreText = text(info, ".genre");
        if (genreText != null) {
            // Strips a case-insensitive "genre:" prefix, so "Genre: ambient" becomes "ambient"; if
            // nothing is left, no genre is recorded.
            String g = genreText.replaceFirst("(?i)^genre:\\s*", "").trim();
            if (!g.isEmpty()) {
                genres = List.of(g);
            }
        }

        // The source name is fixed, and the item URL text serves as the external id; fields the
        // results page does not provide are null or empty.
        return new EnrichCandidate(
                "Bandcamp",
                externalId,
                title,
                artist,
                album,
                year,
                null,
                genres,
                List.of(),
                artworkUrl,
                null, null, null, null, null, null, null, null);
    }

    /**
     * A missing element gives null, which callers treat as an absent field; an element that is
     * present but empty gives "".
     */
    private static String text(Element parent, String cssQuery) {
        Element el = parent.selectFirst(cssQuery);
        return el != null ? el.text().trim() : null;
    }
}
