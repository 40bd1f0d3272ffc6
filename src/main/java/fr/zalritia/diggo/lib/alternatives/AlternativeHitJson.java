/*
 * Maps an AlternativeHit to and from a flat Jackson object node, with shop offers as a nested
 * array of objects. write puts absent optional values in as explicit JSON nulls and stores prices
 * as plain decimal strings. parse reads the same shape back and then relies on the AlternativeHit
 * constructor for blank checks and range coercion. Only offers are tolerated when malformed; a bad
 * hit-level field makes parse throw IllegalArgumentException.
 */
package fr.zalritia.diggo.lib.alternatives;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Jackson 3 (de)serialization for {@link AlternativeHit}.
 *
 * <p>The parser is lenient where it can be: unknown version labels and confidences map to null
 * and malformed offers are skipped.
 */
public final class AlternativeHitJson {
    private static final Logger log = LoggerFactory.getLogger(AlternativeHitJson.class);

    private AlternativeHitJson() {}

    /**
     * Nullable numbers and the version label are written as explicit JSON nulls rather than left
     * out, and the label is written by its enum name.
     */
    public static void write(ObjectNode node, AlternativeHit hit) {
        node.put("source", hit.source());
        node.put("externalId", hit.externalId());
        node.put("title", hit.title());
        node.put("artist", hit.artist());
        if (hit.durationSec() == null) {
            node.putNull("durationSec");
        } else {
            node.put("durationSec", hit.durationSec());
        }
        if (hit.versionLabel() == null) {
            node.putNull("versionLabel");
        } else {
            node.put("versionLabel", hit.versionLabel().name());
        }
        node.put("url", hit.url());
        ArrayNode offers = node.putArray("offers");
        for (ShopOffer offer : hit.offers()) {
            ObjectNode o = offers.addObject();
            o.put("shop", offer.shop());
            o.put("url", offer.url());
            if (offer.price() == null) {
                o.putNull("price");
            } else {
                // toPlainString avoids exponent notation, so a price such as 1E+1 is stored as
                // "10", and parseOffer's new BigDecimal reads the same value back.
                o.put("price", offer.price().toPlainString());
            }
            o.put("currency", offer.currency());
            o.put("format", offer.format());
            o.put("label", offer.label());
        }
        putNullableText(node, "previewUrl", hit.previewUrl());
        putNullableText(node, "coverUrl", hit.coverUrl());
        node.put("score", hit.score());
        if (hit.year() == null) {
            node.putNull("year");
        } else {
            node.put("year", hit.year());
        }
        // confidence is never null here because the AlternativeHit constructor defaults it to
        // POSSIBLE.
        node.put("confidence", hit.confidence().name());
        node.put("sameTrack", hit.sameTrack());
    }

    private static void putNullableText(ObjectNode node, String field, String value) {
        if (value == null) {
            node.putNull(field);
        } else {
            node.put(field, value);
        }
    }

    /** Inverse of {@link #write}; skips malformed offers rather than failing the whole hit. */
    public static AlternativeHit parse(JsonNode node) {
        if (node == null || !node.isObject()) {
            throw new IllegalArgumentException("hit is not an object");
        }
        List<ShopOffer> offers = new ArrayList<>();
        JsonNode offerNodes = node.get("offers");
        if (offerNodes != null && offerNodes.isArray()) {
            for (JsonNode offerNode : offerNodes) {
                try {
                    offers.add(parseOffer(offerNode));
                } catch (RuntimeException malformed) {
                    log.debug("Skipping malformed alternatives offer: {}", malformed.getMessage());
                }
            }
        }
        // Unlike offers, a missing or mistyped hit field throws out of parse. An empty source,
        // externalId or title passes requiredText but is then rejected as blank by the
        // constructor, and an out-of-range durationSec or year is nulled there. A missing or null
        // sameTrack reads as false.
        return new AlternativeHit(
                requiredText(node, "source"),
                requiredText(node, "externalId"),
                requiredText(node, "title"),
                optText(node, "artist"),
                optInt(node, "durationSec"),
                enumOrNull(VersionLabel.class, optText(node, "versionLabel")),
                optText(node, "url"),
                offers,
                optText(node, "previewUrl"),
                optText(node, "coverUrl"),
                requiredInt(node, "score"),
                optInt(node, "year"),
                enumOrNull(LocalAlternative.Confidence.class, optText(node, "confidence")),
                node.hasNonNull("sameTrack") && node.get("sameTrack").asBoolean(false));
    }

    private static ShopOffer parseOffer(JsonNode node) {
        if (node == null || !node.isObject()) {
            throw new IllegalArgumentException("offer is not an object");
        }
        // The price is read as text because write stores it as a string; a numeric JSON price
        // makes optText throw, which skips the offer.
        String price = optText(node, "price");
        return new ShopOffer(
                requiredText(node, "shop"),
                requiredText(node, "url"),
                price == null ? null : new BigDecimal(price),
                optText(node, "currency"),
                optText(node, "format"),
                optText(node, "label"));
    }

    private static String requiredText(JsonNode node, String field) {
        String value = optText(node, field);
        if (value == null) {
            throw new IllegalArgumentException("missing " + field);
        }
        return value;
    }

    private static int requiredInt(JsonNode node, String field) {
        Integer value = optInt(node, field);
        if (value == null) {
            throw new IllegalArgumentException("missing " + field);
        }
        return value;
    }

    private static Integer optInt(JsonNode node, String field) {
        JsonNode value = node.get(field);
        if (value == null || value.isNull()) {
            return null;
        }
        // isInt only accepts int-typed nodes, so 245.0, "245" or a value too large for an int such
        // as 3000000000 all throw instead of being converted.
        if (!value.isInt()) {
            throw new IllegalArgumentException(field + " is not an integer");
        }
        return value.asInt();
    }

    // An unknown name maps to null.
    private static <E extends Enum<E>> E enumOrNull(Class<E> type, String name) {
        if (name == null) {
            return null;
        }
        // Matching is exact and case-sensitive, so "sure" yields null; for confidence the
        // constructor then falls back to POSSIBLE, while a version label simply stays unset.
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equals(name)) {
                return constant;
            }
        }
        return null;
    }

    /**
     * Package-private so the package shares one strict reading: an absent field and a JSON null
     * both give null, and any non-text node throws.
     */
    static String optText(JsonNode node, String field) {
        JsonNode value = node.get(field);
        if (value == null || value.isNull()) {
            return null;
        }
        if (!value.isTextual()) {
            throw new IllegalArgumentException(field + " is not a string");
        }
        return value.asString();
    }
}
