package fr.zalritia.diggo.lib.web;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Locale-aware shop <b>price display formatting</b>: prices are only shown, never
 * converted or compared. Amounts are formatted for the storefront's ISO-4217
 * {@code currency} in the user's {@code locale}. The currency sign is the English
 * symbol from {@link Currency#getSymbol(Locale)} when that is a single non-letter sign;
 * otherwise the bare ISO code is shown.
 *
 * <p>
 * Storefront label codes are mapped to i18n keys ({@code alternatives.shop.label.*})
 * by {@link #labelKey}.
 */
public final class ShopPriceFormat {

    private ShopPriceFormat() {}

    /**
     * Format {@code price} for a {@code currency} in {@code locale}. A currency without a
     * single-sign symbol renders as the number followed by a no-break space and the ISO
     * code; an unknown currency renders the bare amount with two decimals.
     * Returns {@code ""} for a {@code null} or zero price.
     */
    public static String format(BigDecimal price, String currency, Locale locale) {
        // Zero is treated like a missing price and renders as empty, not as a formatted 0.
        if (price == null || price.signum() == 0) {
            return "";
        }
        Currency iso = isoCurrency(currency);
        if (iso == null) {
            // Unknown/blank ISO code — show the bare amount: no reliable currency to name.
            NumberFormat plain = NumberFormat.getNumberInstance(locale);
            plain.setMinimumFractionDigits(2);
            plain.setMaximumFractionDigits(2);
            return plain.format(price);
        }
        // Symbols are looked up in English so the sign does not vary with the user's locale; the
        // locale only drives separators and sign placement.
        String symbol = iso.getSymbol(Locale.ENGLISH);
        if (isSingleSign(symbol)) {
            // Use the English single-sign symbol whatever the locale; decimals stay per-ISO.
            DecimalFormat money = (DecimalFormat) NumberFormat.getCurrencyInstance(locale);
            money.setCurrency(iso);
            DecimalFormatSymbols symbols = money.getDecimalFormatSymbols();
            // The currency sign is overridden on a copy of the symbols and then set back; without
            // this the formatter would use the locale's own symbol.
            symbols.setCurrencySymbol(symbol);
            money.setDecimalFormatSymbols(symbols);
            // Decimals follow the currency, so a currency with zero default digits shows no
            // fraction.
            money.setMinimumFractionDigits(iso.getDefaultFractionDigits());
            money.setMaximumFractionDigits(iso.getDefaultFractionDigits());
            return money.format(price);
        }
        // No single-sign symbol — show the plain number + no-break space + bare ISO code.
        NumberFormat plain = NumberFormat.getNumberInstance(locale);
        plain.setMinimumFractionDigits(iso.getDefaultFractionDigits());
        plain.setMaximumFractionDigits(iso.getDefaultFractionDigits());
        // Example: 12.5 in a currency without a single sign, two digits, English locale gives
        // "12.50", a no-break space, then the code.
        return plain.format(price) + "\u00A0" + iso.getCurrencyCode();
    }

    /**
     * The currency sign alone, no amount: {@code €} / {@code $} (single sign) or the bare
     * ISO code otherwise. For an unknown currency this is the raw code, upper-cased.
     */
    public static String symbol(String currency) {
        if (currency == null || currency.isBlank()) {
            return "";
        }
        Currency iso = isoCurrency(currency);
        if (iso == null) {
            // Unknown codes are still shown as given so the user sees something, upper-cased to
            // match ISO style.
            return currency.trim().toUpperCase(Locale.ROOT);
        }
        String sign = iso.getSymbol(Locale.ENGLISH);
        return isSingleSign(sign) ? sign : iso.getCurrencyCode();
    }

    /** A single non-letter sign (the {@code $}/{@code €} class). */
    private static boolean isSingleSign(String symbol) {
        // Multi-character symbols and one-letter symbols both fail here and fall back to the ISO
        // code.
        return symbol != null && symbol.length() == 1 && !Character.isLetter(symbol.charAt(0));
    }

    private static Currency isoCurrency(String code) {
        if (code == null || code.isBlank()) {
            return null;
        }
        try {
            // Trimmed and upper-cased first, so " eur " resolves like "EUR".
            return Currency.getInstance(code.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException notAnIsoCurrency) {
            return null;
        }
    }

    /**
     * The i18n key ({@code alternatives.shop.label.*}) for a storefront label code,
     * or {@code null} for a code this vocabulary doesn't know.
     */
    public static String labelKey(String labelCode) {
        if (labelCode == null) {
            return null;
        }
        return switch (labelCode) {
            case "free" -> "alternatives.shop.label.free";
            case "nyp" -> "alternatives.shop.label.nyp";
            case "or_more" -> "alternatives.shop.label.or_more";
            case "album" -> "alternatives.shop.label.album";
            default -> null;
        };
    }
}
