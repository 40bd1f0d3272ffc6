/*
 * Renders the inner HTML of one plugin tile from a PluginView. The tile has a check mark when the
 * status is READY, then a brand block, the blurb, one pill per feature, and a footer with the
 * state label and the configure text. The brand block takes one of two forms. When a wordmark URL
 * is present, it is an image linked to the detail page. Otherwise the glyph partial is written
 * first, followed by a text link with the plugin name. renderMap unpacks the "plugin" entry from a
 * parameter map and delegates to render, so both entry points emit the same markup.
 */
package gg.jte.generated.precompiled.settings;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.PluginView;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.Map;

public final class Jte_plugin_tile_bodyGenerated {
	public static final String JTE_NAME = "settings/_plugin_tile_body.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,5,5,7,7,9,9,10,10,10,10,10,10,10,10,10,11,11,11,11,11,11,11,11,11,11,11,11,11,11,11,11,11,12,12,13,13,14,14,14,14,14,14,14,14,14,15,15,15,16,16,18,18,18,20,20,21,21,21,21,21,21,21,21,21,21,21,22,22,25,25,25,25,26,26,26,26,26,26,26,26,26,26,26,26,27,27,27,29,0,0,3,0,0,0};
	/**
	 * Plugin values go through writeUserContent after setContext names the element and attribute,
	 * so jte escapes each value for the place it lands. Fixed markup goes through writeContent as
	 * is. plugin must be non-null, because the first step already calls plugin.status().
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, PluginView plugin) {
		jteOutput.writeContent("\n");
		if (plugin.status() == PluginView.Status.READY) {
			jteOutput.writeContent("\n<span class=\"plugin-tile-check\" aria-hidden=\"true\"><i class=\"fa-solid fa-check\"></i></span>\n");
		}
		jteOutput.writeContent("\n<div class=\"plugin-tile-brand\">\n    ");
		// Only null selects the glyph branch, so an empty wordmark URL still takes the image
		// branch.
		if (plugin.wordmarkUrl() != null) {
			jteOutput.writeContent("\n    <a class=\"plugin-tile-name plugin-tile-link plugin-wordmark-link\"");
			// A null detailUrl leaves out href, so the anchor is written with no link target.
			var __jte_html_attribute_0 = plugin.detailUrl();
			if (TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
				jteOutput.writeContent(" href=\"");
				jteOutput.setContext("a", "href");
				jteOutput.writeUserContent(__jte_html_attribute_0);
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n       hx-boost=\"false\"><img class=\"plugin-wordmark\"");
			var __jte_html_attribute_1 = plugin.wordmarkUrl();
			if (TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
				jteOutput.writeContent(" src=\"");
				jteOutput.setContext("img", "src");
				jteOutput.writeUserContent(__jte_html_attribute_1);
				jteOutput.setContext("img", null);
				jteOutput.writeContent("\"");
			}
			// The plugin name doubles as the image alt text, so a wordmark tile still carries the
			// name for readers that skip images.
			var __jte_html_attribute_2 = plugin.name();
			if (TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
				jteOutput.writeContent(" alt=\"");
				jteOutput.setContext("img", "alt");
				jteOutput.writeUserContent(__jte_html_attribute_2);
				jteOutput.setContext("img", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("></a>\n    ");
		} else {
			jteOutput.writeContent("\n    ");
			// The glyph partial writes into the same output just before the link, so a tile
			// without a wordmark shows a glyph beside the text name.
			Jte_plugin_glyphGenerated.render(jteOutput, jteHtmlInterceptor, plugin);
			jteOutput.writeContent("\n    <a class=\"plugin-tile-name plugin-tile-link\"");
			var __jte_html_attribute_3 = plugin.detailUrl();
			if (TemplateUtils.isAttributeRendered(__jte_html_attribute_3)) {
				jteOutput.writeContent(" href=\"");
				jteOutput.setContext("a", "href");
				jteOutput.writeUserContent(__jte_html_attribute_3);
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n       hx-boost=\"false\">");
			jteOutput.setContext("a", null);
			jteOutput.writeUserContent(plugin.name());
			jteOutput.writeContent("</a>\n    ");
		}
		jteOutput.writeContent("\n</div>\n<div class=\"plugin-tile-blurb\">");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(plugin.blurb());
		jteOutput.writeContent("</div>\n<div class=\"plugin-pills\">\n    ");
		// Pills appear in the order features() iterates. An empty list leaves the pills div empty.
		for (var feat : plugin.features()) {
			jteOutput.writeContent("\n    <span class=\"plugin-pill");
			jteOutput.setContext("span", "class");
			jteOutput.writeUserContent(feat.enabled() && plugin.status()!=PluginView.Status.TODO ? " is-on" : "");
			jteOutput.setContext("span", null);
			jteOutput.writeContent(" plugin-feat-");
			jteOutput.setContext("span", "class");
			jteOutput.writeUserContent(feat.pillKey());
			jteOutput.setContext("span", null);
			jteOutput.writeContent("\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(feat.pillLabel());
			jteOutput.writeContent("</span>\n    ");
		}
		jteOutput.writeContent("\n</div>\n<div class=\"plugin-tile-foot\">\n    <span class=\"plugin-state ");
		jteOutput.setContext("span", "class");
		// stateClass lands after the fixed "plugin-state " token inside the same class attribute,
		// so it should hold class names only.
		jteOutput.writeUserContent(plugin.stateClass());
		jteOutput.setContext("span", null);
		jteOutput.writeContent("\"\n         ");
		var __jte_html_attribute_4 = plugin.stateTitle();
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_4)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("span", "title");
			jteOutput.writeUserContent(__jte_html_attribute_4);
			jteOutput.setContext("span", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(plugin.stateLabel());
		jteOutput.writeContent("</span>\n    <span class=\"settings-hub-link\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("settings.plugins.tile.configure"));
		jteOutput.writeContent("</span>\n</div>\n");
	}
	/**
	 * A value under "plugin" that is not a PluginView throws ClassCastException here. A missing
	 * key passes null to render, which then fails on plugin.status().
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		PluginView plugin = (PluginView)params.get("plugin");
		render(jteOutput, jteHtmlInterceptor, plugin);
	}
}
