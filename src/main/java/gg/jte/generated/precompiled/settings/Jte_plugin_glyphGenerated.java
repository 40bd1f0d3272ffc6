/*
 * Wraps a plugin's icon in a span that carries the plugin-glyph class plus brandClass(). The span
 * is marked aria-hidden, so assistive technology skips it. The icon markup itself is written by
 * Jte_source_iconGenerated from iconClass().
 */
package gg.jte.generated.precompiled.settings;

import fr.zalritia.diggo.lib.web.PluginView;

import java.util.Map;

public final class Jte_plugin_glyphGenerated {
	public static final String JTE_NAME = "settings/_plugin_glyph.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,4,4,4,4,5,5,7,0,0,2,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, PluginView plugin) {
		jteOutput.writeContent("\n<span class=\"plugin-glyph ");
		jteOutput.setContext("span", "class");
		jteOutput.writeUserContent(plugin.brandClass());
		jteOutput.setContext("span", null);
		jteOutput.writeContent("\" aria-hidden=\"true\">\n    ");
		gg.jte.generated.precompiled.Jte_source_iconGenerated.render(jteOutput, jteHtmlInterceptor, plugin.iconClass(), "");
		jteOutput.writeContent("\n</span>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// Expects a PluginView stored under the key plugin.
		PluginView plugin = (PluginView)params.get("plugin");
		render(jteOutput, jteHtmlInterceptor, plugin);
	}
}
