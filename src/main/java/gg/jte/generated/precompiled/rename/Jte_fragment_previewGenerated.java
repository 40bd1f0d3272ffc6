package gg.jte.generated.precompiled.rename;

import fr.zalritia.diggo.lib.web.RenameTemplatePreview;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

/**
 * The live example under the rename template form (div#rename-preview, refreshed from
 * /cleanup/rename/preview): the latest imported track and the path the template gives it, or why
 * it would be skipped. A null preview renders the empty block.
 */
public final class Jte_fragment_previewGenerated {
	public static final String JTE_NAME = "rename/_fragment_preview.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,0,0,0,0,0,14,14,15,15,17,17,19,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, RenameTemplatePreview preview) {
		jteOutput.writeContent("\n<div id=\"rename-preview\" class=\"rename-preview\">\n");
		if (preview != null) {
			if (preview.title() != null) {
				jteOutput.writeContent("    <p class=\"rename-preview-track\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent((preview.artist() == null ? "" : preview.artist() + " — ") + preview.title());
				jteOutput.writeContent(" <span class=\"settings-hint\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(preview.dateAdded() == null ? "" : preview.dateAdded());
				jteOutput.writeContent("</span></p>\n");
			}
			if (preview.examplePath() != null) {
				jteOutput.writeContent("    <code class=\"rename-preview-path\">");
				jteOutput.setContext("code", null);
				jteOutput.writeUserContent(preview.examplePath());
				jteOutput.writeContent("</code>\n");
			} else if (preview.skipDetail() != null) {
				jteOutput.writeContent("    <p class=\"rename-preview-skip\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(preview.skipDetail());
				jteOutput.writeContent("</p>\n");
			}
		}
		jteOutput.writeContent("</div>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (RenameTemplatePreview)params.get("preview"));
	}
}
