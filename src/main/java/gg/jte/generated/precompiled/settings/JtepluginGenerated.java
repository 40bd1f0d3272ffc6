/*
 * Renders the settings page for one plugin inside the shared layout, titled with the plugin's
 * name. The body is built in a fixed order: plugin head, success and error boxes, an optional
 * panel card, and a credentials form when the plugin declares credential fields. Next come the
 * filename pattern editor for the plugin whose id is "local", optional effnet and dev-try
 * sections, the plugin feature list and a back link. Each optional section is skipped when its
 * argument is null, and renderMap passes the parameter map's entries into the same call.
 */
package gg.jte.generated.precompiled.settings;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.PluginView;
import fr.zalritia.diggo.lib.web.TrustedHtmlFragment;
import fr.zalritia.diggo.lib.web.WebHtmlEscape;

import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public final class JtepluginGenerated {
	public static final String JTE_NAME = "settings/plugin.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,5,0,0,0,0,0,0,16,16,16,18,18,20,20,21,21,21,22,22,23,23,24,24,24,25,25,27,27,29,29,29,31,31,33,33,35,35,35,35,37,37,37,39,39,40,48,49,49,50,50,50,52,52,52,55,55,57,57,58,58,59,59,61,61,62,62,63,63,65,65,66,66,67,67,69,69,72,72,72,75,75,75,76,0,0,7,8,9,10,11,12,13,14,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, PluginView plugin, boolean saved, String error, TrustedHtmlFragment panelHtml, List<fr.zalritia.diggo.lib.enrich.local.FilenamePattern> localPatterns, List<fr.zalritia.diggo.lib.enrich.local.FilenamePattern> defaultLocalPatterns, fr.zalritia.diggo.lib.web.EffnetPageView effnet, fr.zalritia.diggo.lib.web.DevTryWebHandler.DevTryView devTry) {
		jteOutput.writeContent("\n");
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, plugin.name(), new gg.jte.html.HtmlContent() {
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<section class=\"settings-chat\">\n    ");
				gg.jte.generated.precompiled.settings.Jte_plugin_headGenerated.render(jteOutput, jteHtmlInterceptor, plugin);
				jteOutput.writeContent("\n\n    ");
				if (saved) {
					jteOutput.writeContent("\n    <div class=\"flash-success\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(Messages.t("settings.plugins.saved"));
					jteOutput.writeContent("</div>\n    ");
				}
				jteOutput.writeContent("\n    ");
				// error must not be null; an empty string hides the box. The text is escaped by
				// WebHtmlEscape.text and then written with writeUnsafeContent, so jte adds no
				// second layer of escaping.
				if (!error.isEmpty()) {
					jteOutput.writeContent("\n    <div class=\"flash-error\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUnsafeContent(WebHtmlEscape.text(error));
					jteOutput.writeContent("</div>\n    ");
				}
				jteOutput.writeContent("\n\n    ");
				// A null panelHtml omits the card altogether.
				if (panelHtml != null) {
					jteOutput.writeContent("\n    <div class=\"card settings-hub-card plugin-section\">\n        ");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(panelHtml);
					jteOutput.writeContent("\n    </div>\n    ");
				}
				jteOutput.writeContent("\n\n    ");
				// The credentials form appears only when credentialFields() is non-empty; it
				// posts, with htmx boosting off, to a path built from the plugin id.
				if (!plugin.credentialFields().isEmpty()) {
					jteOutput.writeContent("\n    <form class=\"card settings-hub-card plugin-section settings-hub-credentials\" method=\"post\"\n          action=\"/settings/plugins/");
					// The attribute context makes the plugin id escaped as part of the action
					// value, e.g. id "abc" yields /settings/plugins/abc/credentials; the context
					// is reset to null before the literal text continues.
					jteOutput.setContext("form", "action");
					jteOutput.writeUserContent(plugin.id());
					jteOutput.setContext("form", null);
					jteOutput.writeContent("/credentials\" hx-boost=\"false\">\n        <header>\n            <h3>");
					jteOutput.setContext("h3", null);
					jteOutput.writeUserContent(Messages.t("settings.plugins.credentials.title"));
					jteOutput.writeContent("</h3>\n        </header>\n        ");
					for (var field : plugin.credentialFields()) {
						jteOutput.writeContent("\n        ");
						// Secret fields are forced to input type "password" with "new-password" as
						// the next argument, whatever their own inputType says; other fields pass
						// their own inputType and "off".
						gg.jte.generated.precompiled.settings.Jte_catalog_cred_fieldGenerated.render(jteOutput, jteHtmlInterceptor, field.id(), field.name(), field.label(), field.secret() ? "password" : field.inputType(), field.secret() ? "new-password" : "off", field.value(), field.placeholder(), field.saved());
						jteOutput.writeContent("\n        ");
					}
					jteOutput.writeContent("\n        <p class=\"settings-hub-hint\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(Messages.t("settings.plugins.credentials.hint"));
					jteOutput.writeContent("</p>\n        <div class=\"settings-panel-actions\">\n            <button class=\"btn-save\" type=\"submit\">");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent(Messages.t("settings.plugins.credentials.save"));
					jteOutput.writeContent("</button>\n        </div>\n    </form>\n    ");
				}
				jteOutput.writeContent("\n\n    ");
				// Calling equals on the literal keeps this check from throwing when plugin.id() is
				// null.
				if ("local".equals(plugin.id())) {
					jteOutput.writeContent("\n    ");
					gg.jte.generated.precompiled.settings.Jte_local_patternsGenerated.render(jteOutput, jteHtmlInterceptor, localPatterns, defaultLocalPatterns);
					jteOutput.writeContent("\n    ");
				}
				jteOutput.writeContent("\n\n    ");
				if (effnet != null) {
					jteOutput.writeContent("\n    ");
					gg.jte.generated.precompiled.settings.Jte_effnet_setupGenerated.render(jteOutput, jteHtmlInterceptor, effnet);
					jteOutput.writeContent("\n    ");
				}
				jteOutput.writeContent("\n\n    ");
				if (devTry != null) {
					jteOutput.writeContent("\n    ");
					gg.jte.generated.precompiled.settings.Jte_dev_tryGenerated.render(jteOutput, jteHtmlInterceptor, devTry);
					jteOutput.writeContent("\n    ");
				}
				jteOutput.writeContent("\n\n    ");
				// The feature list and the back link are written for every plugin, after all
				// optional sections.
				gg.jte.generated.precompiled.settings.Jte_plugin_featuresGenerated.render(jteOutput, jteHtmlInterceptor, plugin);
				jteOutput.writeContent("\n\n    <div class=\"settings-panel-actions\">\n        <a href=\"/settings/plugins\" class=\"btn-secondary\" hx-boost=\"false\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(Messages.t("settings.panel.back"));
				jteOutput.writeContent("</a>\n    </div>\n</section>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// effnet and devTry are read with getOrDefault and a null default, and render accepts null
		// for them and for panelHtml, so those keys may be left out; a missing "saved" throws
		// NullPointerException on unboxing, while a missing "error" fails at isEmpty in render.
		render(jteOutput, jteHtmlInterceptor, (PluginView)params.get("plugin"), (boolean)params.get("saved"), (String)params.get("error"), (TrustedHtmlFragment)params.get("panelHtml"), (List<fr.zalritia.diggo.lib.enrich.local.FilenamePattern>)params.get("localPatterns"), (List<fr.zalritia.diggo.lib.enrich.local.FilenamePattern>)params.get("defaultLocalPatterns"), (fr.zalritia.diggo.lib.web.EffnetPageView)params.getOrDefault("effnet", null), (fr.zalritia.diggo.lib.web.DevTryWebHandler.DevTryView)params.getOrDefault("devTry", null));
	}
}
