package gg.jte.generated.precompiled.rename;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.RenameSessionService;
import fr.zalritia.diggo.lib.write.apply.ApplyFailure;
import fr.zalritia.diggo.lib.write.apply.MoveReport;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

/**
 * The rename result step (after an apply with failures, or an undo): how many files moved, the
 * failures with their phase and message, the drift the check found, and the way back to the
 * template (POST /cleanup/rename/reset). Without a report only the way back is shown.
 */
public final class Jte_step_resultGenerated {
	public static final String JTE_NAME = "rename/_step_result.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,0,0,0,0,0,0,0,0,0,0,0,0,0,18,18,19,19,21,21,23,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, RenameSessionService.RenameStep step, MoveReport result) {
		jteOutput.writeContent("\n<section class=\"rename-step rename-step-result\" data-step=\"");
		jteOutput.setContext("section", "data-step");
		jteOutput.writeUserContent(step == null ? "" : step.name());
		jteOutput.setContext("section", null);
		jteOutput.writeContent("\">\n");
		if (result != null) {
			jteOutput.writeContent("    <p class=\"stat-category-count\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("tracks.n_tracks", result.applied().size()));
			jteOutput.writeContent("</p>\n");
			if (!result.failed().isEmpty()) {
				jteOutput.writeContent("    <ul class=\"rename-failures\">\n");
				for (ApplyFailure f : result.failed()) {
					jteOutput.writeContent("        <li><code>");
					jteOutput.setContext("code", null);
					jteOutput.writeUserContent(String.valueOf(f.source()));
					jteOutput.writeContent("</code> ");
					jteOutput.setContext("li", null);
					jteOutput.writeUserContent(f.phase() + ": " + (f.message() == null ? "" : f.message()));
					jteOutput.writeContent("</li>\n");
				}
				jteOutput.writeContent("    </ul>\n");
			}
			if (result.driftCheck() != null && !result.driftCheck().isClean()) {
				jteOutput.writeContent("    <ul class=\"rename-drift\">\n");
				for (var d : result.driftCheck().entries()) {
					jteOutput.writeContent("        <li>");
					jteOutput.setContext("li", null);
					jteOutput.writeUserContent(d.trackId() + " · " + d.kind() + ": " + d.expected() + " → " + d.actual());
					jteOutput.writeContent("</li>\n");
				}
				jteOutput.writeContent("    </ul>\n");
			}
		}
		jteOutput.writeContent("    <form method=\"post\" action=\"/cleanup/rename/reset\" hx-boost=\"false\">\n        <button type=\"submit\" class=\"btn-secondary\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("rename.edit_template_root"));
		jteOutput.writeContent("</button>\n    </form>\n</section>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (RenameSessionService.RenameStep)params.get("step"), (MoveReport)params.getOrDefault("result", null));
	}
}
