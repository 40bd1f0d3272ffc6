package fr.zalritia.diggo.lib.settings;

/**
 * Diggo settings: {@code display} — UI language, display formats (currency, date, number), the
 * page size of the lists and the developer mode. A {@code null} or {@code auto} language or
 * format follows the OS (see {@link UiLocaleResolver} and {@link DisplayFormatResolver}).
 */
public class DisplaySettings {

    /** Default number of rows per list page. */
    public static final int DEFAULT_PAGE_SIZE = 20;

    /** {@code auto}, {@code en} or {@code fr}; {@code null} reads as {@code auto}. */
    private String language;
    /** An ISO 4217 code among {@link DisplayFormatResolver#OFFERED_CURRENCIES}, or {@code auto}. */
    private String currency;
    /** A {@link DateFormatChoice} id, or {@code auto}. */
    private String dateFormat;
    /** A {@link NumberFormatChoice} id, or {@code auto}. */
    private String numberFormat;
    /**
     * Rows per list page, starting at DEFAULT_PAGE_SIZE (20).
     */
    private int pageSize = DEFAULT_PAGE_SIZE;
    /**
     * Off by default. If a start option set it and it is still unchanged at save,
     * DiggoSettingsWriter writes the files' value instead.
     */
    private boolean developerMode;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * This is stored as given; resolveCurrency trims and upper-cases it, so " usd " still
     * resolves.
     */
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getNumberFormat() {
        return numberFormat;
    }

    public void setNumberFormat(String numberFormat) {
        this.numberFormat = numberFormat;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public boolean isDeveloperMode() {
        return developerMode;
    }

    public void setDeveloperMode(boolean developerMode) {
        this.developerMode = developerMode;
    }
}
