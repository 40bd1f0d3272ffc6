package fr.zalritia.diggo.lib.settings;

import java.util.Locale;

/**
 * Decides the application's UI language: the stored setting when it is {@code "en"} or
 * {@code "fr"}, otherwise a fallback derived from the OS language (French when the OS is French,
 * English everywhere else). The OS language is read from the {@code DIGGO_OS_LANGUAGE}
 * environment variable, falling back to the JVM default locale.
 */
public final class UiLocaleResolver {

    private UiLocaleResolver() {
    }

    /**
     * Resolves the UI language. An explicit {@code "en"}/{@code "fr"} wins; anything else
     * (null, blank, unknown) falls back on the OS language.
     *
     * @param setting    the stored UI locale, may be null
     * @param osLanguage the OS language code (e.g. {@code "fr"}, {@code "fr_FR"}, {@code "en-US"}), may be null
     * @return {@code "en"} or {@code "fr"}
     */
    public static String resolve(String setting, String osLanguage) {
        var stored = setting == null ? "" : setting.trim().toLowerCase(Locale.ROOT);
        // The setting is trimmed and lower-cased first, so " FR " counts as an explicit "fr".
        if ("en".equals(stored) || "fr".equals(stored)) {
            return stored;
        }

        return frenchFrom(osLanguage) ? "fr" : "en";
    }

    /**
     * @return the OS language: the {@code DIGGO_OS_LANGUAGE} environment variable, falling back to
     * the JVM default locale
     */
    public static String osLanguage() {
        return osLanguage(System.getenv("DIGGO_OS_LANGUAGE"), Locale.getDefault().getLanguage());
    }

    /**
     * The environment hint wins over the JVM language when not blank; French is the only
     * non-English outcome.
     *
     * @param envHint     {@code DIGGO_OS_LANGUAGE}, may be null/blank
     * @param jvmLanguage {@link Locale#getLanguage()}, may be null
     * @return {@code "fr"} or {@code "en"}
     */
    public static String osLanguage(String envHint, String jvmLanguage) {
        // A blank environment hint counts as absent and falls through to the JVM language.
        String raw = (envHint == null || envHint.isBlank()) ? jvmLanguage : envHint;
        return frenchFrom(raw) ? "fr" : "en";
    }

    private static boolean frenchFrom(String raw) {
        if (raw == null || raw.isBlank()) {
            return false;
        }

        // accepts "fr", "fr-CA", "fr_FR", "FR" ⇒ French; strips the territory subtag
        String lang = raw.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        int dash = lang.indexOf('-');
        // dash > 0 keeps a leading "-" intact, so "-fr" is not French.
        if (dash > 0) {
            lang = lang.substring(0, dash);
        }

        return "fr".equals(lang);
    }
}
