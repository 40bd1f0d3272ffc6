package gg.jte.generated.precompiled.rename;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.write.SkipReason;
import fr.zalritia.diggo.lib.write.SkippedTrack;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The skipped tracks of the review step (GET /cleanup/rename/review/skipped), grouped by reason
 * (rename.skip.&lt;reason&gt;) in the order the handler built, each group a details block listing
 * the titles with their detail.
 */
@SuppressWarnings("unchecked")
public final class Jte_fragment_skippedGenerated {
	public static final String JTE_NAME = "rename/_fragment_skipped.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,20,20,21,21,23,23,25,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<SkipReason, List<SkippedTrack>> grouped, int total) {
		jteOutput.writeContent("\n<div class=\"rename-skipped\" data-total=\"");
		jteOutput.setContext("div", "data-total");
		jteOutput.writeUserContent(total);
		jteOutput.setContext("div", null);
		jteOutput.writeContent("\">\n");
		for (Map.Entry<SkipReason, List<SkippedTrack>> group : grouped.entrySet()) {
			jteOutput.writeContent("    <details class=\"rename-skip-group\">\n        <summary>");
			jteOutput.setContext("summary", null);
			jteOutput.writeUserContent(Messages.t("rename.skip." + group.getKey().name().toLowerCase(Locale.ROOT)) + " (" + group.getValue().size() + ")");
			jteOutput.writeContent("</summary>\n        <ul>\n");
			for (SkippedTrack s : group.getValue()) {
				jteOutput.writeContent("            <li><a href=\"/tracks/");
				jteOutput.setContext("a", "href");
				jteOutput.writeUserContent(s.trackId());
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(s.title() == null || s.title().isBlank() ? Messages.t("rename.no_title") : s.title());
				jteOutput.writeContent("</a>");
				if (s.detail() != null && !s.detail().isBlank()) {
					jteOutput.writeContent(" <span class=\"settings-hint\">");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(s.detail());
					jteOutput.writeContent("</span>");
				}
				jteOutput.writeContent("</li>\n");
			}
			jteOutput.writeContent("        </ul>\n    </details>\n");
		}
		jteOutput.writeContent("</div>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (Map<SkipReason, List<SkippedTrack>>)params.getOrDefault("grouped", Map.of()), (int)params.getOrDefault("total", 0));
	}
}
