package fr.zalritia.diggo.provider.itunes;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Resolves the iTunes Store country for a shop catalog query.
 *
 * <p>The query targets a two-letter country code. Validating (and upper-casing) the configured value here keeps a
 * typo from producing a malformed URL, and the fallback to the machine locale keeps the source working with no
 * configuration at all.
 */
public final class ItunesCountries {

    static final String FALLBACK = "US";
    private static final Pattern TWO_LETTERS = Pattern.compile("[A-Za-z]{2}");

    private ItunesCountries() {}

    /**
     * @param configured the explicitly configured country, often a raw setting (may be {@code null})
     * @param locale     the default locale, used to derive a country when {@code configured} is absent or invalid
     * @return a valid upper-cased two-letter country code — the valid configured value, else the locale country, else
     *     {@code US}
     */
    public static String resolve(String configured, Locale locale) {
        // Surrounding whitespace is stripped before validation, so " fr " resolves to "FR" rather
        // than falling through to the locale.
        String c = configured == null ? null : configured.strip();
        if (isValid(c)) {
            return c.toUpperCase(Locale.ROOT);
        }
        // Locale.getCountry() returns "" for a language-only locale such as Locale.ENGLISH; that
        // fails validation and falls to US.
        String fromLocale = locale == null ? null : locale.getCountry();
        if (isValid(fromLocale)) {
            return fromLocale.toUpperCase(Locale.ROOT);
        }
        // Reached when neither the setting nor the locale yields two letters, e.g. configured
        // "USA" with the locale Locale.FRENCH.
        return FALLBACK;
    }

    /** @return whether {@code country} is exactly two ASCII letters (case-insensitive) */
    public static boolean isValid(String country) {
        // matches() requires the whole string to match, so "usa" or "u1" are rejected instead of
        // being partially accepted.
        return country != null && TWO_LETTERS.matcher(country).matches();
    }
}
