/*
 * Writes an HTML settings form with four selects: display language, currency, date format and
 * number format. Changing any select submits the whole form as a plain POST to /settings/language,
 * with returnTo set to /settings. The OS locale is read once and passed, together with the
 * DisplaySettings, to DisplayFormatOptions to build the currency, date and number lists; each of
 * those options carries its own selected flag. Language options come from a fixed table and are
 * marked selected by comparing against Messages.setting(). renderMap is the map-based entry point:
 * it pulls "display" out of the map and hands it to render.
 */
package gg.jte.generated.precompiled.settings;

import fr.zalritia.diggo.lib.settings.DisplayFormatResolver;
import fr.zalritia.diggo.lib.settings.DisplaySettings;
import fr.zalritia.diggo.lib.web.DisplayFormatOptions;
import fr.zalritia.diggo.lib.web.Messages;

import java.util.Locale;
import java.util.Map;

public final class Jte_display_formatsGenerated {
	public static final String JTE_NAME = "settings/_display_formats.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,0,0,0,0,0,0,7,7,12,12,12,14,14,15,15,15,15,15,15,15,15,15,15,15,15,15,15,15,15,15,15,15,15,15,15,15,15,15,15,15,15,15,15,15,15,16,16,20,20,20,22,22,23,23,23,23,23,23,23,23,23,23,23,23,23,23,23,23,24,24,28,28,28,30,30,31,31,31,31,31,31,31,31,31,31,31,31,31,31,31,31,32,32,36,36,36,38,38,39,39,39,39,39,39,39,39,39,39,39,39,39,39,39,39,40,40,43,43,43,45,0,0,5,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, DisplaySettings display) {
		jteOutput.writeContent("\n");
		// The locale is resolved once per render and shared by all three DisplayFormatOptions
		// calls, so the currency, date and number lists are built against the same locale.
		Locale locale = DisplayFormatResolver.osLocale();
		jteOutput.writeContent("\n\n<form method=\"post\" action=\"/settings/language\" class=\"display-formats-form\" hx-boost=\"false\">\n    <input type=\"hidden\" name=\"returnTo\" value=\"/settings\">\n    <div class=\"display-formats-row\">\n        <label for=\"display-language-hub\">");
		// setContext tells the output which tag and attribute the next writeUserContent lands in,
		// so it is escaped for that spot; a null attribute means element body text.
		jteOutput.setContext("label", null);
		jteOutput.writeUserContent(Messages.t("settings.language.title"));
		jteOutput.writeContent("</label>\n        <select id=\"display-language-hub\" name=\"display.language\" class=\"diggo-select\" data-look=\"ghost\" data-color=\"neutral\" data-icon=\"fa-globe\" onchange=\"this.form.submit()\">\n            ");
		// Each row is {submitted value, data-icon, data-label, message key}, and the rows appear
		// in this order in the select. Column 0 is both what gets posted as display.language and
		// what is compared with Messages.setting().
		for (var entry : new String[][]{
                {"auto", "\uD83C\uDF0E", "Auto", "settings.language.auto"},
                {"en", "\uD83C\uDDEC\uD83C\uDDE7", "English", "settings.language.en"},
                {"fr", "\uD83C\uDDEB\uD83C\uDDF7", "Français", "settings.language.fr"},
        })
		{
			jteOutput.writeContent("\n            <option");
			String __jte_attr_value = entry[0];
			// If this check fails, the whole attribute is left out, including the name and the
			// quotes, not just its value.
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_attr_value)) {
				jteOutput.writeContent(" value=\"");
				// The context is switched to the value attribute only while the value is written,
				// then reset to the element so later writes are not escaped as attribute text.
				jteOutput.setContext("option", "value");
				jteOutput.writeUserContent(__jte_attr_value);
				jteOutput.setContext("option", null);
				jteOutput.writeContent("\"");
			}
			String __jte_attr_data_icon = entry[1];
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_attr_data_icon)) {
				jteOutput.writeContent(" data-icon=\"");
				jteOutput.setContext("option", "data-icon");
				jteOutput.writeUserContent(__jte_attr_data_icon);
				jteOutput.setContext("option", null);
				jteOutput.writeContent("\"");
			}
			String __jte_attr_data_label = entry[2];
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_attr_data_label)) {
				jteOutput.writeContent(" data-label=\"");
				jteOutput.setContext("option", "data-label");
				jteOutput.writeUserContent(__jte_attr_data_label);
				jteOutput.setContext("option", null);
				jteOutput.writeContent("\"");
			}
			// equals is called on the result of Messages.setting(), so a null setting would throw
			// here. When it matches, the option is marked selected; for example, a setting of "fr"
			// selects the Français row.
			if (Messages.setting().equals(entry[0])) {
				jteOutput.writeContent(" selected");
			}
			jteOutput.writeContent(">");
			jteOutput.setContext("option", null);
			// The visible text is the translated message for column 3, while data-label keeps the
			// fixed name from column 2 whatever the UI language.
			jteOutput.writeUserContent(Messages.t(entry[3]));
			jteOutput.writeContent("</option>\n            ");
		}
		jteOutput.writeContent("\n        </select>\n    </div>\n    <div class=\"display-formats-row\">\n        <label for=\"display-currency\">");
		jteOutput.setContext("label", null);
		jteOutput.writeUserContent(Messages.t("settings.formats.currency"));
		jteOutput.writeContent("</label>\n        <select id=\"display-currency\" name=\"display.currency\" class=\"diggo-select\" data-look=\"ghost\" data-color=\"neutral\" data-icon=\"fa-coins\" onchange=\"this.form.submit()\">\n            ");
		// Unlike the language rows, these options come from DisplayFormatOptions, built from the
		// current DisplaySettings and the shared locale. Each Option supplies its own value, label
		// and selected flag.
		for (DisplayFormatOptions.Option option : DisplayFormatOptions.currencies(display, locale)) {
			jteOutput.writeContent("\n            <option");
			String __jte_attr_value = option.value();
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_attr_value)) {
				jteOutput.writeContent(" value=\"");
				jteOutput.setContext("option", "value");
				jteOutput.writeUserContent(__jte_attr_value);
				jteOutput.setContext("option", null);
				jteOutput.writeContent("\"");
			}
			// Selection is decided inside DisplayFormatOptions rather than by comparing values
			// here.
			if (option.selected()) {
				jteOutput.writeContent(" selected");
			}
			jteOutput.writeContent(">");
			jteOutput.setContext("option", null);
			jteOutput.writeUserContent(option.label());
			jteOutput.writeContent("</option>\n            ");
		}
		jteOutput.writeContent("\n        </select>\n    </div>\n    <div class=\"display-formats-row\">\n        <label for=\"display-date-format\">");
		jteOutput.setContext("label", null);
		jteOutput.writeUserContent(Messages.t("settings.formats.date"));
		jteOutput.writeContent("</label>\n        <select id=\"display-date-format\" name=\"display.dateFormat\" class=\"diggo-select\" data-look=\"ghost\" data-color=\"neutral\" data-icon=\"fa-calendar-days\" onchange=\"this.form.submit()\">\n            ");
		// Same option-writing pattern as currencies, but the list comes from
		// DisplayFormatOptions.dates and is posted as display.dateFormat.
		for (DisplayFormatOptions.Option option : DisplayFormatOptions.dates(display, locale)) {
			jteOutput.writeContent("\n            <option");
			String __jte_attr_value = option.value();
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_attr_value)) {
				jteOutput.writeContent(" value=\"");
				jteOutput.setContext("option", "value");
				jteOutput.writeUserContent(__jte_attr_value);
				jteOutput.setContext("option", null);
				jteOutput.writeContent("\"");
			}
			if (option.selected()) {
				jteOutput.writeContent(" selected");
			}
			jteOutput.writeContent(">");
			jteOutput.setContext("option", null);
			jteOutput.writeUserContent(option.label());
			jteOutput.writeContent("</option>\n            ");
		}
		jteOutput.writeContent("\n        </select>\n    </div>\n    <div class=\"display-formats-row\">\n        <label for=\"display-number-format\">");
		jteOutput.setContext("label", null);
		jteOutput.writeUserContent(Messages.t("settings.formats.number"));
		jteOutput.writeContent("</label>\n        <select id=\"display-number-format\" name=\"display.numberFormat\" class=\"diggo-select\" data-look=\"ghost\" data-color=\"neutral\" data-icon=\"fa-hashtag\" onchange=\"this.form.submit()\">\n            ");
		// Same pattern again for number formats, posted as display.numberFormat.
		for (DisplayFormatOptions.Option option : DisplayFormatOptions.numbers(display, locale)) {
			jteOutput.writeContent("\n            <option");
			String __jte_attr_value = option.value();
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_attr_value)) {
				jteOutput.writeContent(" value=\"");
				jteOutput.setContext("option", "value");
				jteOutput.writeUserContent(__jte_attr_value);
				jteOutput.setContext("option", null);
				jteOutput.writeContent("\"");
			}
			if (option.selected()) {
				jteOutput.writeContent(" selected");
			}
			jteOutput.writeContent(">");
			jteOutput.setContext("option", null);
			jteOutput.writeUserContent(option.label());
			jteOutput.writeContent("</option>\n            ");
		}
		// The hint text is written as div body content after all three selects.
		jteOutput.writeContent("\n        </select>\n    </div>\n    <div class=\"display-formats-hint\">");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(Messages.t("settings.formats.hint"));
		jteOutput.writeContent("</div>\n</form>\n");
	}
	/**
	 * A "display" value of the wrong type throws ClassCastException at the cast; a missing key
	 * passes null on to render.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		fr.zalritia.diggo.lib.settings.DisplaySettings display = (fr.zalritia.diggo.lib.settings.DisplaySettings)params.get("display");
		render(jteOutput, jteHtmlInterceptor, display);
	}
}
