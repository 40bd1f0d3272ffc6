/*
 * Renders the purge settings page inside the shared layout. The page has a back link, a title and
 * help text, optional success and error banners, a form with one toggle row per purge option, and
 * then the purge decisions list. The page body goes to the layout as an HtmlContent, and the
 * layout decides when to call its writeTo. renderMap unpacks a parameter map and forwards it to
 * render, so both entry points produce the same markup.
 */
package gg.jte.generated.precompiled.settings;

import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.PurgeSettings;
import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.PurgeDecisionRow;

/**
 * Settings page for the purge options, followed by the purge decisions list.
 */
public final class JtepurgeGenerated {
	public static final String JTE_NAME = "settings/purge.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,0,0,0,0,0,0,11,11,11,13,13,13,14,14,14,15,15,15,17,17,18,18,18,19,19,20,20,21,21,21,22,22,24,24,29,32,33,36,37,40,41,44,45,48,50,50,50,53,53,55,55,55,56,0,0,5,6,7,8,9,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, DiggoSettings settings, boolean saved, String error, java.util.List<PurgeDecisionRow> decisionRows, String decisionsFlash) {
		jteOutput.writeContent("\n");
		// The page title is localized once here. The body below is not written until the layout
		// calls writeTo on this anonymous HtmlContent, so it appears wherever the layout places
		// it.
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("page.settings_purge"), new gg.jte.html.HtmlContent() {
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<section class=\"settings-purge\">\n    <p class=\"back-link\"><a href=\"/settings\" hx-boost=\"false\">");
				// Each setContext call tells the output which element it is inside before
				// writeUserContent runs, so the localized text is escaped for that HTML context.
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(Messages.t("settings.purge.back"));
				jteOutput.writeContent("</a></p>\n    <h2>");
				jteOutput.setContext("h2", null);
				jteOutput.writeUserContent(Messages.t("page.settings_purge"));
				jteOutput.writeContent("</h2>\n    <p class=\"settings-hub-hint\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("settings.purge.help"));
				jteOutput.writeContent("</p>\n\n    ");
				if (saved) {
					jteOutput.writeContent("\n    <div class=\"flash-success\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(Messages.t("settings.saved"));
					jteOutput.writeContent("</div>\n    ");
				}
				jteOutput.writeContent("\n    ");
				// An empty error string is treated like null, and no error banner is shown. The
				// saved and error checks are independent, so both banners can appear together.
				if (error != null && !error.isEmpty()) {
					jteOutput.writeContent("\n    <div class=\"flash-error\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(error);
					jteOutput.writeContent("</div>\n    ");
				}
				jteOutput.writeContent("\n\n    ");
				// The purge settings are read once. Each row below gets a settings key, a
				// localized label and the current flag value, in that order.
				PurgeSettings purge = settings.getPurge();
				// The form posts to /settings/purge both as a normal submit and through htmx. With
				// htmx, the children of the response's main element replace the contents of the
				// current main.
				jteOutput.writeContent("\n    <form method=\"post\" action=\"/settings/purge\" class=\"purge-settings-form\"\n          hx-post=\"/settings/purge\" hx-target=\"main\" hx-select=\"main > *\" hx-swap=\"innerHTML\"\n          hx-boost=\"false\">\n        <div class=\"purge-settings-list\">\n            ");
				gg.jte.generated.precompiled.settings.Jte_purge_rowGenerated.render(jteOutput, jteHtmlInterceptor, "purge.orphanArtists", Messages.t("settings.purge.orphan_artists"), purge.isOrphanArtists());
				jteOutput.writeContent("\n            ");
				gg.jte.generated.precompiled.settings.Jte_purge_rowGenerated.render(jteOutput, jteHtmlInterceptor, "purge.orphanGenres", Messages.t("settings.purge.orphan_genres"), purge.isOrphanGenres());
				jteOutput.writeContent("\n            ");
				gg.jte.generated.precompiled.settings.Jte_purge_rowGenerated.render(jteOutput, jteHtmlInterceptor, "purge.orphanAlbums", Messages.t("settings.purge.orphan_albums"), purge.isOrphanAlbums());
				jteOutput.writeContent("\n            ");
				gg.jte.generated.precompiled.settings.Jte_purge_rowGenerated.render(jteOutput, jteHtmlInterceptor, "purge.orphanLabels", Messages.t("settings.purge.orphan_labels"), purge.isOrphanLabels());
				jteOutput.writeContent("\n            ");
				gg.jte.generated.precompiled.settings.Jte_purge_rowGenerated.render(jteOutput, jteHtmlInterceptor, "purge.emptyPlaylists", Messages.t("settings.purge.empty_playlists"), purge.isEmptyPlaylists());
				jteOutput.writeContent("\n        </div>\n        <button class=\"btn-save\" type=\"submit\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("action.save"));
				jteOutput.writeContent("</button>\n    </form>\n\n    ");
				// The decisions list sits outside the form, so saving the toggles submits nothing
				// from it. The rows and the flash are passed on as given.
				gg.jte.generated.precompiled.settings.Jte_purge_decisionsGenerated.render(jteOutput, jteHtmlInterceptor, decisionRows, decisionsFlash);
				jteOutput.writeContent("\n</section>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		// Map values are cast without checks. A missing saved key fails with a
		// NullPointerException when it is unboxed to boolean, and a value of the wrong type throws
		// ClassCastException. A missing error or decisionsFlash just becomes null.
		DiggoSettings settings = (DiggoSettings)params.get("settings");
		boolean saved = (boolean)params.get("saved");
		String error = (String)params.get("error");
		// This list cast is unchecked, so the element types are not verified here.
		java.util.List<PurgeDecisionRow> decisionRows = (java.util.List<PurgeDecisionRow>)params.get("decisionRows");
		String decisionsFlash = (String)params.get("decisionsFlash");
		render(jteOutput, jteHtmlInterceptor, settings, saved, error, decisionRows, decisionsFlash);
	}
}
