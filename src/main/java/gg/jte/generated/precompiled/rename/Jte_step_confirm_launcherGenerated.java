package gg.jte.generated.precompiled.rename;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.write.Collision;
import fr.zalritia.diggo.lib.write.MoveOperation;
import fr.zalritia.diggo.lib.write.MovePlan;
import fr.zalritia.diggo.lib.write.SkippedTrack;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.List;
import java.util.Map;

/**
 * The rename confirm step reached from a launcher (start=confirm): the template and root that
 * produced the plan, the confirm detail (_fragment_confirm), and the apply form (POST
 * /cleanup/rename/apply) beside the button that goes back to edit the template.
 */
@SuppressWarnings("unchecked")
public final class Jte_step_confirm_launcherGenerated {
	public static final String JTE_NAME = "rename/_step_confirm_launcher.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,21,21,22,22,24,24,26,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, MovePlan plan, int skippedCount, List<MoveOperation> sampleMoves, List<SkippedTrack> sampleSkipped, List<Collision> sampleCollisions, Map<String, String> trackLabels, String template, String rootDir, int moreMoves, int moreCollisions) {
		jteOutput.writeContent("\n<section class=\"rename-step rename-step-confirm\">\n    <p><span class=\"rename-config-label\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("rename.template_label"));
		jteOutput.writeContent("</span> <code>");
		jteOutput.setContext("code", null);
		jteOutput.writeUserContent(template);
		jteOutput.writeContent("</code> <span class=\"rename-config-label\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("rename.root_label"));
		jteOutput.writeContent("</span> <code>");
		jteOutput.setContext("code", null);
		jteOutput.writeUserContent(rootDir);
		jteOutput.writeContent("</code></p>\n    ");
		Jte_fragment_confirmGenerated.render(jteOutput, jteHtmlInterceptor, plan, skippedCount, sampleMoves, sampleSkipped, sampleCollisions, trackLabels, moreMoves, moreCollisions);
		jteOutput.writeContent("\n    <div class=\"form-actions\">\n");
		if (plan.isClean() && !plan.moves().isEmpty()) {
			jteOutput.writeContent("        <form method=\"post\" action=\"/cleanup/rename/apply\" hx-boost=\"false\">\n            <button type=\"submit\" class=\"btn-primary\"><i class=\"fa-solid fa-file-signature\" aria-hidden=\"true\"></i> ");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(Messages.t("rename.files_heading"));
			jteOutput.writeContent("</button>\n        </form>\n");
		}
		jteOutput.writeContent("        <form method=\"post\" action=\"/cleanup/rename/reset\" hx-boost=\"false\">\n            <button type=\"submit\" class=\"btn-secondary\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("rename.edit_template_root"));
		jteOutput.writeContent("</button>\n        </form>\n    </div>\n</section>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (MovePlan)params.get("plan"), (int)params.getOrDefault("skippedCount", 0), (List<MoveOperation>)params.getOrDefault("sampleMoves", List.of()), (List<SkippedTrack>)params.getOrDefault("sampleSkipped", List.of()), (List<Collision>)params.getOrDefault("sampleCollisions", List.of()), (Map<String, String>)params.getOrDefault("trackLabels", Map.of()), (String)params.getOrDefault("template", ""), (String)params.getOrDefault("rootDir", ""), (int)params.getOrDefault("moreMoves", 0), (int)params.getOrDefault("moreCollisions", 0));
	}
}
