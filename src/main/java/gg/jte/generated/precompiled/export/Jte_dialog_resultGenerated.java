/*
 * Writes the post-export result fragment to a jte HTML output. Every caller value goes through
 * writeUserContent after setContext names its tag or attribute, so jte can escape it for that
 * spot. renderMap unpacks a parameter map, fills defaults and delegates to render.
 */
package gg.jte.generated.precompiled.export;

import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.List;
import java.util.Map;

/**
 * The export dialog after the export: the success message, the written folder with a button that
 * opens it (POST /export/open-dir with its destDir), and the titles skipped for a missing file.
 */
@SuppressWarnings("unchecked")
public final class Jte_dialog_resultGenerated {
	public static final String JTE_NAME = "export/_dialog_result.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,15,15,16,16,18,18,20,20,22,0,0,0};
	/**
	 * Writes, in this order: the success paragraph, the path, and the open-folder button. The
	 * missing block follows only for a positive count. The summary's number comes from
	 * missingCount and the list items from missingTitles. Nothing ties the two together, so a
	 * count of 3 with two titles shows "3" above two items.
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, String successMessage, String path, String destDir, int missingCount, List<String> missingTitles) {
		jteOutput.writeContent("\n<p class=\"flash flash-success\">");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(successMessage);
		jteOutput.writeContent("</p>\n<p><code>");
		jteOutput.setContext("code", null);
		jteOutput.writeUserContent(path);
		jteOutput.writeContent("</code></p>\n<button type=\"button\" class=\"btn-secondary\" hx-post=\"/export/open-dir\" hx-vals='{\"destDir\": ");
		jteOutput.setContext("button", "hx-vals");
		// destDir is JSON-escaped and wrapped in double quotes, so the single-quoted hx-vals holds
		// {"destDir": "..."} as a JSON string. writeUserContent then escapes it again for the
		// hx-vals attribute.
		jteOutput.writeUserContent("\"" + fr.zalritia.diggo.lib.web.CueDataJson.jsonEscape(destDir) + "\"");
		jteOutput.setContext("button", null);
		jteOutput.writeContent("}' hx-swap=\"none\"><i class=\"fa-solid fa-folder-open\" aria-hidden=\"true\"></i> ");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("common.open_folder"));
		jteOutput.writeContent("</button>\n");
		// Only this branch reads missingTitles, so the list must be non-null whenever missingCount
		// is above zero. With a count of 0 no details element is written at all.
		if (missingCount > 0) {
			jteOutput.writeContent("<details class=\"export-missing\">\n    <summary>");
			jteOutput.setContext("summary", null);
			jteOutput.writeUserContent(Messages.t("export.missing_skipped", missingCount));
			jteOutput.writeContent("</summary>\n    <ul>\n");
			for (String title : missingTitles) {
				jteOutput.writeContent("        <li>");
				jteOutput.setContext("li", null);
				jteOutput.writeUserContent(title);
				jteOutput.writeContent("</li>\n");
			}
			jteOutput.writeContent("    </ul>\n</details>\n");
		}
		jteOutput.writeContent("<div class=\"form-actions\"><button type=\"button\" class=\"btn-primary\" onclick=\"this.closest('dialog').close()\">OK</button></div>\n");
	}
	/**
	 * Absent keys fall back to "", 0 and an empty list. The (int) cast unboxes an Integer, so a
	 * value of another type throws ClassCastException.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (String)params.getOrDefault("successMessage", ""), (String)params.getOrDefault("path", ""), (String)params.getOrDefault("destDir", ""), (int)params.getOrDefault("missingCount", 0), (List<String>)params.getOrDefault("missingTitles", List.of()));
	}
}
