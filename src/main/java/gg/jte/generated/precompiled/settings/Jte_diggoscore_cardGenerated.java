/*
 * Renders the DiggoScore settings card: a header with the current grade, then a form of criterion
 * checkboxes built from the saved DiggoScore settings. On every change the form posts itself to
 * /settings/diggoscore, and htmx swaps the whole #settings-diggoscore article for the response, so
 * the card is rebuilt after each toggle. Rows come in two groups from one ImportantCriteriaView:
 * title rows, whose DiggoScore and playlist columns both show the checked state, and library-only
 * rows, whose playlist column shows a not-applicable mark. Both the settings and the quality score
 * are dereferenced directly, so a null argument throws NullPointerException.
 */
package gg.jte.generated.precompiled.settings;

import java.util.Map;

public final class Jte_diggoscore_cardGenerated {
	public static final String JTE_NAME = "settings/_diggoscore_card.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,5,0,0,0,0,0,0,10,10,11,11,14,14,14,16,16,16,16,16,16,16,16,16,17,17,17,17,17,17,17,17,17,18,18,21,21,21,33,33,33,34,34,34,35,35,35,37,37,38,38,38,38,40,40,41,41,41,41,41,41,41,41,41,42,42,43,43,43,43,43,43,43,43,43,44,44,46,46,46,47,47,47,48,48,48,50,50,51,51,51,52,52,53,53,53,53,55,55,56,56,56,56,56,56,56,56,56,57,57,58,58,58,58,58,58,58,58,58,59,59,61,61,61,62,62,62,63,63,63,63,63,63,63,63,63,63,63,63,65,65,68,0,0,7,8,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, fr.zalritia.diggo.lib.settings.DiggoSettings settings, fr.zalritia.diggo.core.cleaning.LibraryQualityScore quality) {
		jteOutput.writeContent("\n");
		// Accessible grade label: the translated home.diggoscore text, a space, then the grade
		// enum constant's name, so label L and constant B give "L B".
		String grade = fr.zalritia.diggo.lib.web.Messages.t("home.diggoscore") + " " + quality.grade().name();
		jteOutput.writeContent("\n");
		// The view's titleRows and libraryRows drive the two row loops below, in that order.
		fr.zalritia.diggo.lib.web.ImportantCriteriaView view = fr.zalritia.diggo.lib.web.ImportantCriteriaView.of(settings.getDiggoscore());
		jteOutput.writeContent("\n<article id=\"settings-diggoscore\" class=\"settings-hub-card settings-diggoscore-card\" data-keep-scroll>\n    <div class=\"settings-diggoscore-header\">\n        <h3><i class=\"fa-solid fa-bullseye\" aria-hidden=\"true\"></i> ");
		jteOutput.setContext("h3", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.diggoscore.title"));
		jteOutput.writeContent("</h3>\n        <div class=\"settings-diggoscore-grade\"\n            ");
		var __jte_html_attribute_0 = grade;
		// Each optional attribute, name included, is written only when
		// TemplateUtils.isAttributeRendered accepts its value.
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
			jteOutput.writeContent(" aria-label=\"");
			jteOutput.setContext("div", "aria-label");
			jteOutput.writeUserContent(__jte_html_attribute_0);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n            ");
		// The tooltip is escaped once by WebHtmlEscape and written into the attribute as it is.
		var __jte_html_attribute_1 = fr.zalritia.diggo.lib.web.WebHtmlEscape.text(fr.zalritia.diggo.lib.web.DiggoscoreView.tooltip(quality));
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("div", "title");
			// writeUnsafeContent skips jte's own escaping, so WebHtmlEscape.text is the only
			// escaping applied here; passing the value through writeUserContent as well would
			// escape it twice and turn & into &amp;amp;.
			jteOutput.writeUnsafeContent(__jte_html_attribute_1);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n            ");
		// The grade letters come from the home template, rendered inside the grade div with the
		// same quality object.
		gg.jte.generated.precompiled.home.Jte_diggoscore_lettersGenerated.render(jteOutput, jteHtmlInterceptor, quality);
		jteOutput.writeContent("\n        </div>\n    </div>\n    <p class=\"settings-hub-hint\">");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.diggoscore.hint"));
		// hx-trigger=change makes every checkbox toggle submit the full form. Because the article
		// swap replaces this form too, its state after each change comes from the response.
		jteOutput.writeContent("</p>\n    <form method=\"post\"\n          action=\"/settings/diggoscore\"\n          class=\"settings-diggoscore-form criteria-table\"\n          hx-post=\"/settings/diggoscore\"\n          hx-trigger=\"change\"\n          hx-target=\"#settings-diggoscore\"\n          hx-swap=\"outerHTML\"\n          hx-select=\"unset\"\n          hx-disinherit=\"*\">\n        <div class=\"criteria-row criteria-head\" aria-hidden=\"true\">\n            <span></span>\n            <span>");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.diggoscore.col_criterion"));
		jteOutput.writeContent("</span>\n            <span class=\"criteria-col\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.diggoscore.col_diggoscore"));
		jteOutput.writeContent("</span>\n            <span class=\"criteria-col\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.diggoscore.col_playlists"));
		jteOutput.writeContent("</span>\n        </div>\n        ");
		// Each row is a label wrapping its checkbox, so clicking anywhere on the row toggles that
		// checkbox.
		for (fr.zalritia.diggo.lib.web.ImportantCriteriaView.Row row : view.titleRows()) {
			jteOutput.writeContent("\n        <label class=\"criteria-row settings-diggoscore-option");
			jteOutput.setContext("label", "class");
			// The suffix keeps its leading space so it stays separate from the previous class. A
			// checked row adds nothing, which leaves plain criteria-row
			// settings-diggoscore-option.
			jteOutput.writeUserContent(row.checked() ? "" : " is-off");
			jteOutput.setContext("label", null);
			jteOutput.writeContent("\">\n            <span class=\"criteria-check\">\n                ");
			// The two branches differ only in the checked attribute.
			if (row.checked()) {
				jteOutput.writeContent("\n                <input type=\"checkbox\"");
				var __jte_html_attribute_2 = row.formName();
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
					jteOutput.writeContent(" name=\"");
					jteOutput.setContext("input", "name");
					jteOutput.writeUserContent(__jte_html_attribute_2);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				// Browsers submit name=true only for checked boxes. An unchecked row sends no
				// field at all, so a missing name is what marks it off in the posted form.
				jteOutput.writeContent(" value=\"true\" checked>\n                ");
			} else {
				jteOutput.writeContent("\n                <input type=\"checkbox\"");
				var __jte_html_attribute_3 = row.formName();
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_3)) {
					jteOutput.writeContent(" name=\"");
					jteOutput.setContext("input", "name");
					jteOutput.writeUserContent(__jte_html_attribute_3);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(" value=\"true\">\n                ");
			}
			jteOutput.writeContent("\n            </span>\n            <span class=\"criteria-label\">");
			jteOutput.setContext("span", null);
			// The label text is translated from the row's own labelKey, so each criterion supplies
			// its message key.
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t(row.labelKey()));
			jteOutput.writeContent("</span>\n            <span class=\"criteria-col criteria-tick\">");
			jteOutput.setContext("span", null);
			// Title rows use the same checked flag for both tick columns, so the DiggoScore and
			// playlist columns always match.
			jteOutput.writeUserContent(row.checked() ? "✓" : "—");
			jteOutput.writeContent("</span>\n            <span class=\"criteria-col criteria-tick\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(row.checked() ? "✓" : "—");
			jteOutput.writeContent("</span>\n        </label>\n        ");
		}
		// Separator label between the title rows and the library-only rows.
		jteOutput.writeContent("\n        <div class=\"criteria-sep\">");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.diggoscore.library_only"));
		jteOutput.writeContent("</div>\n        ");
		// Library rows repeat the title-row markup for the checkbox, the label and the first tick
		// column.
		for (fr.zalritia.diggo.lib.web.ImportantCriteriaView.Row row : view.libraryRows()) {
			jteOutput.writeContent("\n        <label class=\"criteria-row settings-diggoscore-option");
			jteOutput.setContext("label", "class");
			jteOutput.writeUserContent(row.checked() ? "" : " is-off");
			jteOutput.setContext("label", null);
			jteOutput.writeContent("\">\n            <span class=\"criteria-check\">\n                ");
			if (row.checked()) {
				jteOutput.writeContent("\n                <input type=\"checkbox\"");
				var __jte_html_attribute_4 = row.formName();
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_4)) {
					jteOutput.writeContent(" name=\"");
					jteOutput.setContext("input", "name");
					jteOutput.writeUserContent(__jte_html_attribute_4);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(" value=\"true\" checked>\n                ");
			} else {
				jteOutput.writeContent("\n                <input type=\"checkbox\"");
				var __jte_html_attribute_5 = row.formName();
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_5)) {
					jteOutput.writeContent(" name=\"");
					jteOutput.setContext("input", "name");
					jteOutput.writeUserContent(__jte_html_attribute_5);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(" value=\"true\">\n                ");
			}
			jteOutput.writeContent("\n            </span>\n            <span class=\"criteria-label\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t(row.labelKey()));
			jteOutput.writeContent("</span>\n            <span class=\"criteria-col criteria-tick\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(row.checked() ? "✓" : "—");
			// Library-only rows replace the playlist tick with a not-applicable cell, explained by
			// its translated tooltip.
			jteOutput.writeContent("</span>\n            <span class=\"criteria-col criteria-na\"");
			var __jte_html_attribute_6 = fr.zalritia.diggo.lib.web.Messages.t("settings.diggoscore.na_tooltip");
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_6)) {
				jteOutput.writeContent(" title=\"");
				jteOutput.setContext("span", "title");
				jteOutput.writeUserContent(__jte_html_attribute_6);
				jteOutput.setContext("span", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.diggoscore.na"));
			jteOutput.writeContent("</span>\n        </label>\n        ");
		}
		jteOutput.writeContent("\n    </form>\n</article>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// Parameters are fetched by key and cast. A missing key passes null, which fails as soon
		// as render dereferences it, and a wrong type throws ClassCastException.
		render(jteOutput, jteHtmlInterceptor, (fr.zalritia.diggo.lib.settings.DiggoSettings)params.get("settings"), (fr.zalritia.diggo.core.cleaning.LibraryQualityScore)params.get("quality"));
	}
}
