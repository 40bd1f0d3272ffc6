/*
 * Renders one plugin as a link tile: an anchor to detailUrl() that carries the brand class, the
 * icon, and a tooltip span with the name, the feature summary and the state label. Non-ready
 * plugins get an extra is-inactive class. The aria-label joins the name and stateLabel(), so the
 * state is announced as well as shown.
 */
package gg.jte.generated.precompiled.settings;

import fr.zalritia.diggo.lib.web.PluginView;

import gg.jte.runtime.TemplateUtils;

import java.util.Map;

public final class Jte_plugin_iconGenerated {
	public static final String JTE_NAME = "settings/_plugin_icon.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,5,5,5,5,5,5,5,6,6,6,6,6,6,6,6,6,7,7,7,7,7,7,7,7,8,8,9,9,9,9,9,9,9,9,9,11,0,0,3,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, PluginView plugin) {
		jteOutput.writeContent("\n<a class=\"plugin-icon ");
		jteOutput.setContext("a", "class");
		jteOutput.writeUserContent(plugin.brandClass());
		jteOutput.setContext("a", null);
		jteOutput.setContext("a", "class");
		// The leading space in " is-inactive" keeps it apart from the brand class. For brand x, a
		// READY plugin gets class "plugin-icon x" and any other status gets "plugin-icon x
		// is-inactive".
		jteOutput.writeUserContent(plugin.status() == PluginView.Status.READY ? "" : " is-inactive");
		jteOutput.setContext("a", null);
		jteOutput.writeContent("\"\n  ");
		var __jte_html_attribute_0 = plugin.detailUrl();
		// href is left out when detailUrl() is null, which leaves an anchor with no link target.
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
			jteOutput.writeContent(" href=\"");
			jteOutput.setContext("a", "href");
			jteOutput.writeUserContent(__jte_html_attribute_0);
			jteOutput.setContext("a", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(" hx-boost=\"false\"\n   aria-label=\"");
		jteOutput.setContext("a", "aria-label");
		jteOutput.writeUserContent(plugin.name());
		jteOutput.setContext("a", null);
		jteOutput.writeContent(" — ");
		jteOutput.setContext("a", "aria-label");
		jteOutput.writeUserContent(plugin.stateLabel());
		jteOutput.setContext("a", null);
		jteOutput.writeContent("\">\n    ");
		gg.jte.generated.precompiled.Jte_source_iconGenerated.render(jteOutput, jteHtmlInterceptor, plugin.iconClass(), "");
		jteOutput.writeContent("\n    <span class=\"plugin-icon-tip\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(plugin.name());
		jteOutput.writeContent("<small>");
		jteOutput.setContext("small", null);
		jteOutput.writeUserContent(plugin.featureSummary());
		jteOutput.writeContent(" — ");
		jteOutput.setContext("small", null);
		jteOutput.writeUserContent(plugin.stateLabel());
		jteOutput.writeContent("</small></span>\n</a>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		PluginView plugin = (PluginView)params.get("plugin");
		render(jteOutput, jteHtmlInterceptor, plugin);
	}
}
