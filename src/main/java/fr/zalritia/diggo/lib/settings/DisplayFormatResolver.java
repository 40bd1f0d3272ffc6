package fr.zalritia.diggo.lib.settings;

import java.text.DecimalFormatSymbols;
import java.time.chrono.IsoChronology;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Resolves the saved display formats ({@code display.currency}, {@code display.dateFormat},
 * {@code display.numberFormat}) against the OS locale: a saved known value wins; {@code auto},
 * blank, {@code null} or an unknown value follow the OS locale's own conventions.
 */
public final class DisplayFormatResolver {

    /**
     * Currencies offered in the settings, all quoted by the ECB rates used for conversion. EUR
     * first, as it is the rates' base and the fallback.
     */
    public static final List<String> OFFERED_CURRENCIES = List.of(
            "EUR", "USD", "GBP", "CHF", "CAD", "AUD", "NZD", "JPY", "SEK", "NOK", "DKK", "PLN");

    /** Currency used when the OS locale names none of the offered ones. */
    static final String FALLBACK_CURRENCY = "EUR";

    private DisplayFormatResolver() {
    }

    /** The OS locale used for formatting (the JVM's format locale). */
    public static Locale osLocale() {
        // The FORMAT category can differ from the display-language locale, and the formats follow
        // FORMAT.
        return Locale.getDefault(Locale.Category.FORMAT);
    }

    /**
     * The display currency: the saved code when offered (trimmed, any case), else the OS
     * country's currency when offered, else EUR.
     */
    public static String resolveCurrency(String saved, Locale os) {
        if (saved != null) {
            // For example, " usd " resolves to USD, while "XYZ" falls through to the OS currency.
            String code = saved.trim().toUpperCase(Locale.ROOT);
            if (OFFERED_CURRENCIES.contains(code)) {
                return code;
            }
        }
        // An OS currency that is not offered, such as BRL for a Brazilian locale, also falls back
        // to EUR.
        return osCurrency(os).filter(OFFERED_CURRENCIES::contains).orElse(FALLBACK_CURRENCY);
    }

    /** The date format: the saved choice when known, else the one matching the OS locale. */
    public static DateFormatChoice resolveDate(String saved, Locale os) {
        return DateFormatChoice.fromId(saved).orElseGet(() -> detectDate(os));
    }

    /** The number format: the saved choice when known, else the one matching the OS locale. */
    public static NumberFormatChoice resolveNumber(String saved, Locale os) {
        return NumberFormatChoice.fromId(saved).orElseGet(() -> detectNumber(os));
    }

    private static Optional<String> osCurrency(Locale os) {
        // A locale without a country (plain "fr") has no currency.
        if (os == null || os.getCountry().isEmpty()) {
            return Optional.empty();
        }
        try {
            // A country with no currency gives null here and an unknown country throws; both cases
            // fall back.
            Currency currency = Currency.getInstance(os);
            return currency == null ? Optional.empty() : Optional.of(currency.getCurrencyCode());
        } catch (IllegalArgumentException unsupportedCountry) {
            return Optional.empty();
        }
    }

    /**
     * Reads the order of year, month and day in the OS locale's short date pattern: year first
     * is ISO, month before day is MDY, anything else DMY.
     */
    static DateFormatChoice detectDate(Locale os) {
        Locale locale = os == null ? Locale.ROOT : os;
        // The null time style asks for the date part only.
        String pattern = DateTimeFormatterBuilder.getLocalizedDateTimePattern(
                FormatStyle.SHORT, null, IsoChronology.INSTANCE, locale);
        int y = indexOfField(pattern, 'y');
        int m = indexOfField(pattern, 'M');
        int d = indexOfField(pattern, 'd');
        // The year counts as first when it comes before every month and day field that is present.
        // For example, y/MM/dd is ISO, M/d/yy is MDY and dd/MM/y is DMY.
        if (y >= 0 && (m < 0 || y < m) && (d < 0 || y < d)) {
            return DateFormatChoice.ISO;
        }
        if (m >= 0 && d >= 0 && m < d) {
            return DateFormatChoice.MDY;
        }
        // This is also the result for a pattern with neither a month nor a day.
        return DateFormatChoice.DMY;
    }

    /** Index of a pattern letter outside quoted literals, or -1. */
    private static int indexOfField(String pattern, char letter) {
        boolean quoted = false;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // Each quote switches literal mode, so letters inside quoted text are not taken as
            // fields; a doubled quote switches twice and changes nothing.
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == letter) {
                return i;
            }
        }
        return -1;
    }

    /** Matches the OS locale's decimal and grouping separators to a choice. */
    static NumberFormatChoice detectNumber(Locale os) {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(os == null ? Locale.ROOT : os);
        char decimal = symbols.getDecimalSeparator();
        char grouping = symbols.getGroupingSeparator();
        // With a decimal comma, dot grouping (1.234,5) gives DOT_COMMA, and any other grouping,
        // spaces included, gives SPACE_COMMA.
        if (decimal == ',') {
            return grouping == '.' ? NumberFormatChoice.DOT_COMMA : NumberFormatChoice.SPACE_COMMA;
        }
        // Grouping with an apostrophe, straight or typographic.
        if (grouping == '\'' || grouping == '\u2019') {
            return NumberFormatChoice.APOSTROPHE_DOT;
        }
        // Every other combination with a non-comma decimal separator gives COMMA_DOT.
        return NumberFormatChoice.COMMA_DOT;
    }
}
