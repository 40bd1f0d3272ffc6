package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.settings.DiggoSettings;

/**
 * Web-tier rules for the settings form: highlights the fields whose value still equals the
 * built-in default.
 */
public final class SettingsFieldView {

    private SettingsFieldView() {}

    /**
     * CSS class for a settings field: {@code field-input is-default} when the current value
     * equals the default value, plain {@code field-input} otherwise.
     *
     * @param field   the settings path (e.g. {@code rename.template}, {@code display.pageSize});
     *                unknown paths throw {@link IllegalArgumentException}
     * @param current the settings being rendered
     * @param defaults the built-in defaults
     */
    public static String inputClass(String field, DiggoSettings current, DiggoSettings defaults) {
        return matchesDefault(valueOf(field, current), valueOf(field, defaults))
                ? "field-input is-default"
                : "field-input";
    }

    /**
     * Matching rule: two numbers compare as {@code double} (so {@code 50} equals {@code 50.0});
     * everything else compares on its text rendering, with {@code null} rendered as empty.
     */
    static boolean matchesDefault(Object current, Object defaults) {
        // Numbers compare by double value so that Integer 50 and Double 50.0 still count as the
        // default.
        if (current instanceof Number cur && defaults instanceof Number def) {
            return cur.doubleValue() == def.doubleValue();
        }
        // Non-numbers compare by string form, so null and an empty string count as equal.
        return normalize(current).equals(normalize(defaults));
    }

    private static String normalize(Object value) {
        if (value == null) {
            return "";
        }
        return String.valueOf(value);
    }

    /**
     * Field names must match the form's field paths exactly; any new settings field needs its own
     * case here, or rendering it throws.
     */
    private static Object valueOf(String field, DiggoSettings settings) {
        return switch (field) {
            case "rename.template" -> settings.getRename().getTemplate();
            case "duplicates.matchTemplate" -> settings.getDuplicates().getMatchTemplate();
            case "duplicates.showTemplate" -> settings.getDuplicates().getShowTemplate();
            case "backup.retentionDays" -> settings.getBackup().getRetentionDays();
            case "exchange.dir" -> settings.getExchange().getDir();
            case "enrich.cacheDir" -> settings.getEnrich().getCacheDir();
            case "display.pageSize" -> settings.getDisplay().getPageSize();
            case "scoring.titleExact" -> settings.getScoring().getTitleExact();
            case "scoring.titleFuzzy" -> settings.getScoring().getTitleFuzzy();
            case "scoring.artistExact" -> settings.getScoring().getArtistExact();
            case "scoring.artistFuzzy" -> settings.getScoring().getArtistFuzzy();
            case "scoring.genreBoost" -> settings.getScoring().getGenreBoost();
            case "scoring.bpmBoost" -> settings.getScoring().getBpmBoost();
            case "scoring.keyBoost" -> settings.getScoring().getKeyBoost();
            case "scoring.yearBoost" -> settings.getScoring().getYearBoost();
            case "scoring.durationBoost" -> settings.getScoring().getDurationBoost();
            case "scoring.sigmaSec" -> settings.getScoring().getSigmaSec();
            case "scoring.minScore" -> settings.getScoring().getMinScore();
            default -> throw new IllegalArgumentException("Unknown settings field: " + field);
        };
    }
}
