/*
 * Renders the rename page inside the shared layout and shows exactly one step panel under the
 * sub-page header. The panel is chosen in a fixed order. The confirm-launcher panel comes first,
 * then the collisions panel, and both need a non-null plan. Next come the plan and review panels,
 * chosen by step. Any other step, null included, gets the result panel. Each panel receives only
 * the parameters it needs, so most arguments go unused on a given request.
 */
package gg.jte.generated.precompiled.rename;

public final class JteindexGenerated {
	public static final String JTE_NAME = "rename/index.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,5,6,7,8,9,10,0,0,0,0,0,0,32,32,32,34,34,36,36,37,47,48,48,49,49,50,50,51,51,52,52,53,68,69,69,70,70,71,71,73,73,73,74,0,0,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, fr.zalritia.diggo.lib.web.RenameSessionService.RenameStep step, fr.zalritia.diggo.lib.write.MovePlan plan, fr.zalritia.diggo.lib.write.apply.MoveReport result, java.lang.String template, java.lang.String rootDir, java.lang.String errorMsg, java.lang.String lastError, fr.zalritia.diggo.lib.write.apply.DriftCheck lastDrift, int skippedCount, boolean saved, fr.zalritia.diggo.lib.web.RenameTemplatePreview preview, java.util.List<fr.zalritia.diggo.lib.write.MoveOperation> sampleMoves, java.util.List<fr.zalritia.diggo.lib.write.SkippedTrack> sampleSkipped, java.util.List<fr.zalritia.diggo.lib.write.Collision> sampleCollisions, java.util.Map<java.lang.String,java.lang.String> trackLabels, int moreMoves, int moreCollisions, boolean confirmLauncher, boolean collisionMode) {
		jteOutput.writeContent("\n");
		// The page body is passed to the layout as an HtmlContent, whose writeTo holds all the
		// page markup, together with the page.rename title text and false.
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, fr.zalritia.diggo.lib.web.Messages.t("page.rename"), new gg.jte.html.HtmlContent() {
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<div class=\"rename-page stats-page\">\n    ");
				gg.jte.generated.precompiled.cleanup.Jte_subpage_headerGenerated.render(jteOutput, jteHtmlInterceptor, fr.zalritia.diggo.lib.web.Messages.t("rename.files_heading"));
				jteOutput.writeContent("\n\n    ");
				// confirmLauncher wins when both flags are true. With a null plan both flags are
				// ignored, so the step-based panels render instead of a panel that would receive a
				// null plan.
				if (confirmLauncher && plan != null) {
					jteOutput.writeContent("\n    ");
					gg.jte.generated.precompiled.rename.Jte_step_confirm_launcherGenerated.render(jteOutput, jteHtmlInterceptor, plan, skippedCount, sampleMoves, sampleSkipped, sampleCollisions, trackLabels, template, rootDir, moreMoves, moreCollisions);
					jteOutput.writeContent("\n    ");
				} else if (collisionMode && plan != null) {
					jteOutput.writeContent("\n    ");
					gg.jte.generated.precompiled.rename.Jte_step_collisionsGenerated.render(jteOutput, jteHtmlInterceptor, plan);
					jteOutput.writeContent("\n    ");
				} else if (step == fr.zalritia.diggo.lib.web.RenameSessionService.RenameStep.PLAN) {
					jteOutput.writeContent("\n    ");
					gg.jte.generated.precompiled.rename.Jte_step_planGenerated.render(jteOutput, jteHtmlInterceptor, template, rootDir, errorMsg, saved, preview);
					jteOutput.writeContent("\n    ");
				} else if (step == fr.zalritia.diggo.lib.web.RenameSessionService.RenameStep.REVIEW) {
					jteOutput.writeContent("\n    ");
					gg.jte.generated.precompiled.rename.Jte_step_reviewGenerated.render(jteOutput, jteHtmlInterceptor, plan, skippedCount, errorMsg, lastError, lastDrift, template, rootDir, saved, preview, sampleMoves, sampleSkipped, sampleCollisions, trackLabels, moreMoves, moreCollisions);
					jteOutput.writeContent("\n    ");
				} else {
					jteOutput.writeContent("\n    ");
					gg.jte.generated.precompiled.rename.Jte_step_resultGenerated.render(jteOutput, jteHtmlInterceptor, step, result);
					jteOutput.writeContent("\n    ");
				}
				jteOutput.writeContent("\n</div>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		// Every key is read with plain get. A missing int or boolean key, such as skippedCount,
		// saved, moreMoves, moreCollisions, confirmLauncher or collisionMode, throws
		// NullPointerException on unboxing. A missing object key simply passes null.
		render(jteOutput, jteHtmlInterceptor, (fr.zalritia.diggo.lib.web.RenameSessionService.RenameStep)params.get("step"), (fr.zalritia.diggo.lib.write.MovePlan)params.get("plan"), (fr.zalritia.diggo.lib.write.apply.MoveReport)params.get("result"), (java.lang.String)params.get("template"), (java.lang.String)params.get("rootDir"), (java.lang.String)params.get("errorMsg"), (java.lang.String)params.get("lastError"), (fr.zalritia.diggo.lib.write.apply.DriftCheck)params.get("lastDrift"), (int)params.get("skippedCount"), (boolean)params.get("saved"), (fr.zalritia.diggo.lib.web.RenameTemplatePreview)params.get("preview"), (java.util.List<fr.zalritia.diggo.lib.write.MoveOperation>)params.get("sampleMoves"), (java.util.List<fr.zalritia.diggo.lib.write.SkippedTrack>)params.get("sampleSkipped"), (java.util.List<fr.zalritia.diggo.lib.write.Collision>)params.get("sampleCollisions"), (java.util.Map<java.lang.String,java.lang.String>)params.get("trackLabels"), (int)params.get("moreMoves"), (int)params.get("moreCollisions"), (boolean)params.get("confirmLauncher"), (boolean)params.get("collisionMode"));
	}
}
