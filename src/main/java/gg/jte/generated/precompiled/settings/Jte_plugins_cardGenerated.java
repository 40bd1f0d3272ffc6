/*
 * Renders the plugins summary card for the settings hub. It writes a heading and status text from
 * message keys, the shared plugin icon strip for the given list, and a link to /settings/plugins.
 * The list is passed straight to the icons partial with false as its last argument, and the card
 * does nothing else with it.
 */
package gg.jte.generated.precompiled.settings;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.PluginView;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

public final class Jte_plugins_cardGenerated {
	public static final String JTE_NAME = "settings/_plugins_card.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,8,8,8,9,9,9,10,10,11,11,11,13,0,0,4,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, java.util.List<PluginView> plugins) {
		jteOutput.writeContent("\n<article class=\"settings-hub-card\" id=\"plugins\">\n    <span class=\"settings-hub-mark ok\" aria-hidden=\"true\">✓</span>\n    <h3>");
		jteOutput.setContext("h3", null);
		jteOutput.writeUserContent(Messages.t("settings.plugins.card_title"));
		jteOutput.writeContent("</h3>\n    <div class=\"settings-hub-status\">");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(Messages.t("settings.plugins.card_status"));
		jteOutput.writeContent("</div>\n    ");
		Jte_plugin_iconsGenerated.render(jteOutput, jteHtmlInterceptor, plugins, false);
		jteOutput.writeContent("\n    <p><a class=\"settings-hub-link\" href=\"/settings/plugins\" hx-boost=\"false\">");
		jteOutput.setContext("a", null);
		jteOutput.writeUserContent(Messages.t("settings.plugins.open"));
		jteOutput.writeContent("</a></p>\n</article>\n");
	}
	/**
	 * The cast is unchecked. A non-list value fails at once, but elements of the wrong type are
	 * not detected here.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		java.util.List<PluginView> plugins = (java.util.List<PluginView>)params.get("plugins");
		render(jteOutput, jteHtmlInterceptor, plugins);
	}
}
