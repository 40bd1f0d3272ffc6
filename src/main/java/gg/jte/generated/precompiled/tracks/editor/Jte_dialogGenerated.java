/*
 * Renders the editor dialog and nests the editor body inside it. The dialog element carries the
 * origin (from) and the ids JSON. Its header has an optional cover image, a title and subtitle,
 * optional previous and next buttons, and a close link. Page mode adds the te-dialog--page class
 * and the open attribute. render hands its page, tab, versions, find and saveAction arguments to
 * Jte_bodyGenerated.render. renderMap unpacks a parameter map with defaults and forwards it.
 */
package gg.jte.generated.precompiled.tracks.editor;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.TrackEditorView;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

/**
 * The track editor dialog: header (cover, title, count, previous/next buttons carrying the
 * /tracks/editor/nav URL with the navigation query, close link) around the editor body (_body). On the standalone page
 * (page = true) it is an open, non-modal dialog whose close goes to closeHref.
 */
public final class Jte_dialogGenerated {
	public static final String JTE_NAME = "tracks/editor/_dialog.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,16,16,17,17,19,19,21,21,23,23,25,0,0,0};
	/**
	 * Arguments go in this order: navQs, from and closeHref feed only the header, while the
	 * remaining arguments are handed on to the body renderer.
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, TrackEditorView view, boolean page, String initialTab, String initialVersions, boolean initialFind, String navQs, String from, String closeHref, String saveAction) {
		jteOutput.writeContent("\n<dialog id=\"track-editor\" class=\"te-dialog");
		jteOutput.setContext("dialog", "class");
		// In page mode the class becomes "te-dialog te-dialog--page"; otherwise the suffix is an
		// empty string.
		jteOutput.writeUserContent(page ? " te-dialog--page" : "");
		jteOutput.setContext("dialog", null);
		jteOutput.writeContent("\" aria-label=\"");
		jteOutput.setContext("dialog", "aria-label");
		jteOutput.writeUserContent(Messages.t("track_editor.aria"));
		jteOutput.setContext("dialog", null);
		jteOutput.writeContent("\" data-from=\"");
		jteOutput.setContext("dialog", "data-from");
		jteOutput.writeUserContent(from);
		jteOutput.setContext("dialog", null);
		jteOutput.writeContent("\" data-ids=\"");
		jteOutput.setContext("dialog", "data-ids");
		jteOutput.writeUserContent(view.idsJson());
		jteOutput.setContext("dialog", null);
		jteOutput.writeContent("\"");
		if (page) {
			jteOutput.writeContent(" open");
		}
		jteOutput.writeContent(">\n    <header class=\"te-head\">\n");
		// The cover needs a non-empty view and a non-null coverTrackId. Its src is "/artwork/"
		// followed by that id, so id 42 gives /artwork/42, and a load error calls the page script
		// artworkFallbackSmall.
		if (!view.empty() && view.coverTrackId() != null) {
			jteOutput.writeContent("        <img class=\"te-head-cover\" src=\"/artwork/");
			jteOutput.setContext("img", "src");
			jteOutput.writeUserContent(view.coverTrackId());
			jteOutput.setContext("img", null);
			jteOutput.writeContent("\" alt=\"\" onerror=\"artworkFallbackSmall(this)\">\n");
		}
		jteOutput.writeContent("        <div class=\"te-head-text\">\n            <h2 class=\"te-title\">");
		jteOutput.setContext("h2", null);
		// With several tracks the heading shows countText and the subtitle paragraph is still
		// written but left empty; a single track shows its title and subtitle.
		jteOutput.writeUserContent(view.multi() ? view.countText() : view.title());
		jteOutput.writeContent("</h2>\n            <p class=\"te-subtitle\">");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(view.multi() ? "" : view.subtitle());
		jteOutput.writeContent("</p>\n        </div>\n");
		// Previous and next exist only for a single track opened from a list.
		if (!view.multi() && !view.empty() && navQs != null && !navQs.isEmpty()) {
			// The first id is the current track that the nav lookup starts from.
			String id = view.ids().getFirst();
			// /tracks/editor/nav answers JSON (prev, next, position); the script follows it.
			jteOutput.writeContent("        <span class=\"te-navs\" data-nav-url=\"/tracks/editor/nav?id=");
			jteOutput.setContext("span", "data-nav-url");
			// With id "42" and navQs "sort=title&page=2", the attribute becomes
			// "/tracks/editor/nav?id=42&sort=title&page=2". navQs is joined unchanged after an
			// ampersand.
			jteOutput.writeUserContent(id + "&" + navQs);
			jteOutput.setContext("span", null);
			jteOutput.writeContent("\">\n            <button type=\"button\" class=\"te-nav btn-icon\" data-action=\"nav-prev\" aria-label=\"prev\"><i class=\"fa-solid fa-chevron-left\" aria-hidden=\"true\"></i></button>\n            <button type=\"button\" class=\"te-nav btn-icon\" data-action=\"nav-next\" aria-label=\"next\"><i class=\"fa-solid fa-chevron-right\" aria-hidden=\"true\"></i></button>\n        </span>\n");
		}
		jteOutput.writeContent("        <a class=\"te-close btn-icon\" href=\"");
		jteOutput.setContext("a", "href");
		// A null or empty closeHref falls back to "/tracks".
		jteOutput.writeUserContent(closeHref == null || closeHref.isEmpty() ? "/tracks" : closeHref);
		jteOutput.setContext("a", null);
		jteOutput.writeContent("\" data-action=\"close\" aria-label=\"×\">×</a>\n    </header>\n    ");
		// The body takes saveAction before initialTab, so the arguments are reordered here;
		// swapping them would put the tab code into the save button.
		Jte_bodyGenerated.render(jteOutput, jteHtmlInterceptor, view, page, saveAction, initialTab, initialVersions, initialFind);
		jteOutput.writeContent("\n</dialog>\n");
	}
	/**
	 * view has no default. page and initialFind default to false, saveAction to "SAVE", and navQs,
	 * from, closeHref, initialTab and initialVersions to empty. Empty navQs hides the nav buttons,
	 * and empty closeHref falls back to /tracks.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		TrackEditorView view = (TrackEditorView)params.get("view");
		boolean page = (boolean)params.getOrDefault("page", false);
		String initialTab = (String)params.getOrDefault("initialTab", "");
		String initialVersions = (String)params.getOrDefault("initialVersions", "");
		boolean initialFind = (boolean)params.getOrDefault("initialFind", false);
		String navQs = (String)params.getOrDefault("navQs", "");
		String from = (String)params.getOrDefault("from", "");
		String closeHref = (String)params.getOrDefault("closeHref", "");
		String saveAction = (String)params.getOrDefault("saveAction", "SAVE");
		render(jteOutput, jteHtmlInterceptor, view, page, initialTab, initialVersions, initialFind, navQs, from, closeHref, saveAction);
	}
}
