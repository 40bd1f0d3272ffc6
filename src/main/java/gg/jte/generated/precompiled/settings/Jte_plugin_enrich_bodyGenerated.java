/*
 * Renders the enrichment part of the plugins settings page as two cards. The first lists the
 * enrichment sources; the second is the cache card, with its status, resolved folder, override
 * link, cleared-count notice and a clear-all form. Each source chip takes its brand class and
 * glyph from a PluginView, and the glyph is drawn by the shared plugin-glyph renderer. Empty
 * strings and a non-positive count act as "nothing to show" and suppress their blocks. renderMap
 * unpacks the four values by name and delegates to render.
 */
package gg.jte.generated.precompiled.settings;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.PluginView;

import gg.jte.runtime.TemplateUtils;

import java.util.List;
import java.util.Map;

public final class Jte_plugin_enrich_bodyGenerated {
	public static final String JTE_NAME = "settings/_plugin_enrich_body.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,10,10,10,11,11,11,13,13,14,14,14,14,15,15,16,16,16,18,18,19,19,20,20,20,21,21,25,25,25,26,26,27,27,27,28,28,29,29,32,32,32,35,35,35,35,35,35,35,35,35,36,36,36,36,36,36,36,36,36,40,40,40,40,40,40,40,40,40,41,41,41,41,41,41,41,41,41,42,42,42,42,42,42,42,42,42,48,48,49,49,49,49,49,49,50,50,51,51,51,52,52,54,54,54,57,0,0,4,5,6,7,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, List<PluginView> enrichSources, String enrichCacheStatsLabel, String enrichCacheResolved, int cacheCleared) {
		jteOutput.writeContent("\n<section class=\"card settings-hub-card\">\n    <h3>");
		jteOutput.setContext("h3", null);
		jteOutput.writeUserContent(Messages.t("settings.plugins.enrich.title"));
		jteOutput.writeContent("</h3>\n    <p class=\"settings-hub-hint\">");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(Messages.t("settings.plugins.enrich.hint"));
		jteOutput.writeContent("</p>\n    <div class=\"plugin-source-chips\">\n        ");
		// Writes one chip per source in list order. The brand class is appended to the fixed chip
		// class inside the class attribute, followed by the glyph and then the source name.
		for (var src : enrichSources) {
			jteOutput.writeContent("\n        <span class=\"plugin-source-chip ");
			jteOutput.setContext("span", "class");
			jteOutput.writeUserContent(src.brandClass());
			jteOutput.setContext("span", null);
			jteOutput.writeContent("\">\n            ");
			 Jte_plugin_glyphGenerated.render(jteOutput, jteHtmlInterceptor, src); 
			jteOutput.writeContent("\n            ");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(src.name());
			jteOutput.writeContent("\n        </span>\n        ");
		}
		jteOutput.writeContent("\n        ");
		// Checked after the loop, so an empty list yields no chips and only the translated "none"
		// hint inside the same container.
		if (enrichSources.isEmpty()) {
			jteOutput.writeContent("\n        <span class=\"settings-hub-hint\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(Messages.t("settings.plugins.enrich.none"));
			jteOutput.writeContent("</span>\n        ");
		}
		jteOutput.writeContent("\n    </div>\n</section>\n<section class=\"card settings-hub-card\">\n    <h3>");
		jteOutput.setContext("h3", null);
		jteOutput.writeUserContent(Messages.t("settings.plugins.cache.title"));
		jteOutput.writeContent("</h3>\n    ");
		// An empty label hides the status line. A null label throws NullPointerException from
		// isEmpty.
		if (!enrichCacheStatsLabel.isEmpty()) {
			jteOutput.writeContent("\n    <div class=\"settings-hub-status\">");
			jteOutput.setContext("div", null);
			jteOutput.writeUserContent(enrichCacheStatsLabel);
			jteOutput.writeContent("</div>\n    ");
		}
		jteOutput.writeContent("\n    ");
		// The resolved cache path is shown as text and written again into the open-folder button's
		// data-open-folder and the copy button's data-copy, each escaped for its attribute. An
		// empty path drops the whole block, buttons included.
		if (!enrichCacheResolved.isEmpty()) {
			jteOutput.writeContent("\n    <div class=\"file-path\" style=\"margin:0\">\n        <span class=\"file-path-copyable\">\n            <span class=\"file-path-text\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(enrichCacheResolved);
			jteOutput.writeContent("</span>\n            <span class=\"file-path-actions\">\n                <button type=\"button\" class=\"btn-open-folder\"\n                       ");
			var tmpOpenFolder = enrichCacheResolved;
			if (TemplateUtils.isAttributeRendered(tmpOpenFolder)) {
				jteOutput.writeContent(" data-open-folder=\"");
				jteOutput.setContext("button", "data-open-folder");
				jteOutput.writeUserContent(tmpOpenFolder);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n                       ");
			var tmpOpenFolderTitle = Messages.t("common.open_folder");
			if (TemplateUtils.isAttributeRendered(tmpOpenFolderTitle)) {
				jteOutput.writeContent(" title=\"");
				jteOutput.setContext("button", "title");
				jteOutput.writeUserContent(tmpOpenFolderTitle);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">\n                    <i class=\"fa-regular fa-folder-open\" aria-hidden=\"true\"></i>\n                </button>\n                <button type=\"button\" class=\"btn-copy-path\"\n                       ");
			var tmpCopy = enrichCacheResolved;
			if (TemplateUtils.isAttributeRendered(tmpCopy)) {
				jteOutput.writeContent(" data-copy=\"");
				jteOutput.setContext("button", "data-copy");
				jteOutput.writeUserContent(tmpCopy);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n                       ");
			// The copy button reuses one translated key for both its title and its aria-label.
			var tmpCopyTitle = Messages.t("js.copy.copy");
			if (TemplateUtils.isAttributeRendered(tmpCopyTitle)) {
				jteOutput.writeContent(" title=\"");
				jteOutput.setContext("button", "title");
				jteOutput.writeUserContent(tmpCopyTitle);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n                       ");
			var tmpCopyAria = Messages.t("js.copy.copy");
			if (TemplateUtils.isAttributeRendered(tmpCopyAria)) {
				jteOutput.writeContent(" aria-label=\"");
				jteOutput.setContext("button", "aria-label");
				jteOutput.writeUserContent(tmpCopyAria);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">\n                    <i class=\"fa-regular fa-copy\" aria-hidden=\"true\"></i>\n                </button>\n            </span>\n        </span>\n    </div>\n    ");
		}
		jteOutput.writeContent("\n    <p class=\"settings-hub-hint\">");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(Messages.t("settings.plugins.cache.override"));
		jteOutput.writeContent(" <a href=\"/settings/advanced\" hx-boost=\"false\">");
		jteOutput.setContext("a", null);
		jteOutput.writeUserContent(Messages.t("settings.plugins.cache.override_link"));
		jteOutput.writeContent("</a></p>\n    ");
		// Only a positive count shows the success flash, and the count is passed to Messages.t as
		// an argument. For example, 12 cleared entries feeds 12 into the
		// settings.enrich.cache_cleared message, while zero shows nothing.
		if (cacheCleared > 0) {
			jteOutput.writeContent("\n    <div class=\"flash-success\">");
			jteOutput.setContext("div", null);
			jteOutput.writeUserContent(Messages.t("settings.enrich.cache_cleared", cacheCleared));
			jteOutput.writeContent("</div>\n    ");
		}
		// The clear-all form posts to /enrich-cache/clear-all with hx-boost turned off. Submitting
		// it therefore does a plain browser form post rather than an htmx-boosted request.
		jteOutput.writeContent("\n    <form method=\"post\" action=\"/enrich-cache/clear-all\" hx-boost=\"false\" class=\"settings-panel-actions\">\n        <button type=\"submit\" class=\"btn-secondary\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("settings.clear_cache"));
		jteOutput.writeContent("</button>\n    </form>\n</section>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		List<PluginView> enrichSources = (List<PluginView>)params.get("enrichSources");
		String enrichCacheStatsLabel = (String)params.get("enrichCacheStatsLabel");
		String enrichCacheResolved = (String)params.get("enrichCacheResolved");
		// Casting the Object to int unboxes it, so an absent cacheCleared throws
		// NullPointerException here. The string and list casts accept null, which fails later in
		// render at isEmpty or at the loop.
		int cacheCleared = (int)params.get("cacheCleared");
		render(jteOutput, jteHtmlInterceptor, enrichSources, enrichCacheStatsLabel, enrichCacheResolved, cacheCleared);
	}
}
