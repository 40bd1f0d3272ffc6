package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.soiree.SoireeName;
import fr.zalritia.diggo.lib.fx.ExchangeRates;
import fr.zalritia.diggo.lib.fx.ExchangeRatesService;
import fr.zalritia.diggo.lib.settings.DateFormatChoice;
import fr.zalritia.diggo.lib.settings.DisplayFormatResolver;
import fr.zalritia.diggo.lib.settings.DisplaySettings;
import fr.zalritia.diggo.lib.settings.NumberFormatChoice;
import fr.zalritia.diggo.lib.settings.SettingsHolder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Currency;
import java.util.Locale;
import java.util.Optional;

/**
 * One coherent read of the three display preferences (currency, date, number) for
 * a render: every field is resolved once from the settings and the OS locale, so a
 * page cannot mix formats mid-render.
 */
public final class DisplayFormats {

    /** The shared exchange rate service, set through {@link #bindRates}. */
    private static volatile ExchangeRatesService ratesService;

    /**
     * A card price, ready to print.
     *
     * @param text        the price as it must be read
     * @param original    the stated price, as a tooltip ({@code ""} when not converting)
     * @param approximate whether {@code text} is a conversion
     */
    public record Price(String text, String original, boolean approximate) {}

    private final String currency;
    private final DateFormatChoice date;
    private final NumberFormatChoice number;
    private final Optional<ExchangeRates> rates;

    private DisplayFormats(String currency, DateFormatChoice date, NumberFormatChoice number,
                           Optional<ExchangeRates> rates) {
        this.currency = currency;
        this.date = date;
        this.number = number;
        this.rates = rates;
    }

    /** Binds the shared rate service (without it, prices are never converted). */
    public static void bindRates(ExchangeRatesService service) {
        ratesService = service;
    }

    /**
     * Resolves the saved settings against the OS locale, read now; default settings are
     * used when the saved ones cannot be read.
     */
    public static DisplayFormats current() {
        DisplaySettings display;
        try {
            display = SettingsHolder.get().getDisplay();
        } catch (RuntimeException e) {
            // A render with default formats beats an exception page.
            display = new DisplaySettings();
        }
        // Read once into a local: the field is volatile and may be rebound while this render
        // resolves.
        ExchangeRatesService service = ratesService;
        return of(display, DisplayFormatResolver.osLocale(),
                service == null ? Optional.empty() : service.current());
    }

    /** Pure resolution from injected inputs. */
    public static DisplayFormats of(DisplaySettings settings, Locale os, Optional<ExchangeRates> rates) {
        return new DisplayFormats(
                DisplayFormatResolver.resolveCurrency(settings.getCurrency(), os),
                DisplayFormatResolver.resolveDate(settings.getDateFormat(), os),
                DisplayFormatResolver.resolveNumber(settings.getNumberFormat(), os),
                rates);
    }

    /** The resolved display currency. */
    public String currency() {
        return currency;
    }

    /**
     * A card price under the resolved currency: the stated price when its currency is the
     * display one or no rate is available; otherwise the converted price, with the stated
     * one as the original.
     *
     * @param amount the stated price ({@code null} or zero renders {@code ""})
     */
    public Price price(BigDecimal amount, String shopCurrency) {
        // Zero is treated like an unknown price, so a free item shows no price at all.
        if (amount == null || amount.signum() == 0) {
            return new Price("", "", false);
        }
        Locale locale = number.locale();
        String stated = ShopPriceFormat.format(amount, shopCurrency, locale);
        // Compared case-insensitively after trimming, so " eur" and EUR count as the same currency
        // and no conversion is made.
        boolean sameCurrency = shopCurrency != null
                && currency.equalsIgnoreCase(shopCurrency.trim());
        if (sameCurrency || rates.isEmpty()) {
            return new Price(stated, "", false);
        }
        Optional<BigDecimal> converted = rates.get().convert(amount, shopCurrency, currency);
        if (converted.isEmpty()) {
            return new Price(stated, "", false);
        }
        // Rounded to the display currency's own precision: 2 for EUR, 0 for JPY. max guards a
        // negative default, which would otherwise move the rounding left of the decimal point.
        int digits = Currency.getInstance(currency).getDefaultFractionDigits();
        BigDecimal rounded = converted.get().setScale(Math.max(digits, 0), RoundingMode.HALF_UP);
        // A small amount in a currency with large units can round to zero; showing "≈ 0" would
        // mislead.
        if (rounded.signum() == 0) {
            // The conversion rounds to zero: show the stated price instead.
            return new Price(stated, "", false);
        }
        // The approximate text keeps the stated price as the original so the card can show it as a
        // tooltip.
        return new Price("\u2248 " + ShopPriceFormat.format(rounded, currency, locale), stated, true);
    }

    /** A date in the chosen pattern, or {@code ""} for {@code null}. */
    public String date(LocalDate value) {
        return value == null ? "" : value.format(DateTimeFormatter.ofPattern(date.pattern()));
    }

    /**
     * A day label with the day of week, in the resolved UI language, independent of the
     * date setting.
     */
    public String dayLabel(LocalDate value) {
        return dayLabel(value, Messages.resolvedLanguage());
    }

    /** {@link #dayLabel(LocalDate)} under an explicit language. */
    public static String dayLabel(LocalDate value, String language) {
        if (value == null) {
            return "";
        }
        if ("fr".equals(language)) {
            // Fixed patterns, independent of the date setting; any language other than fr gets the
            // English pattern.
            return value.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.FRENCH));
        }
        return value.format(DateTimeFormatter.ofPattern("EEE, MMM d", Locale.ENGLISH));
    }

    /**
     * A soirée's date caption: the day label for a dated evening, the month and year for a
     * whole-month one ("Feb 2026"), empty for an undated one, in the resolved language.
     */
    public String soireeDate(SoireeName name) {
        return soireeDate(name, Messages.resolvedLanguage());
    }

    /** {@link #soireeDate(SoireeName)} under an explicit language. */
    public static String soireeDate(SoireeName name, String language) {
        if (name == null || name.date().isEmpty()) {
            return "";
        }
        LocalDate value = name.date().get();
        // A dated evening shows the day label; only a whole-month name shows month and year.
        if (!name.wholeMonth()) {
            return dayLabel(value, language);
        }
        if ("fr".equals(language)) {
            // uuuu is the proleptic year, which gives the same result as yyyy for present-day
            // dates.
            return value.format(DateTimeFormatter.ofPattern("MMM uuuu", Locale.FRENCH));
        }
        return value.format(DateTimeFormatter.ofPattern("MMM uuuu", Locale.ENGLISH));
    }

    /** A local date and time: the chosen date pattern, then a 24-hour HH:mm. */
    public String dateTime(LocalDateTime value) {
        return value == null ? ""
                : value.format(DateTimeFormatter.ofPattern(date.pattern() + " HH:mm"));
    }

    /** An instant, read in the system's default zone. */
    public String dateTime(Instant value) {
        // Uses the JVM's default zone, so the same instant reads differently on a machine set to
        // another zone.
        return value == null ? "" : dateTime(LocalDateTime.ofInstant(value, ZoneId.systemDefault()));
    }

    /**
     * A decimal number under the resolved locale, with exactly {@code decimals} fraction
     * digits, rounded half-up.
     */
    public String number(double value, int decimals) {
        NumberFormat format = NumberFormat.getNumberInstance(number.locale());
        format.setMinimumFractionDigits(decimals);
        format.setMaximumFractionDigits(decimals);
        // NumberFormat defaults to HALF_EVEN; HALF_UP makes 2.25 with one decimal show as 2.3, not
        // 2.2.
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }

    /** A year, without grouping separators. */
    public String year(int year) {
        // Integer.toString keeps 2026 from being shown as 2,026 under a grouping locale.
        return Integer.toString(year);
    }

    /** Step between file size units. */
    private static final int FILE_LADDER = 1024;

    /**
     * A file size over the 1024 ladder, with one decimal in the resolved number format;
     * empty for zero or a negative size.
     */
    public String fileSize(long bytes) {
        if (bytes <= 0) {
            return "";
        }
        // Below 1024 the size is a whole byte count, with no decimal.
        if (bytes < FILE_LADDER) {
            return Messages.t("common.size_b", Long.toString(bytes));
        }
        String[] units = {"common.size_kb", "common.size_mb", "common.size_gb", "common.size_tb"};
        double value = bytes;
        int unit = -1;
        // Stops at TB: 2048 gives 2.0 KB, 1536 gives 1.5 KB, and a size past 1024 TB stays in TB
        // with a larger number.
        while (value >= FILE_LADDER && unit < units.length - 1) {
            value /= FILE_LADDER;
            unit++;
        }
        // At least 1024 bytes means the loop ran at least once, so unit is never -1 here.
        return Messages.t(units[unit], number(value, 1));
    }
}
