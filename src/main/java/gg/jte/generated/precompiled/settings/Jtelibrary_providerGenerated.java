/*
 * Renders the settings page for one library provider inside the shared layout, titled with the
 * provider label. The body shows the provider brand, then a success box when saved is true and an
 * error box when error is non-empty. A status paragraph chosen by active follows, and the supplied
 * panel markup closes the page in a card. renderMap unpacks a parameter map into the same call.
 */
package gg.jte.generated.precompiled.settings;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.TrustedHtmlFragment;

import java.util.Map;

@SuppressWarnings("unchecked")
public final class Jtelibrary_providerGenerated {
	public static final String JTE_NAME = "settings/library_provider.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,12,12,12,14,14,16,16,17,17,17,18,18,19,19,20,20,20,21,21,23,23,24,24,24,25,25,26,26,26,27,27,30,30,30,33,33,33,34,0,0,4,5,6,7,8,9,10,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, fr.zalritia.diggo.lib.settings.DiggoSettings settings, String providerId, String providerLabel, boolean active, boolean saved, String error, TrustedHtmlFragment panelHtml) {
		jteOutput.writeContent("\n");
		// The page body is an anonymous HtmlContent that the layout calls back into, so everything
		// written below lands wherever the layout places its content.
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("settings.library.panel_title", providerLabel), new gg.jte.html.HtmlContent() {
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<div class=\"stats-page settings-library-provider\">\n    ");
				gg.jte.generated.precompiled.settings.Jte_library_brandGenerated.render(jteOutput, jteHtmlInterceptor, providerId, providerLabel);
				jteOutput.writeContent("\n\n    ");
				if (saved) {
					jteOutput.writeContent("\n    <div class=\"flash-success\">");
					// Switching to div content context before each writeUserContent makes the
					// value escaped as element text.
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(Messages.t("settings.saved"));
					jteOutput.writeContent("</div>\n    ");
				}
				jteOutput.writeContent("\n    ");
				// error must not be null, since isEmpty is called on it directly; the empty string
				// is the value that hides the error box.
				if (!error.isEmpty()) {
					jteOutput.writeContent("\n    <div class=\"flash-error\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(error);
					jteOutput.writeContent("</div>\n    ");
				}
				jteOutput.writeContent("\n\n    ");
				// Exactly one of the two paragraphs is written: the active message when active is
				// true, otherwise the inactive hint.
				if (active) {
					jteOutput.writeContent("\n    <p class=\"settings-hub-status\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(Messages.t("settings.library.panel_active"));
					jteOutput.writeContent("</p>\n    ");
				} else {
					jteOutput.writeContent("\n    <p class=\"settings-hub-hint\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(Messages.t("settings.library.panel_inactive"));
					jteOutput.writeContent("</p>\n    ");
				}
				jteOutput.writeContent("\n\n    <div class=\"card settings-hub-card\">\n        ");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(panelHtml);
				jteOutput.writeContent("\n    </div>\n</div>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// The (boolean) casts unbox, so a map without "active" or "saved" throws
		// NullPointerException; a missing "error" arrives as null and fails at isEmpty in render.
		render(jteOutput, jteHtmlInterceptor, (fr.zalritia.diggo.lib.settings.DiggoSettings)params.get("settings"), (String)params.get("providerId"), (String)params.get("providerLabel"), (boolean)params.get("active"), (boolean)params.get("saved"), (String)params.get("error"), (TrustedHtmlFragment)params.get("panelHtml"));
	}
}
