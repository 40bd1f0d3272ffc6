/*
 * Renders the advanced settings page into jte's HtmlTemplateOutput. render wraps the page body in
 * an HtmlContent and hands it, with the localized page title, to the shared layout, so the body is
 * written when the layout calls writeTo. The body reads the current DiggoSettings and writes
 * notices driven by the flags and counters, then one form whose inputs are named by dotted
 * settings keys and built by field, then the maintenance forms. renderMap is the map-based entry:
 * it pulls each parameter by name, fills in defaults for the optional ones and calls render. No
 * state is shared beyond the output object passed through every call.
 */
package gg.jte.generated.precompiled.settings;

import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.RenameAuto;
import fr.zalritia.diggo.lib.settings.ScoringSettings;
import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

/**
 * The advanced settings page (GET /settings/advanced): one form posted to /settings/advanced with
 * backup retention, display, rename, duplicate templates, folders and scoring weights, plus the
 * backup and cache maintenance forms (/backups/clean, /settings/cache/clear) with their stats.
 * The defaults travel as JSON in data-defaults so each field can be reset to its default.
 */
public final class JteindexGenerated {
	public static final String JTE_NAME = "settings/index.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,0,0,0,0,0,0,0,0,0,0,0,0,0,19,19,20,20,22,22,24,24,26,26,28,28,30,30,32,0,0,0};
	/**
	 * settings must be non-null because every fieldset reads from it. scoringSettings may be null,
	 * and then the saved scoring of settings is shown instead.
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, DiggoSettings settings, boolean saved, String error, int diggoCacheCleared, int backupsCleaned, String backupStatsLabel, String diggoCacheStatsLabel, String diggoCacheResolved, ScoringSettings scoringSettings, DiggoSettings defaults, String defaultsJson) {
		jteOutput.writeContent("\n");
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("page.settings"), new gg.jte.html.HtmlContent() {
			public void writeTo(HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<div class=\"settings-page settings-advanced\" id=\"settings-advanced\" data-defaults=\"");
				// setContext marks the next value as the data-defaults attribute of a div, so
				// writeUserContent escapes the JSON as an attribute value rather than element
				// text. The null context set right after returns to element text.
				jteOutput.setContext("div", "data-defaults");
				jteOutput.writeUserContent(defaultsJson);
				jteOutput.setContext("div", null);
				jteOutput.writeContent("\">\n    <p><a href=\"/settings\">← ");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(Messages.t("page.settings"));
				jteOutput.writeContent("</a></p>\n    <h1>");
				jteOutput.setContext("h1", null);
				jteOutput.writeUserContent(Messages.t("settings.advanced.card_title"));
				jteOutput.writeContent("</h1>\n");
				// The saved flag and the error, cache and backup notices below are checked
				// independently, so several notices can appear at once.
				if (saved) {
					jteOutput.writeContent("    <p class=\"flash flash-success\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(Messages.t("settings.saved"));
					jteOutput.writeContent("</p>\n");
				}
				// Both a null and an empty error hide the error notice. renderMap supplies "" when
				// the key is missing.
				if (error != null && !error.isEmpty()) {
					jteOutput.writeContent("    <p class=\"flash flash-error\" role=\"alert\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(error);
					jteOutput.writeContent("</p>\n");
				}
				// Only a positive count shows the cache notice, with the count as message
				// argument. Zero or a negative count shows nothing.
				if (diggoCacheCleared > 0) {
					jteOutput.writeContent("    <p class=\"flash flash-success\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(Messages.t("settings.enrich.cache_cleared", diggoCacheCleared));
					jteOutput.writeContent("</p>\n");
				}
				if (backupsCleaned > 0) {
					jteOutput.writeContent("    <p class=\"flash flash-success\">");
					jteOutput.setContext("p", null);
					// A count of exactly one selects the singular key and any larger count the
					// plural. For example, 1 gives settings.backup.cleaned_one and 3 gives
					// settings.backup.cleaned_many, both with the count as argument.
					jteOutput.writeUserContent(Messages.t(backupsCleaned == 1 ? "settings.backup.cleaned_one" : "settings.backup.cleaned_many", backupsCleaned));
					jteOutput.writeContent("</p>\n");
				}
				// hx-boost="false" stops htmx from boosting this form, so saving does a normal
				// full-page POST to /settings/advanced.
				jteOutput.writeContent("    <form method=\"post\" action=\"/settings/advanced\" class=\"card settings-form\" hx-boost=\"false\">\n        <fieldset>\n            <legend>");
				jteOutput.setContext("legend", null);
				jteOutput.writeUserContent(Messages.t("settings.advanced.section.backup"));
				jteOutput.writeContent("</legend>\n");
				// Numeric settings go through String.valueOf because field only accepts string
				// values.
				field(jteOutput, "backup.retentionDays", "number", String.valueOf(settings.getBackup().getRetentionDays()));
				jteOutput.writeContent("            <p class=\"settings-hint\">");
				jteOutput.setContext("p", null);
				// backupStatsLabel arrives as a finished string from the caller and is shown as a
				// hint under the retention field.
				jteOutput.writeUserContent(backupStatsLabel);
				jteOutput.writeContent("</p>\n        </fieldset>\n        <fieldset>\n            <legend>");
				jteOutput.setContext("legend", null);
				jteOutput.writeUserContent(Messages.t("settings.advanced.section.display"));
				jteOutput.writeContent("</legend>\n");
				field(jteOutput, "display.pageSize", "number", String.valueOf(settings.getDisplay().getPageSize()));
				// Browsers send display.developerMode=true only when the box is checked. An
				// unchecked box leaves the key out of the submitted form entirely.
				jteOutput.writeContent("            <label class=\"settings-checkbox-label\"><input type=\"checkbox\" name=\"display.developerMode\" value=\"true\"");
				if (settings.getDisplay().isDeveloperMode()) {
					jteOutput.writeContent(" checked");
				}
				jteOutput.writeContent("> <span>");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("settings.advanced.field.display.developerMode"));
				jteOutput.writeContent("</span></label>\n        </fieldset>\n        <fieldset>\n            <legend>");
				jteOutput.setContext("legend", null);
				jteOutput.writeUserContent(Messages.t("settings.advanced.section.rename"));
				jteOutput.writeContent("</legend>\n");
				field(jteOutput, "rename.template", "text", settings.getRename().getTemplate());
				jteOutput.writeContent("            <label class=\"field-row\"><span>");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("settings.advanced.field.renameAuto"));
				jteOutput.writeContent("</span>\n                <select name=\"renameAuto\" class=\"field-input\">\n");
				// The saved rename mode is read once before the loop and compared by identity with
				// each enum constant.
				RenameAuto auto = settings.getRename().autoMode();
				// One option is written per RenameAuto constant, in the order of values(). Its
				// posted value and its label key both come from yamlValue: a constant whose
				// yamlValue is manual would post renameAuto=manual and be labelled by
				// rename.auto.manual.
				for (RenameAuto mode : RenameAuto.values()) {
					jteOutput.writeContent("                    <option value=\"");
					jteOutput.setContext("option", "value");
					jteOutput.writeUserContent(mode.yamlValue());
					jteOutput.setContext("option", null);
					jteOutput.writeContent("\"");
					if (mode == auto) {
						jteOutput.writeContent(" selected");
					}
					jteOutput.writeContent(">");
					jteOutput.setContext("option", null);
					jteOutput.writeUserContent(Messages.t("rename.auto." + mode.yamlValue()));
					jteOutput.writeContent("</option>\n");
				}
				jteOutput.writeContent("                </select>\n            </label>\n        </fieldset>\n        <fieldset>\n            <legend>");
				jteOutput.setContext("legend", null);
				jteOutput.writeUserContent(Messages.t("settings.advanced.section.duplicates"));
				jteOutput.writeContent("</legend>\n");
				field(jteOutput, "duplicates.matchTemplate", "text", settings.getDuplicates().getMatchTemplate());
				field(jteOutput, "duplicates.showTemplate", "text", settings.getDuplicates().getShowTemplate());
				jteOutput.writeContent("        </fieldset>\n        <fieldset>\n            <legend>");
				jteOutput.setContext("legend", null);
				jteOutput.writeUserContent(Messages.t("settings.advanced.section.folders"));
				jteOutput.writeContent("</legend>\n");
				// Folder paths are plain text inputs, and a null directory renders as an empty
				// value through field.
				field(jteOutput, "exchange.dir", "text", settings.getExchange().getDir());
				field(jteOutput, "enrich.cacheDir", "text", settings.getEnrich().getCacheDir());
				jteOutput.writeContent("        </fieldset>\n        <fieldset>\n            <legend>");
				jteOutput.setContext("legend", null);
				jteOutput.writeUserContent(Messages.t("settings.advanced.section.scoring"));
				jteOutput.writeContent("</legend>\n");
				// An explicit scoringSettings wins over the saved one. renderMap passes null when
				// the key is absent, so the form then shows settings.getScoring().
				ScoringSettings s = scoringSettings != null ? scoringSettings : settings.getScoring();
				// Every scoring weight uses a number input, which field gives step="any" so that
				// fractional weights pass browser validation.
				field(jteOutput, "scoring.titleExact", "number", String.valueOf(s.getTitleExact()));
				field(jteOutput, "scoring.titleFuzzy", "number", String.valueOf(s.getTitleFuzzy()));
				field(jteOutput, "scoring.artistExact", "number", String.valueOf(s.getArtistExact()));
				field(jteOutput, "scoring.artistFuzzy", "number", String.valueOf(s.getArtistFuzzy()));
				field(jteOutput, "scoring.genreBoost", "number", String.valueOf(s.getGenreBoost()));
				field(jteOutput, "scoring.bpmBoost", "number", String.valueOf(s.getBpmBoost()));
				field(jteOutput, "scoring.keyBoost", "number", String.valueOf(s.getKeyBoost()));
				field(jteOutput, "scoring.yearBoost", "number", String.valueOf(s.getYearBoost()));
				field(jteOutput, "scoring.durationBoost", "number", String.valueOf(s.getDurationBoost()));
				field(jteOutput, "scoring.sigmaSec", "number", String.valueOf(s.getSigmaSec()));
				field(jteOutput, "scoring.minScore", "number", String.valueOf(s.getMinScore()));
				jteOutput.writeContent("        </fieldset>\n        <button type=\"submit\" class=\"btn-primary\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("settings.save"));
				// The maintenance forms sit outside the settings form, so their buttons post only
				// to their own actions and never submit the settings fields.
				jteOutput.writeContent("</button>\n    </form>\n    <div class=\"card settings-maintenance\">\n        <form method=\"post\" action=\"/backups/clean\" hx-boost=\"false\">\n            <button type=\"submit\" class=\"btn-secondary\"><i class=\"fa-solid fa-broom\" aria-hidden=\"true\"></i> ");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("settings.advanced.clean_backups"));
				jteOutput.writeContent("</button>\n        </form>\n        <form method=\"post\" action=\"/settings/cache/clear\" hx-boost=\"false\">\n            <p class=\"settings-hint\">");
				jteOutput.setContext("p", null);
				// The cache stats label is followed by diggoCacheResolved inside a code element;
				// both are strings built by the caller.
				jteOutput.writeUserContent(diggoCacheStatsLabel);
				jteOutput.writeContent(" <code>");
				jteOutput.setContext("code", null);
				jteOutput.writeUserContent(diggoCacheResolved);
				jteOutput.writeContent("</code></p>\n            <button type=\"submit\" class=\"btn-secondary\"><i class=\"fa-solid fa-trash\" aria-hidden=\"true\"></i> ");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("settings.advanced.clear_cache"));
				jteOutput.writeContent("</button>\n        </form>\n    </div>\n</div>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	/** One input named after its settings key, labelled by settings.advanced.field.&lt;key&gt;; a null value renders empty. */
	private static void field(HtmlTemplateOutput jteOutput, String name, String type, String value) {
		// The label text is looked up under settings.advanced.field. plus the name, and the same
		// name becomes the input's name attribute. For example, scoring.minScore looks up
		// settings.advanced.field.scoring.minScore.
		jteOutput.writeContent("            <label class=\"field-row\"><span>");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("settings.advanced.field." + name));
		jteOutput.writeContent("</span>\n                <input class=\"field-input\" type=\"");
		// type is written without any escaping, so callers pass only the fixed literals number or
		// text.
		jteOutput.writeContent(type);
		jteOutput.writeContent("\"");
		// step="any" lifts the browser's default whole-number step on number inputs, so a value
		// such as 0.5 is accepted.
		if ("number".equals(type)) {
			jteOutput.writeContent(" step=\"any\"");
		}
		jteOutput.writeContent(" name=\"");
		jteOutput.setContext("input", "name");
		jteOutput.writeUserContent(name);
		jteOutput.setContext("input", null);
		jteOutput.writeContent("\" value=\"");
		// The name and the value each get their own attribute context, so writeUserContent escapes
		// each one as an attribute value.
		jteOutput.setContext("input", "value");
		jteOutput.writeUserContent(value == null ? "" : value);
		jteOutput.setContext("input", null);
		jteOutput.writeContent("\"></label>\n");
	}
	/**
	 * Missing keys fall back as follows: saved to false, error and the three labels to "", both
	 * counters to 0, scoringSettings and defaults to null, and defaultsJson to "{}". settings has
	 * no fallback and must be present. The (boolean) and (int) casts unbox, so those keys, when
	 * present, must hold non-null values.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		DiggoSettings settings = (DiggoSettings)params.get("settings");
		boolean saved = (boolean)params.getOrDefault("saved", false);
		String error = (String)params.getOrDefault("error", "");
		int diggoCacheCleared = (int)params.getOrDefault("diggoCacheCleared", 0);
		int backupsCleaned = (int)params.getOrDefault("backupsCleaned", 0);
		String backupStatsLabel = (String)params.getOrDefault("backupStatsLabel", "");
		String diggoCacheStatsLabel = (String)params.getOrDefault("diggoCacheStatsLabel", "");
		String diggoCacheResolved = (String)params.getOrDefault("diggoCacheResolved", "");
		ScoringSettings scoringSettings = (ScoringSettings)params.getOrDefault("scoringSettings", null);
		DiggoSettings defaults = (DiggoSettings)params.getOrDefault("defaults", null);
		String defaultsJson = (String)params.getOrDefault("defaultsJson", "{}");
		render(jteOutput, jteHtmlInterceptor, settings, saved, error, diggoCacheCleared, backupsCleaned, backupStatsLabel, diggoCacheStatsLabel, diggoCacheResolved, scoringSettings, defaults, defaultsJson);
	}
}
