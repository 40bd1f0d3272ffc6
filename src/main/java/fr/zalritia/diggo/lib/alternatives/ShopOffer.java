package fr.zalritia.diggo.lib.alternatives;

import java.math.BigDecimal;

/**
 * One way to buy an alternative: a shop, a URL and, when the shop said so, a price, currency,
 * format and label.
 *
 * <p>Shop and URL must not be blank; a missing currency, format or label becomes an empty string.
 */
public record ShopOffer(
        String shop,
        String url,
        BigDecimal price,
        String currency,
        String format,
        String label) {

    /** Free. */
    public static final String LABEL_FREE = "free";

    /** "Or more" — the price is a floor. */
    public static final String LABEL_OR_MORE = "or_more";

    /** "Name your price". */
    public static final String LABEL_NAME_YOUR_PRICE = "nyp";

    /** Only sold as part of the album. */
    public static final String LABEL_ALBUM_ONLY = "album";

    /**
     * Blank shop or url throws at construction; the optional text fields are never null
     * afterwards.
     */
    public ShopOffer {
        shop = requireText(shop, "shop");
        url = requireText(url, "url");
        currency = currency == null ? "" : currency;
        format = format == null ? "" : format;
        label = label == null ? "" : label;
    }

    private static String requireText(final String value, final String name) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("ShopOffer." + name + " must not be blank");
        }
        return value;
    }
}
