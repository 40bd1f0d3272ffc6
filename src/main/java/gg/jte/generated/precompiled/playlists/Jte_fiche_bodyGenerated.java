/*
 * Renders an HTML playlist card: a div whose class depends on compact, an optional folder-path
 * line, a title that links to browseUrl when one is given, and an inline stats block from
 * Jte_fiche_statsGenerated. Folders then get a localized hint, while playlists get the breakdown
 * from Jte_fiche_breakdownGenerated and, at zero tracks, an empty notice. Dynamic text goes
 * through writeUserContent after setContext names the enclosing tag and attribute, so jte escapes
 * it for that position.
 */
package gg.jte.generated.precompiled.playlists;

import fr.zalritia.diggo.core.PlaylistStats;
import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.Map;

public final class Jte_fiche_bodyGenerated {
	public static final String JTE_NAME = "playlists/_fiche_body.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,10,10,11,11,11,11,11,11,11,11,11,14,14,15,15,15,16,16,17,17,18,18,18,18,18,18,18,18,18,18,18,18,19,19,20,20,20,21,21,24,24,28,28,29,29,29,30,30,31,31,32,32,33,33,33,34,34,35,35,37,0,0,3,4,5,6,7,8,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, String name, String folderPath, PlaylistStats stats, boolean isFolder, String browseUrl, boolean compact) {
		jteOutput.writeContent("\n");
		// Both variants keep the playlist-fiche class; compact only swaps the base card class for
		// the chat-card one.
		var cssClass = compact ? "diggo-chat-playlist-card playlist-fiche" : "card playlist-fiche";
		jteOutput.writeContent("\n<div");
		var cssClassValue = cssClass;
		// A value that TemplateUtils.isAttributeRendered rejects drops the whole class attribute
		// instead of writing an empty one.
		if (TemplateUtils.isAttributeRendered(cssClassValue)) {
			jteOutput.writeContent(" class=\"");
			// The attribute context makes the value escaped as an attribute value; resetting it to
			// null afterwards returns later writes to element-body escaping.
			jteOutput.setContext("div", "class");
			jteOutput.writeUserContent(cssClassValue);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n    <div class=\"playlist-fiche-top\">\n        <div class=\"playlist-fiche-heading\">\n            ");
		// A null or blank folderPath, such as "  ", produces no path div at all.
		if (folderPath != null && !folderPath.isBlank()) {
			jteOutput.writeContent("\n            <div class=\"playlist-fiche-path\">");
			jteOutput.setContext("div", null);
			jteOutput.writeUserContent(folderPath);
			jteOutput.writeContent("</div>\n            ");
		}
		jteOutput.writeContent("\n            ");
		// With a non-blank browseUrl the name becomes a link; hx-boost="false" keeps the click a
		// normal navigation rather than an htmx-boosted request.
		if (browseUrl != null && !browseUrl.isBlank()) {
			jteOutput.writeContent("\n            <h2><a class=\"diggo-chat-playlist-title\"");
			var hrefValue = browseUrl;
			if (TemplateUtils.isAttributeRendered(hrefValue)) {
				jteOutput.writeContent(" href=\"");
				jteOutput.setContext("a", "href");
				jteOutput.writeUserContent(hrefValue);
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(" hx-boost=\"false\">");
			jteOutput.setContext("a", null);
			jteOutput.writeUserContent(name);
			jteOutput.writeContent("</a></h2>\n            ");
		} else {
			jteOutput.writeContent("\n            <h2>");
			jteOutput.setContext("h2", null);
			jteOutput.writeUserContent(name);
			jteOutput.writeContent("</h2>\n            ");
		}
		jteOutput.writeContent("\n        </div>\n        <div class=\"playlist-fiche-stats playlist-fiche-stats--inline\">\n            ");
		// The two trailing nulls are playlistMedianQuality and playlistMedianKbps, so this card
		// never shows the audio-quality tile.
		gg.jte.generated.precompiled.playlists.Jte_fiche_statsGenerated.render(jteOutput, jteHtmlInterceptor, stats, isFolder,null,null);
		jteOutput.writeContent("\n        </div>\n    </div>\n\n    ");
		if (isFolder) {
			jteOutput.writeContent("\n        <p class=\"playlist-fiche-folder-hint\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("playlists.folder.hint"));
			jteOutput.writeContent("</p>\n    ");
		} else {
			jteOutput.writeContent("\n        ");
			gg.jte.generated.precompiled.playlists.Jte_fiche_breakdownGenerated.render(jteOutput, jteHtmlInterceptor, stats, true);
			jteOutput.writeContent("\n        ");
			// The empty notice comes after the breakdown, not instead of it.
			if (stats.trackCount() == 0) {
				jteOutput.writeContent("\n        <p class=\"playlist-fiche-empty\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("playlists.empty"));
				jteOutput.writeContent("</p>\n        ");
			}
			jteOutput.writeContent("\n    ");
		}
		jteOutput.writeContent("\n</div>\n");
	}
	/**
	 * A missing isFolder key unboxes null and throws NullPointerException, while compact falls
	 * back to false.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(
			jteOutput,
			jteHtmlInterceptor,
			(String)params.get("name"),
			(String)params.get("folderPath"),
			(PlaylistStats)params.get("stats"),
			(Boolean)params.get("isFolder"),
			(String)params.get("browseUrl"),
			(Boolean)params.getOrDefault("compact", false)
		);
	}
}
