/*
 * Renders the Deezer plugin page inside the shared layout under the fixed, unlocalized title
 * Deezer. The plugin head is written first and receives the PluginView. Up to three independent
 * notices follow (saved, error and connection test), each shown or hidden by its own argument.
 * After them comes the form with the provider's panel fields, the save button and a link back to
 * the plugin list. renderMap fills defaults for the notice-related keys only.
 */
package gg.jte.generated.precompiled.settings;

import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.PluginView;
import fr.zalritia.diggo.lib.web.TrustedHtmlFragment;
import fr.zalritia.diggo.lib.web.WebHtmlEscape;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

/**
 * The Deezer plugin settings page: the plugin head, the saved / error / connection-test notices,
 * then the settings form posted to /settings/plugins/deezer, whose fields are the HTML the
 * Deezer provider's settings panel renders (panelHtml).
 */
public final class Jteplugins_deezerGenerated {
	public static final String JTE_NAME = "settings/plugins_deezer.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,0,0,0,0,0,0,0,0,0,0,0,0,0,19,19,20,20,22,22,24,24,26,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, DiggoSettings settings, PluginView plugin, boolean saved, String error, String testResult, boolean testOk, TrustedHtmlFragment panelHtml) {
		jteOutput.writeContent("\n");
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, "Deezer", new gg.jte.html.HtmlContent() {
			public void writeTo(HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<section class=\"settings-chat\">\n    ");
				Jte_plugin_headGenerated.render(jteOutput, jteHtmlInterceptor, plugin);
				jteOutput.writeContent("\n");
				if (saved) {
					jteOutput.writeContent("    <div class=\"flash-success\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(Messages.t("settings.plugins.saved"));
					jteOutput.writeContent("</div>\n");
				}
				// The error text goes through WebHtmlEscape.text and is then written with
				// writeUnsafeContent, which skips the output's own escaping. Only
				// WebHtmlEscape.text therefore shapes that markup.
				if (error != null && !error.isEmpty()) {
					jteOutput.writeContent("    <div class=\"flash-error\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUnsafeContent(WebHtmlEscape.text(error));
					jteOutput.writeContent("</div>\n");
				}
				if (testResult != null && !testResult.isEmpty()) {
					jteOutput.writeContent("    <div class=\"");
					// testOk only picks the notice style: true gives flash-success and false gives
					// flash-error. The notice itself appears only for a non-empty testResult.
					jteOutput.writeContent(testOk ? "flash-success" : "flash-error");
					jteOutput.writeContent("\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(testResult);
					jteOutput.writeContent("</div>\n");
				}
				jteOutput.writeContent("    <form method=\"post\" action=\"/settings/plugins/deezer\" class=\"card settings-form\" hx-boost=\"false\">\n        ");
				// panelHtml is written inside the form, so its inputs are submitted together with
				// the save button to /settings/plugins/deezer.
				jteOutput.writeUserContent(panelHtml);
				jteOutput.writeContent("\n        <button type=\"submit\" class=\"btn-primary\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("settings.save"));
				jteOutput.writeContent("</button>\n    </form>\n    <p><a href=\"/settings/plugins\">← ");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(Messages.t("page.settings"));
				jteOutput.writeContent("</a></p>\n</section>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// saved and testOk default to false, error to "" and testResult to null, so a bare map
		// shows no notices. settings, plugin and panelHtml are read with a plain get and have no
		// default.
		render(jteOutput, jteHtmlInterceptor, (DiggoSettings)params.get("settings"), (PluginView)params.get("plugin"), (boolean)params.getOrDefault("saved", false), (String)params.getOrDefault("error", ""), (String)params.getOrDefault("testResult", null), (boolean)params.getOrDefault("testOk", false), (TrustedHtmlFragment)params.get("panelHtml"));
	}
}
