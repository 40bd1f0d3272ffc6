/*
 * Renders the toolbar of actions for the selected playlist tree node as a run of buttons and links
 * whose presence depends on the node's kind. Move-to and ask-in-chat are written for every node.
 * Readiness, delete and the Deezer version scan are skipped for folders, and the scan also needs
 * WebLicenseInfo.canDeezerDownload(). The assistant link is skipped for smart playlists. The
 * iconOnly flag picks the shared class list and drops each visible text label while keeping title
 * and aria-label. selectedId is reused in data attributes, URLs and an htmx target, and the node's
 * name feeds the data attributes that scripts read back.
 */
package gg.jte.generated.precompiled.playlists;

import fr.zalritia.diggo.lib.model.PlaylistTreeNode;
import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.WebLicenseInfo;

public final class Jte_actionsGenerated {
	public static final String JTE_NAME = "playlists/_actions.jte";
	public static final int[] JTE_LINE_INFO = {0, 0, 1, 2, 0, 0, 0, 0, 0, 0, 8, 8, 9, 9, 9, 9, 10, 10, 10, 10, 10, 10,
			10, 10, 10, 11, 11, 11, 11, 11, 11, 11, 11, 11, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
			12, 12, 13, 13, 13, 13, 13, 13, 15, 15, 16, 16, 16, 16, 16, 16, 16, 16, 16, 17, 17, 17, 17, 17, 17, 17, 17,
			17, 18, 18, 18, 18, 18, 18, 18, 18, 18, 19, 19, 19, 19, 20, 20, 20, 20, 24, 24, 24, 24, 24, 24, 26, 26, 27,
			27, 28, 28, 28, 28, 28, 28, 28, 28, 29, 29, 29, 29, 29, 29, 29, 29, 29, 30, 30, 30, 30, 30, 30, 30, 30, 30,
			31, 31, 31, 31, 31, 31, 33, 33, 34, 34, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 36, 36, 36, 36,
			36, 36, 36, 36, 36, 37, 37, 37, 37, 37, 37, 37, 37, 37, 38, 38, 38, 38, 38, 38, 40, 40, 42, 42, 42, 42, 42,
			42, 42, 42, 42, 43, 43, 43, 43, 43, 43, 43, 43, 43, 44, 44, 44, 44, 44, 44, 44, 44, 44, 47, 47, 47, 47, 47,
			47, 47, 47, 47, 48, 48, 48, 48, 48, 48, 48, 48, 48, 49, 49, 49, 49, 49, 49, 51, 51, 52, 53, 53, 53, 53, 54,
			54, 54, 54, 54, 54, 54, 54, 54, 55, 55, 55, 55, 55, 55, 55, 55, 55, 56, 56, 56, 56, 56, 56, 56, 56, 56, 57,
			57, 57, 57, 57, 57, 57, 57, 57, 59, 59, 59, 59, 59, 59, 61, 61, 62, 0, 0, 4, 5, 6, 0, 0, 0};
	/**
	 * selectedNode must be non-null because its name and kind flags are read directly; selectedId
	 * is written as given into every URL and data attribute, so the same id appears in each
	 * action.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, PlaylistTreeNode selectedNode, String selectedId, boolean iconOnly) {
		jteOutput.writeContent("\n");
		// Computed once and reused by every action that is written, so they share one class list;
		// for example iconOnly true gives "tool-btn tool-btn--icon" and false gives "tool-btn".
		var toolClass = iconOnly ? "tool-btn tool-btn--icon" : "tool-btn";
		jteOutput.writeContent("\n<button type=\"button\" class=\"");
		jteOutput.setContext("button", "class");
		jteOutput.writeUserContent(toolClass);
		jteOutput.setContext("button", null);
		// The literal suffix extends the shared class list, e.g. "tool-btn playlist-move-to" when
		// iconOnly is false.
		jteOutput.writeContent(" playlist-move-to\"\n       ");
		// The same message is looked up twice, once for title and once for aria-label, so both
		// attributes carry the move-to text even in icon-only mode where no visible label is
		// written.
		var __jte_html_attribute_0 = Messages.t("playlists.move_to");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(__jte_html_attribute_0);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n       ");
		var __jte_html_attribute_1 = Messages.t("playlists.move_to");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
			jteOutput.writeContent(" aria-label=\"");
			jteOutput.setContext("button", "aria-label");
			jteOutput.writeUserContent(__jte_html_attribute_1);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n       ");
		// data-move-id and data-move-name carry the node's id and name on the button itself.
		var __jte_html_attribute_2 = selectedId;
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
			jteOutput.writeContent(" data-move-id=\"");
			jteOutput.setContext("button", "data-move-id");
			jteOutput.writeUserContent(__jte_html_attribute_2);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		// name() is read into three separate attributes across the toolbar, data-move-name,
		// data-chat-ask-label and data-name, each written under its own attribute context.
		var __jte_html_attribute_3 = selectedNode.name();
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_3)) {
			jteOutput.writeContent(" data-move-name=\"");
			jteOutput.setContext("button", "data-move-name");
			jteOutput.writeUserContent(__jte_html_attribute_3);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n    <i class=\"fa-solid fa-folder-tree\"></i>");
		// In icon-only mode the text after the icon is omitted, leaving title and aria-label as
		// the button's only names.
		if (!iconOnly) {
			jteOutput.writeContent(" ");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(Messages.t("playlists.move_to"));
		}
		jteOutput.writeContent("\n</button>\n");
		// The Deezer version scan appears only when the licence check passes and the node is not a
		// folder; both conditions are evaluated on every render.
		if (WebLicenseInfo.canDeezerDownload() && !selectedNode.isFolder()) {
			jteOutput.writeContent("\n");
			jteOutput.writeContent("<button type=\"button\"");
			var __jte_html_attribute_4 = toolClass;
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_4)) {
				jteOutput.writeContent(" class=\"");
				jteOutput.setContext("button", "class");
				jteOutput.writeUserContent(__jte_html_attribute_4);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n       ");
			var __jte_html_attribute_5 = Messages.t("deezer.versions.scan_playlist");
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_5)) {
				jteOutput.writeContent(" title=\"");
				jteOutput.setContext("button", "title");
				jteOutput.writeUserContent(__jte_html_attribute_5);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n       ");
			var __jte_html_attribute_6 = Messages.t("deezer.versions.scan_playlist");
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_6)) {
				jteOutput.writeContent(" aria-label=\"");
				jteOutput.setContext("button", "aria-label");
				jteOutput.writeUserContent(__jte_html_attribute_6);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			// The request URL embeds the id, for example id "42" gives
			// "/deezer/versions/playlist/42?page=0&mode=quality", always asking for page 0 in
			// quality mode.
			jteOutput.writeContent("\n        hx-get=\"/deezer/versions/playlist/");
			jteOutput.setContext("button", "hx-get");
			jteOutput.writeUserContent(selectedId);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("?page=0&mode=quality\"\n        hx-target=\"#deezer-playlist-scan-");
			// The target is built from the same id, so id "42" points at
			// "#deezer-playlist-scan-42"; an element with that id must exist in the page for the
			// response to be swapped in.
			jteOutput.setContext("button", "hx-target");
			jteOutput.writeUserContent(selectedId);
			jteOutput.setContext("button", null);
			// innerHTML replaces only the target's contents, hx-select="unset" stops an hx-select
			// inherited from an ancestor from filtering the response, and hx-disinherit="*" keeps
			// this button's htmx attributes from being inherited by its children.
			jteOutput.writeContent("\"\n        hx-swap=\"innerHTML\"\n        hx-select=\"unset\"\n        hx-disinherit=\"*\">\n    <i class=\"fa-brands fa-deezer\"></i>");
			if (!iconOnly) {
				jteOutput.writeContent(" ");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("deezer.versions.scan_playlist"));
			}
			jteOutput.writeContent("\n</button>\n");
		}
		jteOutput.writeContent("\n");
		// The readiness link is limited to non-folder nodes; its href puts the id in the path,
		// e.g. "/playlists/42/readiness".
		if (!selectedNode.isFolder()) {
			jteOutput.writeContent("\n");
			jteOutput.writeContent("<a class=\"");
			jteOutput.setContext("a", "class");
			jteOutput.writeUserContent(toolClass);
			jteOutput.setContext("a", null);
			jteOutput.writeContent(" playlist-readiness-link\" href=\"/playlists/");
			jteOutput.setContext("a", "href");
			jteOutput.writeUserContent(selectedId);
			jteOutput.setContext("a", null);
			jteOutput.writeContent("/readiness\"\n  ");
			var __jte_html_attribute_7 = Messages.t("playlists.action.readiness");
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_7)) {
				jteOutput.writeContent(" title=\"");
				jteOutput.setContext("a", "title");
				jteOutput.writeUserContent(__jte_html_attribute_7);
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n  ");
			var __jte_html_attribute_8 = Messages.t("playlists.action.readiness");
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_8)) {
				jteOutput.writeContent(" aria-label=\"");
				jteOutput.setContext("a", "aria-label");
				jteOutput.writeUserContent(__jte_html_attribute_8);
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">\n    <i class=\"fa-solid fa-list-check\"></i>");
			if (!iconOnly) {
				jteOutput.writeContent(" ");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(Messages.t("playlists.action.readiness"));
			}
			jteOutput.writeContent("\n</a>\n");
		}
		jteOutput.writeContent("\n");
		// The assistant link is gated on the smart-playlist flag rather than the folder flag, so a
		// folder that is not a smart playlist still gets it.
		if (!selectedNode.isSmartPlaylist()) {
			jteOutput.writeContent("\n");
			jteOutput.writeContent("<a");
			var __jte_html_attribute_9 = toolClass;
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_9)) {
				jteOutput.writeContent(" class=\"");
				jteOutput.setContext("a", "class");
				jteOutput.writeUserContent(__jte_html_attribute_9);
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\"");
			}
			// Here the id is passed as a query parameter, e.g. "/playlists/assistant?playlist=42",
			// unlike the path segment used by the readiness link.
			jteOutput.writeContent(" href=\"/playlists/assistant?playlist=");
			jteOutput.setContext("a", "href");
			jteOutput.writeUserContent(selectedId);
			jteOutput.setContext("a", null);
			jteOutput.writeContent("\"\n  ");
			var __jte_html_attribute_10 = Messages.t("playlists.action.assistant");
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_10)) {
				jteOutput.writeContent(" title=\"");
				jteOutput.setContext("a", "title");
				jteOutput.writeUserContent(__jte_html_attribute_10);
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n  ");
			var __jte_html_attribute_11 = Messages.t("playlists.action.assistant");
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_11)) {
				jteOutput.writeContent(" aria-label=\"");
				jteOutput.setContext("a", "aria-label");
				jteOutput.writeUserContent(__jte_html_attribute_11);
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">\n    <i class=\"fa-solid fa-wand-magic-sparkles\"></i>");
			if (!iconOnly) {
				jteOutput.writeContent(" ");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(Messages.t("playlists.action.assistant"));
			}
			jteOutput.writeContent("\n</a>\n");
		}
		jteOutput.writeContent("\n\n");
		// Ask-in-chat is written for every node kind, with a fixed data-chat-ask-type of
		// "playlist" even when the node is a folder.
		jteOutput.writeContent("<button type=\"button\"");
		var __jte_html_attribute_12 = toolClass;
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_12)) {
			jteOutput.writeContent(" class=\"");
			jteOutput.setContext("button", "class");
			jteOutput.writeUserContent(__jte_html_attribute_12);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n       ");
		var __jte_html_attribute_13 = Messages.t("chat.ask");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_13)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(__jte_html_attribute_13);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n       ");
		var __jte_html_attribute_14 = Messages.t("chat.ask");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_14)) {
			jteOutput.writeContent(" aria-label=\"");
			jteOutput.setContext("button", "aria-label");
			jteOutput.writeUserContent(__jte_html_attribute_14);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		// The bare data-chat-ask attribute marks the button, and the id and name follow as
		// data-chat-ask-id and data-chat-ask-label.
		jteOutput.writeContent("\n        data-chat-ask\n        data-chat-ask-type=\"playlist\"\n       ");
		var __jte_html_attribute_15 = selectedId;
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_15)) {
			jteOutput.writeContent(" data-chat-ask-id=\"");
			jteOutput.setContext("button", "data-chat-ask-id");
			jteOutput.writeUserContent(__jte_html_attribute_15);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n       ");
		var __jte_html_attribute_16 = selectedNode.name();
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_16)) {
			jteOutput.writeContent(" data-chat-ask-label=\"");
			jteOutput.setContext("button", "data-chat-ask-label");
			jteOutput.writeUserContent(__jte_html_attribute_16);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n    <i class=\"fa-solid fa-comments\"></i>");
		if (!iconOnly) {
			jteOutput.writeContent(" ");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(Messages.t("chat.ask"));
		}
		jteOutput.writeContent("\n</button>\n");
		// Delete is offered for non-folder nodes only, and appends " tool-btn--danger" to the
		// shared class list.
		if (!selectedNode.isFolder()) {
			jteOutput.writeContent("\n");
			jteOutput.writeContent("\n<button type=\"button\" class=\"");
			jteOutput.setContext("button", "class");
			jteOutput.writeUserContent(toolClass);
			jteOutput.setContext("button", null);
			jteOutput.writeContent(" tool-btn--danger\"\n       ");
			var __jte_html_attribute_17 = Messages.t("playlists.action.delete");
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_17)) {
				jteOutput.writeContent(" title=\"");
				jteOutput.setContext("button", "title");
				jteOutput.writeUserContent(__jte_html_attribute_17);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n       ");
			var __jte_html_attribute_18 = Messages.t("playlists.action.delete");
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_18)) {
				jteOutput.writeContent(" aria-label=\"");
				jteOutput.setContext("button", "aria-label");
				jteOutput.writeUserContent(__jte_html_attribute_18);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n       ");
			var __jte_html_attribute_19 = selectedId;
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_19)) {
				jteOutput.writeContent(" data-id=\"");
				jteOutput.setContext("button", "data-id");
				jteOutput.writeUserContent(__jte_html_attribute_19);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n       ");
			var __jte_html_attribute_20 = selectedNode.name();
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_20)) {
				jteOutput.writeContent(" data-name=\"");
				jteOutput.setContext("button", "data-name");
				jteOutput.writeUserContent(__jte_html_attribute_20);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			// The inline handler reads the id and name back from the data-id and data-name
			// attributes written above, so neither value appears inside the script text itself.
			jteOutput.writeContent("\n        onclick=\"confirmDeletePlaylist(this.dataset.id, this.dataset.name)\">\n    <i class=\"fa-solid fa-trash\"></i>");
			if (!iconOnly) {
				jteOutput.writeContent(" ");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("playlists.action.delete"));
			}
			jteOutput.writeContent("\n</button>\n");
		}
		jteOutput.writeContent("\n");
	}
	/**
	 * Reads "selectedNode", "selectedId" and "iconOnly" from the map by name; iconOnly is unboxed
	 * from the stored object, so a missing entry throws NullPointerException and a non-Boolean
	 * throws ClassCastException.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		PlaylistTreeNode selectedNode = (PlaylistTreeNode)params.get("selectedNode");
		String selectedId = (String)params.get("selectedId");
		boolean iconOnly = (boolean)params.get("iconOnly");
		render(jteOutput, jteHtmlInterceptor, selectedNode, selectedId, iconOnly);
	}
}
