/*
 * Renders the developer trial card for one plugin. The card has a heading and a hint, an htmx form
 * whose range slider picks how many items to try, and the results section for the current snapshot
 * below it. Every text string comes from Messages.t with a key built from view.pluginId(). Every
 * dynamic value goes through writeUserContent after setContext names the enclosing tag and
 * attribute, so jte escapes it for that position. Submitting the form posts the count and swaps
 * the server's reply in place of #dev-try-results.
 */
package gg.jte.generated.precompiled.settings;

public final class Jte_dev_tryGenerated {
	public static final String JTE_NAME = "settings/_dev_try.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,6,6,6,7,7,7,8,8,8,8,10,10,10,11,11,11,11,11,11,11,11,11,11,11,11,11,11,11,11,11,11,11,11,11,11,11,11,11,11,11,11,11,12,12,12,14,14,16,0,0,3,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, fr.zalritia.diggo.lib.web.DevTryWebHandler.DevTryView view) {
		jteOutput.writeContent("\n<section class=\"card settings-hub-card plugin-section\" id=\"dev-try\" data-keep-scroll>\n  <header><h3>");
		jteOutput.setContext("h3", null);
		// The key is assembled from the plugin id, so pluginId "demo" gives
		// settings.plugins.demo.dev.title and each plugin's text comes from its own key prefix.
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.plugins." + view.pluginId() + ".dev.title"));
		jteOutput.writeContent("</h3></header>\n  <p class=\"settings-hub-hint\">");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.plugins." + view.pluginId() + ".dev.hint"));
		jteOutput.writeContent("</p>\n  <form hx-post=\"/settings/plugins/");
		// The plugin id is written inside the hx-post URL, so the request goes to
		// /settings/plugins/<id>/try, and the attribute context lets jte escape it as an attribute
		// value.
		jteOutput.setContext("form", "hx-post");
		jteOutput.writeUserContent(view.pluginId());
		jteOutput.setContext("form", null);
		// hx-select="unset" stops an ancestor's hx-select from being inherited by this form, and
		// hx-disinherit="*" keeps this form's htmx attributes from passing down to its children.
		jteOutput.writeContent("/try\" hx-target=\"#dev-try-results\" hx-swap=\"outerHTML\"\n        hx-select=\"unset\" hx-disinherit=\"*\" class=\"settings-parallelism\">\n     <label for=\"dev-try-count\">");
		jteOutput.setContext("label", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.plugins." + view.pluginId() + ".dev.count"));
		jteOutput.writeContent("</label>\n     <div class=\"slider-row\"><input type=\"range\" id=\"dev-try-count\" name=\"count\"");
		int min = view.min();
		// Each slider bound is written only when jte's isAttributeRendered accepts the value; the
		// empty branch writes nothing for a rejected value, and max and value below follow the
		// same pattern.
		if (!gg.jte.runtime.TemplateUtils.isAttributeRendered(min)) {
		}
		else {
			jteOutput.writeContent(" min=\"");
			jteOutput.setContext("input", "min");
			jteOutput.writeUserContent(min);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		int max = view.max();
		if (!gg.jte.runtime.TemplateUtils.isAttributeRendered(max)) {
		}
		else {
			jteOutput.writeContent(" max=\"");
			jteOutput.setContext("input", "max");
			jteOutput.writeUserContent(max);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(" step=\"1\"");
		int defaultCount = view.defaultCount();
		if (!gg.jte.runtime.TemplateUtils.isAttributeRendered(defaultCount)) {
		}
		else {
			jteOutput.writeContent(" value=\"");
			jteOutput.setContext("input", "value");
			jteOutput.writeUserContent(defaultCount);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		// The inline oninput handler copies the slider value into the following output element, so
		// the displayed number tracks the slider without a request.
		jteOutput.writeContent(" oninput=\"this.nextElementSibling.value = this.value\"><output class=\"slider-val\" for=\"dev-try-count\">");
		jteOutput.setContext("output", null);
		// The initial displayed number comes from defaultCount, the same source as the slider's
		// value attribute, so the two agree on first render.
		jteOutput.writeUserContent(view.defaultCount());
		jteOutput.writeContent("</output></div>\n     <div class=\"settings-panel-actions\"><button class=\"btn-save\" type=\"submit\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.plugins." + view.pluginId() + ".dev.run"));
		jteOutput.writeContent("</button></div>\n  </form>\n  ");
		// The nested results template receives the plugin id and view.snapshot() and writes into
		// the same output, inside this section.
		gg.jte.generated.precompiled.settings.Jte_dev_try_resultsGenerated.render(jteOutput, jteHtmlInterceptor, view.pluginId(), view.snapshot());
		jteOutput.writeContent("\n</section>\n");
	}
	/**
	 * Map-based entry point: the view is read from the "view" key and cast, so a missing key
	 * passes null and a value of another type throws ClassCastException.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (fr.zalritia.diggo.lib.web.DevTryWebHandler.DevTryView)params.get("view"));
	}
}
