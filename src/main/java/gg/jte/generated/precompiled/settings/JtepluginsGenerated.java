/*
 * Renders the plugins settings page inside the shared layout. The page has a row of feature filter
 * pills with select-all and deselect-all buttons, success and error flashes, a grid of plugin
 * tiles, and an enrichment block, followed by a deferred filter script. The `type` argument sets
 * which pills start with aria-pressed "true" and whether each tile and the enrich block carry the
 * `hidden` attribute. Every tile and the enrich block are written whatever the filter, each tagged
 * with data-plugin, data-features or data-feature-block attributes. renderMap unpacks a name-keyed
 * map and forwards it to render.
 */
package gg.jte.generated.precompiled.settings;

import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.PluginView;

import gg.jte.runtime.TemplateUtils;

import java.util.List;

public final class JtepluginsGenerated {
	public static final String JTE_NAME = "settings/plugins.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,0,0,0,0,0,0,16,16,16,18,18,18,19,19,19,22,22,23,23,24,24,25,25,25,25,25,25,25,25,25,25,25,25,25,26,26,26,26,26,26,26,26,26,26,26,26,27,27,28,28,31,31,31,31,31,31,31,31,31,31,31,31,33,33,33,33,33,33,33,33,33,33,33,33,37,37,38,38,38,39,39,40,40,41,41,41,42,42,44,44,44,46,46,47,47,48,48,49,49,50,50,50,50,50,50,50,50,50,50,50,50,50,50,50,50,50,51,51,51,51,51,51,51,51,51,52,52,54,54,55,55,55,55,55,55,55,55,55,55,55,55,55,55,55,55,55,56,56,56,56,56,56,56,56,56,57,57,59,59,60,60,62,62,62,64,64,65,65,67,69,71,71,73,75,77,77,80,80,80,84,84,84,85,0,0,5,6,7,8,9,10,11,12,13,14,0,0,0};
	/**
	 * Writes the whole page through one layout call, using the translated page title. `types`,
	 * `type`, `error` and `plugins` must be non-null, because the body iterates or calls methods
	 * on them and a null would throw NullPointerException partway through the output.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, DiggoSettings settings, List<PluginView> plugins, List<PluginView> enrichSources, String enrichCacheStatsLabel, String enrichCacheResolved, int cacheCleared, boolean saved, String error, String type, List<String> types) {
		jteOutput.writeContent("\n");
		// The page body is passed as an HtmlContent whose writeTo writes the section, so every
		// line of body markup below runs inside that callback.
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("settings.plugins.page_title"), new gg.jte.html.HtmlContent() {
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<section class=\"settings-chat\">\n    <h2>");
				// setContext tells the output which element, and which attribute when not null,
				// the next user value lands in, so writeUserContent escapes it for that spot. A
				// null attribute means element text.
				jteOutput.setContext("h2", null);
				jteOutput.writeUserContent(Messages.t("settings.plugins.page_title"));
				jteOutput.writeContent("</h2>\n    <p class=\"settings-hub-hint\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("settings.plugins.hint"));
				jteOutput.writeContent("</p>\n\n    <div class=\"plugin-pills\">\n        ");
				// Walks the types list in its given order. The "all" entry gets no pill of its
				// own. For types ["all","enrich","x"] and type "enrich", two pills are written:
				// enrich pressed and x not. With type "all", both are pressed.
				for (String t : types) {
					jteOutput.writeContent("\n        ");
					if (!t.equals("all")) {
						jteOutput.writeContent("\n        ");
						// A pill counts as pressed when no filter is applied ("all") or when it is
						// the selected type.
						boolean active = type.equals("all") || type.equals(t);
						jteOutput.writeContent("\n        <button type=\"button\" class=\"plugin-pill plugin-filter-chip plugin-feat-");
						jteOutput.setContext("button", "class");
						jteOutput.writeUserContent(t);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
						var dataAttr_1 = t;
						if (TemplateUtils.isAttributeRendered(dataAttr_1)) {
							jteOutput.writeContent(" data-feature=\"");
							jteOutput.setContext("button", "data-feature");
							jteOutput.writeUserContent(dataAttr_1);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent("\n               ");
						// The pressed state is written as the literal text "true" or "false", not
						// as a boolean attribute.
						var dataAttr_2 = active ? "true" : "false";
						if (TemplateUtils.isAttributeRendered(dataAttr_2)) {
							jteOutput.writeContent(" aria-pressed=\"");
							jteOutput.setContext("button", "aria-pressed");
							jteOutput.writeUserContent(dataAttr_2);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">");
						jteOutput.setContext("button", null);
						// The label key is built from the pill name, so type "enrich" looks up
						// "settings.plugins.filter.enrich". Each entry of `types` except "all"
						// therefore needs a matching message.
						jteOutput.writeUserContent(Messages.t("settings.plugins.filter." + t));
						jteOutput.writeContent("</button>\n        ");
					}
					jteOutput.writeContent("\n        ");
				}
				jteOutput.writeContent("\n        <span class=\"plugin-filter-bulk\">\n            <button type=\"button\" class=\"tool-btn\" data-filter-all\n                   ");
				// The same translated text serves as both the aria-label and the visible button
				// text. It is looked up twice, once here and once below.
				var dataAttr_3 = Messages.t("settings.plugins.filter.select_all");
				if (TemplateUtils.isAttributeRendered(dataAttr_3)) {
					jteOutput.writeContent(" aria-label=\"");
					jteOutput.setContext("button", "aria-label");
					jteOutput.writeUserContent(dataAttr_3);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("settings.plugins.filter.select_all"));
				jteOutput.writeContent("</button>\n            <button type=\"button\" class=\"tool-btn\" data-filter-none\n                   ");
				var dataAttr_4 = Messages.t("settings.plugins.filter.deselect_all");
				if (TemplateUtils.isAttributeRendered(dataAttr_4)) {
					jteOutput.writeContent(" aria-label=\"");
					jteOutput.setContext("button", "aria-label");
					jteOutput.writeUserContent(dataAttr_4);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("settings.plugins.filter.deselect_all"));
				jteOutput.writeContent("</button>\n        </span>\n    </div>\n\n    ");
				// Flashes are written in a fixed order, with the saved notice first and the error
				// second.
				if (saved) {
					jteOutput.writeContent("\n    <div class=\"flash-success\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(Messages.t("settings.plugins.saved"));
					jteOutput.writeContent("</div>\n    ");
				}
				jteOutput.writeContent("\n    ");
				// An empty error string means no error flash. Any other value is escaped as div
				// text before it is written.
				if (!error.isEmpty()) {
					jteOutput.writeContent("\n    <div class=\"flash-error\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(error);
					jteOutput.writeContent("</div>\n    ");
				}
				// The "none selected" hint is always written with `hidden` set, so the server
				// never shows it on first render.
				jteOutput.writeContent("\n\n    <p class=\"settings-hub-hint\" data-plugins-no-filter role=\"status\" hidden>");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("settings.plugins.filter.none_selected"));
				jteOutput.writeContent("</p>\n    <div class=\"plugin-grid\">\n        ");
				for (var p : plugins) {
					jteOutput.writeContent("\n        ");
					// The status enum constant's name, lowercased, becomes the tile's class
					// suffix. A constant named ACTIVE would give "is-active".
					String st = p.status().name().toLowerCase();
					jteOutput.writeContent("\n        ");
					// A tile matches when no filter is applied or when the plugin reports the
					// selected type as one of its feature keys.
					boolean visible = type.equals("all") || p.hasFeatureKey(type);
					jteOutput.writeContent("\n        ");
					// Both branches write identical tile markup and the same tile body. The only
					// difference is that the else branch adds ` hidden`, so non-matching plugins
					// are still present in the page.
					if (visible) {
						jteOutput.writeContent("\n        <article class=\"plugin-tile is-");
						jteOutput.setContext("article", "class");
						jteOutput.writeUserContent(st);
						jteOutput.setContext("article", null);
						jteOutput.writeContent(" ");
						jteOutput.setContext("article", "class");
						jteOutput.writeUserContent(p.brandClass());
						jteOutput.setContext("article", null);
						jteOutput.writeContent("\"");
						var dataAttr_5 = p.id();
						if (TemplateUtils.isAttributeRendered(dataAttr_5)) {
							jteOutput.writeContent(" data-plugin=\"");
							jteOutput.setContext("article", "data-plugin");
							jteOutput.writeUserContent(dataAttr_5);
							jteOutput.setContext("article", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent("\n                ");
						var dataAttr_6 = p.featureKeys();
						if (TemplateUtils.isAttributeRendered(dataAttr_6)) {
							jteOutput.writeContent(" data-features=\"");
							jteOutput.setContext("article", "data-features");
							jteOutput.writeUserContent(dataAttr_6);
							jteOutput.setContext("article", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">\n            ");
						// The tile's inner content is delegated to the tile-body template, which
						// receives the current plugin.
						gg.jte.generated.precompiled.settings.Jte_plugin_tile_bodyGenerated.render(jteOutput, jteHtmlInterceptor, p);
						jteOutput.writeContent("\n        </article>\n        ");
					} else {
						jteOutput.writeContent("\n        <article class=\"plugin-tile is-");
						jteOutput.setContext("article", "class");
						jteOutput.writeUserContent(st);
						jteOutput.setContext("article", null);
						jteOutput.writeContent(" ");
						jteOutput.setContext("article", "class");
						jteOutput.writeUserContent(p.brandClass());
						jteOutput.setContext("article", null);
						jteOutput.writeContent("\"");
						var dataAttr_7 = p.id();
						if (TemplateUtils.isAttributeRendered(dataAttr_7)) {
							jteOutput.writeContent(" data-plugin=\"");
							jteOutput.setContext("article", "data-plugin");
							jteOutput.writeUserContent(dataAttr_7);
							jteOutput.setContext("article", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent("\n                ");
						var dataAttr_8 = p.featureKeys();
						if (TemplateUtils.isAttributeRendered(dataAttr_8)) {
							jteOutput.writeContent(" data-features=\"");
							jteOutput.setContext("article", "data-features");
							jteOutput.writeUserContent(dataAttr_8);
							jteOutput.setContext("article", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(" hidden>\n            ");
						gg.jte.generated.precompiled.settings.Jte_plugin_tile_bodyGenerated.render(jteOutput, jteHtmlInterceptor, p);
						jteOutput.writeContent("\n        </article>\n        ");
					}
					jteOutput.writeContent("\n        ");
				}
				// The "no results" hint is also always written with `hidden` set.
				jteOutput.writeContent("\n    </div>\n    <p class=\"settings-hub-hint\" data-plugins-empty hidden>");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("settings.plugins.filter.empty"));
				jteOutput.writeContent("</p>\n\n    ");
				// The enrich block counts as matching only for "all" or "enrich". It is rendered
				// in both cases, with `hidden` added when it does not match, so the enrich body
				// template always runs.
				boolean showEnrich = type.equals("all") || type.equals("enrich");
				jteOutput.writeContent("\n    ");
				if (showEnrich) {
					jteOutput.writeContent("\n    <div class=\"plugin-enrich-block\" data-feature-block=\"enrich\">\n        ");
					gg.jte.generated.precompiled.settings.Jte_plugin_enrich_bodyGenerated.render(jteOutput, jteHtmlInterceptor, enrichSources, enrichCacheStatsLabel, enrichCacheResolved, cacheCleared);
					jteOutput.writeContent("\n    </div>\n    ");
				} else {
					jteOutput.writeContent("\n    <div class=\"plugin-enrich-block\" data-feature-block=\"enrich\" hidden>\n        ");
					gg.jte.generated.precompiled.settings.Jte_plugin_enrich_bodyGenerated.render(jteOutput, jteHtmlInterceptor, enrichSources, enrichCacheStatsLabel, enrichCacheResolved, cacheCleared);
					jteOutput.writeContent("\n    </div>\n    ");
				}
				// `hx-boost="false"` turns off htmx boosting for the back link, so following it is
				// a normal full-page navigation.
				jteOutput.writeContent("\n\n    <div class=\"settings-panel-actions\">\n        <a href=\"/settings\" class=\"btn-secondary\" hx-boost=\"false\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(Messages.t("settings.panel.back"));
				// The filter script is loaded with `defer`, after the section markup it refers to.
				jteOutput.writeContent("</a>\n    </div>\n</section>\n<script src=\"/static/plugins-filter.js?v=3\" defer></script>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	/**
	 * Each map entry is cast to its parameter type; generic list casts are unchecked per element.
	 * A missing "cacheCleared" or "saved" entry throws NullPointerException on unboxing. Missing
	 * string or list entries pass through as null and fail later inside render.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		DiggoSettings settings = (DiggoSettings)params.get("settings");
		List<PluginView> plugins = (List<PluginView>)params.get("plugins");
		List<PluginView> enrichSources = (List<PluginView>)params.get("enrichSources");
		String enrichCacheStatsLabel = (String)params.get("enrichCacheStatsLabel");
		String enrichCacheResolved = (String)params.get("enrichCacheResolved");
		int cacheCleared = (Integer)params.get("cacheCleared");
		boolean saved = (Boolean)params.get("saved");
		String error = (String)params.get("error");
		String type = (String)params.get("type");
		List<String> types = (List<String>)params.get("types");
		render(jteOutput, jteHtmlInterceptor, settings, plugins, enrichSources, enrichCacheStatsLabel, enrichCacheResolved, cacheCleared, saved, error, type, types);
	}
}
