/*
 * Renders the library-source settings page inside the shared layout. It writes a heading, the
 * active provider line with activeProviderLabel as message argument and the setup hint, then
 * optional saved and error notices. The source choice itself is delegated to the setup step's
 * source cards template, and a back link to /settings closes the section. renderMap reads every
 * parameter with a plain get and forwards them to render in order.
 */
package gg.jte.generated.precompiled.settings;

import fr.zalritia.diggo.lib.web.Messages;

import java.util.Map;

@SuppressWarnings("unchecked")
public final class JtelibraryGenerated {
	public static final String JTE_NAME = "settings/library.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,12,12,12,14,14,14,15,15,15,16,16,16,18,18,19,19,19,20,20,21,21,22,22,22,23,23,25,32,35,35,35,38,38,38,39,0,0,3,4,5,6,7,8,9,10,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, boolean saved, String error, String activeProviderId, String activeProviderLabel, String rekordboxVersion, boolean rekordboxConfigured, boolean filesystemConfigured, fr.zalritia.diggo.lib.library.schema.SchemaDriftReport schemaReport) {
		jteOutput.writeContent("\n");
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("settings.library.manage_title"), new gg.jte.html.HtmlContent() {
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<section class=\"settings-hub\">\n    <h2 class=\"settings-hub-title\">");
				jteOutput.setContext("h2", null);
				jteOutput.writeUserContent(Messages.t("settings.library.manage_title"));
				jteOutput.writeContent("</h2>\n    <p class=\"settings-hub-subtitle\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("settings.library.manage_active", activeProviderLabel));
				jteOutput.writeContent("</p>\n    <p class=\"setup-hint\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("setup.source.hint"));
				jteOutput.writeContent("</p>\n\n    ");
				if (saved) {
					jteOutput.writeContent("\n    <div class=\"flash-success\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(Messages.t("settings.saved"));
					jteOutput.writeContent("</div>\n    ");
				}
				jteOutput.writeContent("\n    ");
				// error must be non-null here; an empty string is how the caller asks for no error
				// notice.
				if (!error.isEmpty()) {
					jteOutput.writeContent("\n    <div class=\"flash-error\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(error);
					jteOutput.writeContent("</div>\n    ");
				}
				jteOutput.writeContent("\n\n    ");
				// The source cards receive this page's own path, the provider id, both
				// configuration flags and the schema report, plus a fixed true flag.
				gg.jte.generated.precompiled.setup.Jte_source_cardsGenerated.render(jteOutput, jteHtmlInterceptor, "/settings/library", rekordboxVersion, activeProviderId, true, rekordboxConfigured, filesystemConfigured, schemaReport);
				jteOutput.writeContent("\n\n    <div class=\"settings-panel-actions\">\n        <a href=\"/settings\" class=\"btn-secondary\" hx-boost=\"false\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(Messages.t("settings.panel.back"));
				jteOutput.writeContent("</a>\n    </div>\n</section>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// No defaults are applied. The three boolean keys must be present with non-null values
		// because their casts unbox, and error must be present because render calls isEmpty on it.
		render(jteOutput, jteHtmlInterceptor, (boolean)params.get("saved"), (String)params.get("error"), (String)params.get("activeProviderId"), (String)params.get("activeProviderLabel"), (String)params.get("rekordboxVersion"), (boolean)params.get("rekordboxConfigured"), (boolean)params.get("filesystemConfigured"), (fr.zalritia.diggo.lib.library.schema.SchemaDriftReport)params.get("schemaReport"));
	}
}
