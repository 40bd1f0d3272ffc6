/*
 * Stand-in for NewPipeExtractor (org.schabi.newpipe.extractor), which Maven Central does not serve.
 * Only the members Diggo calls. Pages are fetched through the Downloader given to NewPipe.init and
 * read as small JSON documents (see StandInDocuments); nothing is canned.
 */
package org.schabi.newpipe.extractor;

import java.io.IOException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.exceptions.GeographicRestrictionException;
import org.schabi.newpipe.extractor.exceptions.PaidContentException;
import org.schabi.newpipe.extractor.exceptions.PrivateContentException;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;
import org.schabi.newpipe.extractor.exceptions.SoundCloudGoPlusContentException;
import org.schabi.newpipe.extractor.localization.DateWrapper;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * The document format of this stand-in. Every info page is one JSON object:
 * <ul>
 *   <li>stream: {@code id, name, url, uploaderName, duration} (seconds), {@code uploadDate}
 *       (ISO date or date-time), {@code thumbnails: [{url, width, height}]},
 *       {@code audioStreams: [{content, format, deliveryMethod, averageBitrate}]};</li>
 *   <li>list (playlist, more items, search): {@code name, uploaderName,
 *       items: [{url, name, uploaderName, duration, thumbnails}], nextPage} (URL or absent);</li>
 *   <li>any page may carry {@code error}: {@code unavailable}, {@code private}, {@code geo},
 *       {@code paid} or {@code goplus}, which raises the matching exception.</li>
 * </ul>
 * HTTP 404/410 reads as unavailable content, 429 as a challenge, other errors as extraction failures.
 */
public final class StandInDocuments {

    private static final ObjectMapper JSON = JsonMapper.builder().build();

    private StandInDocuments() {
    }

    /** Fetches {@code url} through the downloader given to {@link NewPipe#init} and parses it. */
    public static JsonNode fetch(String url) throws IOException, ExtractionException {
        // NewPipeExtractor parses each site's own pages; here every page must be this stub's JSON
        // document, or fetch throws.
        Downloader downloader = NewPipe.getDownloader();
        if (downloader == null) {
            throw new ExtractionException("NewPipe.init was not called");
        }
        if (url == null || url.isBlank()) {
            throw new ExtractionException("No URL");
        }
        Response response = downloader.get(url);
        int code = response.responseCode();
        if (code == 404 || code == 410) {
            throw new ContentNotAvailableException("HTTP " + code + " for " + url);
        }
        if (code == 429) {
            throw new ReCaptchaException("HTTP 429 for " + url, url);
        }
        if (code < 200 || code >= 300) {
            throw new ExtractionException("HTTP " + code + " for " + url);
        }
        JsonNode doc;
        try {
            doc = JSON.readTree(response.responseBody());
        } catch (JacksonException e) {
            throw new ExtractionException("Not a JSON document: " + url, e);
        }
        if (doc == null || !doc.isObject()) {
            throw new ExtractionException("Not a JSON object: " + url);
        }
        String error = text(doc, "error");
        if (error != null) {
            String message = error + ": " + url;
            switch (error.toLowerCase(Locale.ROOT)) {
                case "private" -> throw new PrivateContentException(message);
                case "geo" -> throw new GeographicRestrictionException(message);
                case "paid" -> throw new PaidContentException(message);
                case "goplus" -> throw new SoundCloudGoPlusContentException(message);
                default -> throw new ContentNotAvailableException(message);
            }
        }
        return doc;
    }

    public static String text(JsonNode node, String field) {
        JsonNode v = node.get(field);
        return v == null || v.isNull() ? null : v.asString();
    }

    public static long number(JsonNode node, String field, long fallback) {
        JsonNode v = node.get(field);
        return v == null || !v.isNumber() ? fallback : v.asLong();
    }

    public static DateWrapper date(JsonNode node, String field) {
        String s = text(node, field);
        if (s == null || s.isBlank()) {
            return null;
        }
        try {
            return new DateWrapper(OffsetDateTime.parse(s));
        } catch (DateTimeParseException e) {
            try {
                return new DateWrapper(LocalDate.parse(s).atStartOfDay().atOffset(ZoneOffset.UTC));
            } catch (DateTimeParseException e2) {
                return null;
            }
        }
    }

    public static List<Image> images(JsonNode node, String field) {
        List<Image> out = new ArrayList<>();
        JsonNode arr = node.get(field);
        if (arr != null && arr.isArray()) {
            for (JsonNode img : arr) {
                out.add(new Image(text(img, "url"), (int) number(img, "height", -1), (int) number(img, "width", -1)));
            }
        }
        return out;
    }

    public static List<StreamInfoItem> streamItems(JsonNode node) {
        List<StreamInfoItem> out = new ArrayList<>();
        JsonNode arr = node.get("items");
        if (arr != null && arr.isArray()) {
            for (JsonNode item : arr) {
                out.add(new StreamInfoItem(text(item, "url"), text(item, "name"), text(item, "uploaderName"),
                        number(item, "duration", -1), images(item, "thumbnails")));
            }
        }
        return out;
    }

    public static Page nextPage(JsonNode node) {
        String next = text(node, "nextPage");
        return next == null || next.isBlank() ? null : new Page(next);
    }
}
