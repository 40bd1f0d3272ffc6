/*
 * Lays out a row of plugin icon links: ready plugins first, then the non-ready ones unless
 * readyOnly is set. A separator goes between the two groups only when both have members. Each
 * group keeps the order of the plugins list, and every tile is drawn by Jte_plugin_iconGenerated.
 */
package gg.jte.generated.precompiled.settings;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.PluginView;

import gg.jte.runtime.TemplateUtils;

import java.util.List;
import java.util.Map;

public final class Jte_plugin_iconsGenerated {
	public static final String JTE_NAME = "settings/_plugin_icons.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,7,7,8,8,10,10,10,10,10,10,10,10,10,11,11,12,12,13,13,14,14,15,15,16,16,18,18,19,19,20,20,21,21,22,22,23,23,25,0,0,4,5,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, List<PluginView> plugins, boolean readyOnly) {
		jteOutput.writeContent("\n");
		var anyReady = plugins.stream().anyMatch(p -> p.status() == PluginView.Status.READY);
		jteOutput.writeContent("\n");
		// anyReady looks at every plugin, but readyOnly forces anyInactiveShown to false, so with
		// readyOnly the separator never appears.
		var anyInactiveShown = !readyOnly && plugins.stream().anyMatch(p -> p.status() != PluginView.Status.READY);
		jteOutput.writeContent("\n\n<nav class=\"plugin-icons\"");
		var __jte_html_attribute_0 = Messages.t("settings.plugins.icons");
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
			jteOutput.writeContent(" aria-label=\"");
			jteOutput.setContext("nav", "aria-label");
			jteOutput.writeUserContent(__jte_html_attribute_0);
			jteOutput.setContext("nav", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n    ");
		for (var p : plugins) {
			jteOutput.writeContent("\n    ");
			if (p.status() == PluginView.Status.READY) {
				jteOutput.writeContent("\n    ");
				Jte_plugin_iconGenerated.render(jteOutput, jteHtmlInterceptor, p);
				jteOutput.writeContent("\n    ");
			}
			jteOutput.writeContent("\n    ");
		}
		jteOutput.writeContent("\n    ");
		// For example, plugins [A ready, B not ready] give A | B, and with readyOnly they give
		// only A. If B is the only plugin and readyOnly is false, the row shows B with no
		// separator.
		if (anyReady && anyInactiveShown) {
			jteOutput.writeContent("\n    <span class=\"plugin-icon-sep\" aria-hidden=\"true\">|</span>\n    ");
		}
		jteOutput.writeContent("\n    ");
		// This second pass over the same list renders only what the first pass skipped, so each
		// plugin is drawn at most once.
		for (var p : plugins) {
			jteOutput.writeContent("\n    ");
			if (!readyOnly && p.status() != PluginView.Status.READY) {
				jteOutput.writeContent("\n    ");
				Jte_plugin_iconGenerated.render(jteOutput, jteHtmlInterceptor, p);
				jteOutput.writeContent("\n    ");
			}
			jteOutput.writeContent("\n    ");
		}
		jteOutput.writeContent("\n</nav>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		List<PluginView> plugins = (List<PluginView>)params.get("plugins");
		// readyOnly falls back to false when the key is absent, so callers may pass only plugins.
		boolean readyOnly = (Boolean)params.getOrDefault("readyOnly", false);
		render(jteOutput, jteHtmlInterceptor, plugins, readyOnly);
	}
}
