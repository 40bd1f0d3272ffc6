package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.settings.DateFormatChoice;
import fr.zalritia.diggo.lib.settings.DisplayFormatResolver;
import fr.zalritia.diggo.lib.settings.DisplaySettings;
import fr.zalritia.diggo.lib.settings.NumberFormatChoice;

import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * The selectors the Display settings page offers: each dropdown gets its option list here, built
 * with the page's texts (the Auto labels show what Auto resolves to).
 *
 * <p>A saved currency that is not offered selects the Auto row.
 */
public final class DisplayFormatOptions {

    /** One row of a {@code <select>}. */
    public record Option(String value, String label, boolean selected) {}

    /** Fixed sample date, so the date labels stay the same from day to day. */
    private static final LocalDate SAMPLE_DATE = LocalDate.of(2026, 10, 18);

    /** Sample shown by the number format labels. */
    private static final double SAMPLE_NUMBER = 1234.56;

    private DisplayFormatOptions() {}

    /** Auto, then every offered currency in the OFFERED_CURRENCIES order. */
    public static List<Option> currencies(DisplaySettings settings, Locale os) {
        // Trimmed and upper-cased so a saved " eur" still matches the offered code EUR.
        String saved = normalised(settings.getCurrency());
        // A saved code that is blank, missing or no longer offered counts as Auto, so exactly one
        // row is selected.
        boolean auto = !DisplayFormatResolver.OFFERED_CURRENCIES.contains(saved);
        List<Option> options = new ArrayList<>();
        // The Auto label shows the symbol of the currency that Auto resolves to for the OS locale.
        options.add(new Option("auto", Messages.t("settings.formats.auto",
                ShopPriceFormat.symbol(DisplayFormatResolver.resolveCurrency("auto", os))), auto));
        // Currency names follow the UI language, not the OS locale or the chosen number format.
        Locale ui = Locale.forLanguageTag(Messages.htmlLang());
        for (String code : DisplayFormatResolver.OFFERED_CURRENCIES) {
            String name = Currency.getInstance(code).getDisplayName(ui);
            options.add(new Option(code, ShopPriceFormat.symbol(code) + " \u2014 " + name,
                    code.equals(saved)));
        }
        return List.copyOf(options);
    }

    public static List<Option> dates(DisplaySettings settings, Locale os) {
        // An unknown or missing saved id makes Auto the selected row, and no named choice is
        // selected.
        Optional<DateFormatChoice> saved = DateFormatChoice.fromId(settings.getDateFormat());
        DateFormatChoice detected = DisplayFormatResolver.resolveDate("auto", os);
        List<Option> options = new ArrayList<>();
        options.add(new Option("auto", Messages.t("settings.formats.auto",
                dateExample(detected)), saved.isEmpty()));
        for (DateFormatChoice choice : DateFormatChoice.values()) {
            options.add(new Option(choice.id(), dateExample(choice),
                    saved.map(choice::equals).orElse(false)));
        }
        return List.copyOf(options);
    }

    public static List<Option> numbers(DisplaySettings settings, Locale os) {
        Optional<NumberFormatChoice> saved = NumberFormatChoice.fromId(settings.getNumberFormat());
        NumberFormatChoice detected = DisplayFormatResolver.resolveNumber("auto", os);
        List<Option> options = new ArrayList<>();
        options.add(new Option("auto", Messages.t("settings.formats.auto",
                numberExample(detected)), saved.isEmpty()));
        for (NumberFormatChoice choice : NumberFormatChoice.values()) {
            options.add(new Option(choice.id(), numberExample(choice),
                    saved.map(choice::equals).orElse(false)));
        }
        return List.copyOf(options);
    }

    private static String dateExample(DateFormatChoice choice) {
        return SAMPLE_DATE.format(DateTimeFormatter.ofPattern(choice.pattern()));
    }

    private static String numberExample(NumberFormatChoice choice) {
        NumberFormat format = NumberFormat.getNumberInstance(choice.locale());
        // Fixed at two digits so every choice shows 1234.56 as a comparable sample, such as
        // 1,234.56 or 1.234,56.
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        // Narrow no-break spaces become regular no-break spaces.
        return format.format(SAMPLE_NUMBER).replace('\u202f', '\u00a0');
    }

    private static String normalised(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    }
}
