/*
 * Renders one plugin's settings form, posted to /settings/plugins/{id}/features: a checkbox for
 * each feature, optional sliders for download and analysis parallelism, and a save button. Fixed
 * markup goes out through writeContent. Every value from PluginView or Messages goes through
 * writeUserContent, after a setContext call so jte escapes it for the element or attribute it
 * lands in. Each slider block is written only when its parallelism object is non-null. renderMap
 * is the map-based entry point.
 */
package gg.jte.generated.precompiled.settings;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.PluginView;

import gg.jte.runtime.TemplateUtils;

import java.util.Map;

public final class Jte_plugin_featuresGenerated {
	public static final String JTE_NAME = "settings/_plugin_features.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,6,6,6,6,8,8,8,10,10,10,11,11,13,13,13,13,13,13,13,13,13,13,13,13,13,13,14,14,14,16,16,17,17,19,19,19,19,19,19,19,21,21,21,21,22,22,22,22,22,22,22,22,22,23,23,23,23,23,23,23,23,23,25,25,25,25,25,25,25,27,27,27,29,29,30,30,32,32,32,32,32,32,32,34,34,34,34,35,35,35,35,35,35,35,35,35,36,36,36,36,36,36,36,36,36,38,38,38,38,38,38,38,40,40,40,41,41,42,42,42,43,43,45,45,47,47,47,50,0,0,3,0,0,0};
	/**
	 * Writes the form in document order. The setContext(tag, null) call after each attribute value
	 * returns escaping to element-body mode before the next literal, so each setContext and
	 * writeUserContent pair must stay in this order.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, PluginView plugin) {
		// hx-boost="false" takes the form out of htmx boosting, so saving does a normal full-page
		// POST to this plugin's features URL.
		jteOutput.writeContent("\n<form class=\"card settings-hub-card plugin-section\" method=\"post\"\n      action=\"/settings/plugins/");
		jteOutput.setContext("form", "action");
		jteOutput.writeUserContent(plugin.id());
		jteOutput.setContext("form", null);
		jteOutput.writeContent("/features\" hx-boost=\"false\">\n    <header>\n        <h3>");
		jteOutput.setContext("h3", null);
		jteOutput.writeUserContent(Messages.t("settings.plugins.features.title"));
		jteOutput.writeContent("</h3>\n    </header>\n    <p class=\"settings-hub-hint\">");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(Messages.t("settings.plugins.features.hint"));
		jteOutput.writeContent("</p>\n    ");
		// Checkboxes appear in the order of plugin.features(). An empty list leaves only the
		// title, the hint and the save button.
		for (PluginView.FeatureView f : plugin.features()) {
			jteOutput.writeContent("\n    <label class=\"settings-checkbox-label\">\n        <input type=\"checkbox\"");
			var __jte_html_attribute_0 = f.key();
			// The name attribute is dropped when isAttributeRendered rejects the key, as for null,
			// and a checkbox without a name is never submitted.
			if (TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
				jteOutput.writeContent(" name=\"");
				jteOutput.setContext("input", "name");
				jteOutput.writeUserContent(__jte_html_attribute_0);
				jteOutput.setContext("input", null);
				jteOutput.writeContent("\"");
			}
			// Browsers submit only checked boxes, so each enabled feature arrives as key=true and
			// an unchecked feature sends no field at all.
			jteOutput.writeContent(" value=\"true\"");
			if (f.enabled()) {
				jteOutput.writeContent(" checked");
			}
			jteOutput.writeContent(">\n        ");
			jteOutput.setContext("label", null);
			// The label text comes from a per-feature message key, so a feature keyed foo looks up
			// settings.plugins.features.enable.foo.
			jteOutput.writeUserContent(Messages.t("settings.plugins.features.enable." + f.key()));
			jteOutput.writeContent("\n    </label>\n    ");
		}
		jteOutput.writeContent("\n    ");
		// The download block appears only when downloadParallelism() is non-null. Its getters are
		// called again at each use rather than stored.
		if (plugin.downloadParallelism() != null) {
			jteOutput.writeContent("\n    <div class=\"settings-parallelism\">\n        <label for=\"download-parallelism-");
			jteOutput.setContext("label", "for");
			jteOutput.writeUserContent(plugin.id());
			jteOutput.setContext("label", null);
			jteOutput.writeContent("\">");
			jteOutput.setContext("label", null);
			jteOutput.writeUserContent(Messages.t("settings.plugins.parallelism.label"));
			// The id embeds the plugin id, which keeps the label's for and the output's for
			// pointing at this plugin's slider if several forms share a page.
			jteOutput.writeContent("</label>\n        <div class=\"slider-row\">\n            <input type=\"range\" id=\"download-parallelism-");
			jteOutput.setContext("input", "id");
			jteOutput.writeUserContent(plugin.id());
			jteOutput.setContext("input", null);
			// The field is posted as downloadParallelism. Because min and step are fixed at 1, the
			// slider offers only whole numbers from 1 up to max.
			jteOutput.writeContent("\" name=\"downloadParallelism\"\n                   min=\"1\"");
			var __jte_html_attribute_1 = plugin.downloadParallelism().max();
			if (TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
				jteOutput.writeContent(" max=\"");
				jteOutput.setContext("input", "max");
				jteOutput.writeUserContent(__jte_html_attribute_1);
				jteOutput.setContext("input", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(" step=\"1\"\n                  ");
			// The starting position comes from value(). With max 8 and value 4, the slider spans 1
			// to 8 and starts at 4, and the output below also shows 4 until it is dragged.
			var __jte_html_attribute_2 = plugin.downloadParallelism().value();
			if (TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
				jteOutput.writeContent(" value=\"");
				jteOutput.setContext("input", "value");
				jteOutput.writeUserContent(__jte_html_attribute_2);
				jteOutput.setContext("input", null);
				jteOutput.writeContent("\"");
			}
			// oninput copies the slider value into nextElementSibling, which is the output element
			// only while the output stays directly after the input.
			jteOutput.writeContent("\n                   oninput=\"this.nextElementSibling.value = this.value\">\n            <output class=\"slider-val\" for=\"download-parallelism-");
			jteOutput.setContext("output", "for");
			jteOutput.writeUserContent(plugin.id());
			jteOutput.setContext("output", null);
			jteOutput.writeContent("\">");
			jteOutput.setContext("output", null);
			jteOutput.writeUserContent(plugin.downloadParallelism().value());
			jteOutput.writeContent("</output>\n        </div>\n        <p class=\"settings-hub-hint\">");
			jteOutput.setContext("p", null);
			// The hint message gets the default value and the maximum as its arguments.
			jteOutput.writeUserContent(Messages.t("settings.plugins.parallelism.hint",
								plugin.downloadParallelism().defaultValue(), plugin.downloadParallelism().max()));
			jteOutput.writeContent("</p>\n    </div>\n    ");
		}
		jteOutput.writeContent("\n    ");
		// Built the same way as the download block, but posted as analysisParallelism, with
		// analysis- prefixed ids and its own label and hint keys.
		if (plugin.analysisParallelism() != null) {
			jteOutput.writeContent("\n    <div class=\"settings-parallelism\">\n        <label for=\"analysis-parallelism-");
			jteOutput.setContext("label", "for");
			jteOutput.writeUserContent(plugin.id());
			jteOutput.setContext("label", null);
			jteOutput.writeContent("\">");
			jteOutput.setContext("label", null);
			jteOutput.writeUserContent(Messages.t("settings.plugins.analysis.label"));
			jteOutput.writeContent("</label>\n        <div class=\"slider-row\">\n            <input type=\"range\" id=\"analysis-parallelism-");
			jteOutput.setContext("input", "id");
			jteOutput.writeUserContent(plugin.id());
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\" name=\"analysisParallelism\"\n                   min=\"1\"");
			var __jte_html_attribute_3 = plugin.analysisParallelism().max();
			if (TemplateUtils.isAttributeRendered(__jte_html_attribute_3)) {
				jteOutput.writeContent(" max=\"");
				jteOutput.setContext("input", "max");
				jteOutput.writeUserContent(__jte_html_attribute_3);
				jteOutput.setContext("input", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(" step=\"1\"\n                  ");
			var __jte_html_attribute_4 = plugin.analysisParallelism().value();
			if (TemplateUtils.isAttributeRendered(__jte_html_attribute_4)) {
				jteOutput.writeContent(" value=\"");
				jteOutput.setContext("input", "value");
				jteOutput.writeUserContent(__jte_html_attribute_4);
				jteOutput.setContext("input", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n                   oninput=\"this.nextElementSibling.value = this.value\">\n            <output class=\"slider-val\" for=\"analysis-parallelism-");
			jteOutput.setContext("output", "for");
			jteOutput.writeUserContent(plugin.id());
			jteOutput.setContext("output", null);
			jteOutput.writeContent("\">");
			jteOutput.setContext("output", null);
			jteOutput.writeUserContent(plugin.analysisParallelism().value());
			jteOutput.writeContent("</output>\n        </div>\n        <p class=\"settings-hub-hint\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("settings.plugins.analysis.hint",
								plugin.analysisParallelism().defaultValue(), plugin.analysisParallelism().max()));
			jteOutput.writeContent("</p>\n        ");
			// When memoryLimited() is true, an extra hint is written, and it gets only the maximum
			// as its argument.
			if (plugin.analysisParallelism().memoryLimited()) {
				jteOutput.writeContent("\n        <p class=\"settings-hub-hint\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("settings.plugins.analysis.memory_hint", plugin.analysisParallelism().max()));
				jteOutput.writeContent("</p>\n        ");
			}
			jteOutput.writeContent("\n    </div>\n    ");
		}
		jteOutput.writeContent("\n    <div class=\"settings-panel-actions\">\n        <button class=\"btn-save\" type=\"submit\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("settings.plugins.features.save"));
		jteOutput.writeContent("</button>\n    </div>\n</form>\n");
	}
	/**
	 * Reads the plugin entry from params and casts it to PluginView. A value of another type fails
	 * with ClassCastException before any output is written.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		PluginView plugin = (PluginView)params.get("plugin");
		render(jteOutput, jteHtmlInterceptor, plugin);
	}
}
