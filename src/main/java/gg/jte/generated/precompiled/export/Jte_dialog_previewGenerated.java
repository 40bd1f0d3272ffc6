/*
 * Writes the export dialog body as a fragment with no layout around it; its form swaps its
 * response back into #export-dialog-body. render escapes each caller-supplied string for the tag
 * or attribute it lands in and loops over missingTracks to list them. It then picks between a
 * plain submit button and the gated action from Jte_gated_actionGenerated, depending on
 * actionLocked. renderMap maps a parameter map onto render's arguments, filling defaults for most
 * of them.
 */
package gg.jte.generated.precompiled.export;

import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.List;
import java.util.Map;

/**
 * The playlist export dialog body (swapped into #export-dialog-body): playlist name, track count
 * and estimated size, the tracks whose files are missing (they are skipped), and the form posting
 * destDir and playlistName to the export URL; a licence-locked export shows the gated action.
 */
@SuppressWarnings("unchecked")
public final class Jte_dialog_previewGenerated {
	public static final String JTE_NAME = "export/_dialog_preview.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,0,0,0,0,0,0,0,0,18,18,19,19,21,21,23,23,25,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, String title, String postUrl, String playlistName, int trackCount, String estimatedSize, List<Track> missingTracks, String missingBadge, String destDir, String primaryLabel, boolean actionLocked) {
		jteOutput.writeContent("\n<h2>");
		jteOutput.setContext("h2", null);
		jteOutput.writeUserContent(title);
		jteOutput.writeContent("</h2>\n<p class=\"export-summary\"><strong>");
		jteOutput.setContext("strong", null);
		jteOutput.writeUserContent(playlistName);
		jteOutput.writeContent("</strong> · ");
		// Once the strong element closes, the context goes back to p, so the count and size are
		// escaped as paragraph text.
		jteOutput.setContext("p", null);
		// trackCount is passed as an argument to the tracks.n_tracks message rather than
		// concatenated into it.
		jteOutput.writeUserContent(Messages.t("tracks.n_tracks", trackCount));
		jteOutput.writeContent(" · ");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(estimatedSize);
		jteOutput.writeContent("</p>\n");
		// A null or empty list writes no details block at all.
		if (missingTracks != null && !missingTracks.isEmpty()) {
			jteOutput.writeContent("<details class=\"export-missing\">\n    <summary><span class=\"badge badge-warn\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(missingBadge);
			jteOutput.writeContent("</span></summary>\n    <ul>\n");
			for (Track t : missingTracks) {
				jteOutput.writeContent("        <li>");
				jteOutput.setContext("li", null);
				// A null artist drops the name and the dash, and a null title becomes empty. For
				// example, a null artist with title "Intro" writes "Intro", and both null write an
				// empty item.
				jteOutput.writeUserContent((t.artist() == null ? "" : t.artist().name() + " — ") + (t.title() == null ? "" : t.title()));
				jteOutput.writeContent("</li>\n");
			}
			jteOutput.writeContent("    </ul>\n</details>\n");
		}
		jteOutput.writeContent("<form method=\"post\" action=\"");
		jteOutput.setContext("form", "action");
		// postUrl fills both action and hx-post, so the form posts to the same URL with or without
		// htmx. The htmx response replaces the inner HTML of #export-dialog-body.
		jteOutput.writeUserContent(postUrl);
		jteOutput.setContext("form", null);
		jteOutput.writeContent("\" hx-post=\"");
		jteOutput.setContext("form", "hx-post");
		jteOutput.writeUserContent(postUrl);
		jteOutput.setContext("form", null);
		jteOutput.writeContent("\" hx-target=\"#export-dialog-body\" hx-swap=\"innerHTML\" hx-select=\"unset\">\n    <input type=\"hidden\" name=\"playlistName\" value=\"");
		jteOutput.setContext("input", "value");
		// playlistName is written again, this time escaped as an attribute value, so it is posted
		// back with the form.
		jteOutput.writeUserContent(playlistName);
		jteOutput.setContext("input", null);
		jteOutput.writeContent("\">\n    <label class=\"field-row\"><span>");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("common.path"));
		jteOutput.writeContent("</span>\n        <input class=\"field-input\" type=\"text\" name=\"destDir\" required value=\"");
		jteOutput.setContext("input", "value");
		// destDir pre-fills the required path field; the browser will not submit the form while
		// the field is empty.
		jteOutput.writeUserContent(destDir);
		jteOutput.setContext("input", null);
		jteOutput.writeContent("\" data-folder-picker></label>\n    <div class=\"form-actions\">\n");
		if (actionLocked) {
			// When locked, the gated action gets primaryLabel and the same btn-primary class in
			// place of the submit button.
			gg.jte.generated.precompiled.license.Jte_gated_actionGenerated.render(jteOutput, jteHtmlInterceptor, primaryLabel, "btn-primary");
		} else {
			jteOutput.writeContent("        <button type=\"submit\" class=\"btn-primary\">");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(primaryLabel);
			jteOutput.writeContent("</button>\n");
		}
		jteOutput.writeContent("    </div>\n</form>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// title, postUrl and playlistName have no default and become null when missing. The (int)
		// and (boolean) casts unbox the stored value, so those entries must hold an Integer and a
		// Boolean; a key present with a null value fails at unboxing instead of taking the
		// default.
		render(jteOutput, jteHtmlInterceptor, (String)params.get("title"), (String)params.get("postUrl"), (String)params.get("playlistName"), (int)params.getOrDefault("trackCount", 0), (String)params.getOrDefault("estimatedSize", ""), (List<Track>)params.getOrDefault("missingTracks", List.of()), (String)params.getOrDefault("missingBadge", ""), (String)params.getOrDefault("destDir", ""), (String)params.getOrDefault("primaryLabel", ""), (boolean)params.getOrDefault("actionLocked", false));
	}
}
