/*
 * Renders the heading area of a plugin's settings page: a breadcrumb back to /settings/plugins,
 * then the plugin's wordmark image or glyph with its name, its blurb and a status pill. The
 * lowercased enum name of the status drives both the is-* CSS classes and the message key for the
 * pill text. For example, READY yields is-ready and settings.plugins.state.ready. A non-null
 * missingReason() appears twice, as the pill's tooltip and as a hint paragraph below the header.
 */
package gg.jte.generated.precompiled.settings;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.PluginView;

import gg.jte.runtime.TemplateUtils;

import java.util.Map;

public final class Jte_plugin_headGenerated {
	public static final String JTE_NAME = "settings/_plugin_head.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,5,5,5,5,5,5,6,6,6,6,7,7,8,8,9,9,11,11,12,12,12,12,12,12,12,12,12,12,12,12,12,12,12,12,12,12,12,13,13,14,14,14,15,15,16,16,16,18,18,18,18,19,19,19,19,19,19,19,19,19,19,19,19,21,21,22,22,22,23,23,24,0,0,3,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, PluginView plugin) {
		jteOutput.writeContent("\n<div class=\"breadcrumbs\"><a href=\"/settings/plugins\" hx-boost=\"false\">");
		jteOutput.setContext("a", null);
		jteOutput.writeUserContent(Messages.t("settings.plugins.page_title"));
		jteOutput.writeContent("</a> › ");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(plugin.name());
		jteOutput.writeContent("</div>\n<div class=\"plugin-head is-");
		jteOutput.setContext("div", "class");
		jteOutput.writeUserContent(plugin.status().name().toLowerCase());
		jteOutput.setContext("div", null);
		jteOutput.writeContent("\">\n    ");
		// The glyph is drawn only when there is no wordmark URL, and the check below chooses the
		// matching heading, so the plugin is identified by either the image or the glyph, never
		// both.
		if (plugin.wordmarkUrl() == null) {
			jteOutput.writeContent("\n    ");
			Jte_plugin_glyphGenerated.render(jteOutput, jteHtmlInterceptor, plugin);
			jteOutput.writeContent("\n    ");
		}
		jteOutput.writeContent("\n    <div>\n        ");
		// With a wordmark, the heading is just the image, and the plugin name serves as alt text
		// so screen readers still read the name. Without one, the name is written as heading text.
		if (plugin.wordmarkUrl() != null) {
			jteOutput.writeContent("\n        <h2 class=\"settings-chat-provider-heading\"><img class=\"plugin-wordmark plugin-wordmark--head\"");
			var __jte_html_attribute_0 = plugin.wordmarkUrl();
			if (TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
				jteOutput.writeContent(" src=\"");
				jteOutput.setContext("img", "src");
				jteOutput.writeUserContent(__jte_html_attribute_0);
				jteOutput.setContext("img", null);
				jteOutput.writeContent("\"");
			}
			var __jte_html_attribute_1 = plugin.name();
			if (TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
				jteOutput.writeContent(" alt=\"");
				jteOutput.setContext("img", "alt");
				jteOutput.writeUserContent(__jte_html_attribute_1);
				jteOutput.setContext("img", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("></h2>\n        ");
		} else {
			jteOutput.writeContent("\n        <h2 class=\"settings-chat-provider-heading\">");
			jteOutput.setContext("h2", null);
			jteOutput.writeUserContent(plugin.name());
			jteOutput.writeContent("</h2>\n        ");
		}
		jteOutput.writeContent("\n        <div class=\"settings-hub-hint\">");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(plugin.blurb());
		jteOutput.writeContent("</div>\n    </div>\n    <span class=\"plugin-state is-");
		jteOutput.setContext("span", "class");
		jteOutput.writeUserContent(plugin.status().name().toLowerCase());
		jteOutput.setContext("span", null);
		jteOutput.writeContent("\"\n         ");
		// The title attribute is left out when missingReason() is null, so the pill has no tooltip
		// when there is no reason.
		var __jte_html_attribute_2 = plugin.missingReason();
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("span", "title");
			jteOutput.writeUserContent(__jte_html_attribute_2);
			jteOutput.setContext("span", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("settings.plugins.state." + plugin.status().name().toLowerCase()));
		jteOutput.writeContent("</span>\n</div>\n");
		// The same reason is repeated as visible text, because a title tooltip shows only on
		// hover.
		if (plugin.missingReason() != null) {
			jteOutput.writeContent("\n<p class=\"settings-hub-hint\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(plugin.missingReason());
			jteOutput.writeContent("</p>\n");
		}
		jteOutput.writeContent("\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// Expects a PluginView stored under the key plugin.
		PluginView plugin = (PluginView)params.get("plugin");
		render(jteOutput, jteHtmlInterceptor, plugin);
	}
}
