/*
 * Renders the list of recorded rename applies as a div with id rename-undo-list. An empty list
 * gives a single hint paragraph. Otherwise each entry gives one list item. An item's manifest name
 * is the last path element of entry.file(). It is used twice: URL-encoded in the download link and
 * as-is in the hidden appliedManifest field, so both actions refer to the same file.
 */
package gg.jte.generated.precompiled.rename;

import fr.zalritia.diggo.core.RenameHistoryEntry;
import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.List;
import java.util.Map;

/**
 * Every recorded rename apply (GET /cleanup/rename/undo): when, how many moves, a download link
 * for its manifest (/cleanup/rename/history/{file}) and an undo form posting appliedManifest to
 * /cleanup/rename/undo.
 */
@SuppressWarnings("unchecked")
public final class Jte_undo_listGenerated {
	public static final String JTE_NAME = "rename/_undo_list.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,17,17,18,18,20,20,22,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, List<RenameHistoryEntry> entries) {
		jteOutput.writeContent("\n<div class=\"rename-undo-list\" id=\"rename-undo-list\">\n");
		// An empty list closes the div and returns here, so an empty ul is never written.
		if (entries.isEmpty()) {
			jteOutput.writeContent("    <p class=\"settings-hint\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("common.no_match"));
			jteOutput.writeContent("</p>\n</div>\n");
			return;
		}
		jteOutput.writeContent("    <ul>\n");
		for (RenameHistoryEntry entry : entries) {
			String name = entry.file().getFileName().toString();
			jteOutput.writeContent("        <li><span>");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(String.valueOf(entry.appliedAt()));
			jteOutput.writeContent("</span> · <span>");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(Messages.t("tracks.n_tracks", entry.moveCount()));
			jteOutput.writeContent("</span>\n            <a href=\"/cleanup/rename/history/");
			jteOutput.setContext("a", "href");
			// URLEncoder uses form encoding, so a space in the name becomes + rather than %20. The
			// href context set just before still applies attribute escaping to the encoded text.
			jteOutput.writeUserContent(java.net.URLEncoder.encode(name, java.nio.charset.StandardCharsets.UTF_8));
			jteOutput.setContext("a", null);
			jteOutput.writeContent("\" class=\"btn-pencil\" hx-boost=\"false\"><i class=\"fa-solid fa-download\" aria-hidden=\"true\"></i></a>\n            <form method=\"post\" action=\"/cleanup/rename/undo\" hx-boost=\"false\" class=\"rename-undo-form\">\n                <input type=\"hidden\" name=\"appliedManifest\" value=\"");
			jteOutput.setContext("input", "value");
			jteOutput.writeUserContent(name);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\">\n                <button type=\"submit\" class=\"btn-secondary\"><i class=\"fa-solid fa-rotate-left\" aria-hidden=\"true\"></i></button>\n            </form>\n        </li>\n");
		}
		jteOutput.writeContent("    </ul>\n</div>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// A missing entries key falls back to an empty list, which renders the hint. A value that
		// is not a List throws ClassCastException at this cast.
		render(jteOutput, jteHtmlInterceptor, (List<RenameHistoryEntry>)params.getOrDefault("entries", List.of()));
	}
}
