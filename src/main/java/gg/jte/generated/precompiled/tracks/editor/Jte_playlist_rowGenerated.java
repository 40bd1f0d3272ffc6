/*
 * Writes one list item of the editor's playlist tree, carrying the row's id, folder path, state
 * and pending change as data attributes and its depth as a CSS custom property. A folder row shows
 * an icon and its name. A playlist row shows a checkbox whose form name depends on the pending
 * change. renderMap unpacks "row" from a parameter map and calls render.
 */
package gg.jte.generated.precompiled.tracks.editor;

import fr.zalritia.diggo.lib.web.TrackEditorView;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

/**
 * One line of the editor's playlist tree. A folder is a plain heading; a playlist is a checkbox
 * whose state (true, false, mixed) and pending change (add, remove) come from the view, indented
 * by depth. Checking posts playlists.add, unchecking playlists.remove, both with the id.
 */
public final class Jte_playlist_rowGenerated {
	public static final String JTE_NAME = "tracks/editor/_playlist_row.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,0,0,0,0,12,12,13,13,15,15,17,17,19,19,21,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, TrackEditorView.PlaylistRowView row) {
		// The class list combines two flags, so an open folder gives "te-pl-row te-pl-row--folder
		// is-open" and a closed playlist stays "te-pl-row".
		jteOutput.writeContent("\n<li class=\"te-pl-row");
		jteOutput.setContext("li", "class");
		jteOutput.writeUserContent(row.folder() ? " te-pl-row--folder" : "");
		jteOutput.writeUserContent(row.open() ? " is-open" : "");
		jteOutput.setContext("li", null);
		jteOutput.writeContent("\" data-pl-id=\"");
		jteOutput.setContext("li", "data-pl-id");
		jteOutput.writeUserContent(row.id());
		jteOutput.setContext("li", null);
		jteOutput.writeContent("\" data-pl-path=\"");
		jteOutput.setContext("li", "data-pl-path");
		jteOutput.writeUserContent(row.folderPath());
		jteOutput.setContext("li", null);
		jteOutput.writeContent("\" data-state=\"");
		jteOutput.setContext("li", "data-state");
		jteOutput.writeUserContent(row.state());
		jteOutput.setContext("li", null);
		jteOutput.writeContent("\" data-change=\"");
		jteOutput.setContext("li", "data-change");
		jteOutput.writeUserContent(row.change());
		jteOutput.setContext("li", null);
		// Depth is written as the value of the --depth custom property, so depth 2 gives
		// style="--depth: 2" for the stylesheet to indent by.
		jteOutput.writeContent("\" style=\"--depth: ");
		jteOutput.setContext("li", "style");
		jteOutput.writeUserContent(row.depth());
		jteOutput.setContext("li", null);
		jteOutput.writeContent("\">\n");
		// A folder row has no input, so it never contributes anything to a form post.
		if (row.folder()) {
			jteOutput.writeContent("    <span class=\"te-pl-folder\"><i class=\"fa-solid fa-folder\" aria-hidden=\"true\"></i> ");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(row.name());
			jteOutput.writeContent("</span>\n");
		} else {
			// The checkbox's value is the playlist id; it has a name only when a change is
			// pending, and by the HTML form rules an unnamed checkbox is not submitted.
			jteOutput.writeContent("    <label class=\"te-pl-label\">\n        <input type=\"checkbox\" value=\"");
			jteOutput.setContext("input", "value");
			jteOutput.writeUserContent(row.id());
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\" data-checked=\"");
			jteOutput.setContext("input", "data-checked");
			jteOutput.writeUserContent(row.checked());
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
			// Only the string "true" checks the box; "mixed" and "false" leave it unchecked, while
			// data-checked keeps the raw state.
			if ("true".equals(row.checked())) {
				jteOutput.writeContent(" checked");
			}
			// A pending change is posted as it stands, so a re-render keeps it.
			if ("add".equals(row.change())) {
				jteOutput.writeContent(" name=\"playlists.add\"");
			} else if ("remove".equals(row.change())) {
				// Any change other than "add" or "remove", null included, leaves the checkbox
				// without a name.
				jteOutput.writeContent(" name=\"playlists.remove\"");
			}
			jteOutput.writeContent(">\n        <span class=\"te-pl-name\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(row.name());
			jteOutput.writeContent("</span>\n");
			// The badge span is written only for a non-null, non-empty badge.
			if (row.badge() != null && !row.badge().isEmpty()) {
				jteOutput.writeContent("        <span class=\"te-pl-badge\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(row.badge());
				jteOutput.writeContent("</span>\n");
			}
			jteOutput.writeContent("    </label>\n");
		}
		jteOutput.writeContent("</li>\n");
	}
	/**
	 * "row" has no default, so a missing entry reaches render as null and fails at the first call
	 * on row.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		TrackEditorView.PlaylistRowView row = (TrackEditorView.PlaylistRowView)params.get("row");
		render(jteOutput, jteHtmlInterceptor, row);
	}
}
