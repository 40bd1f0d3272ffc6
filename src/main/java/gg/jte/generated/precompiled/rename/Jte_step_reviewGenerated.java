/*
 * Renders the rename review step: error alerts, drift entries, and the template form, which is
 * always present. When a plan exists, the step adds three lazily loaded summaries and the action
 * forms. Without a plan the section closes right after the form. renderMap fills defaults and
 * delegates.
 */
package gg.jte.generated.precompiled.rename;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.RenameTemplatePreview;
import fr.zalritia.diggo.lib.write.Collision;
import fr.zalritia.diggo.lib.write.MoveOperation;
import fr.zalritia.diggo.lib.write.MovePlan;
import fr.zalritia.diggo.lib.write.SkippedTrack;
import fr.zalritia.diggo.lib.write.apply.DriftCheck;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.List;
import java.util.Map;

/**
 * The rename review step: the last apply's error and drift, the template form, the plan's counts
 * with the moves, skipped tracks and collisions loaded on demand from /cleanup/rename/review/*,
 * and the apply form (POST /cleanup/rename/apply) when the plan is clean.
 */
@SuppressWarnings("unchecked")
public final class Jte_step_reviewGenerated {
	public static final String JTE_NAME = "rename/_step_review.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,5,6,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,23,23,24,24,26,26,28,28,30,0,0,0};
	/**
	 * Output runs in a fixed order: alerts, drift, config form, then the plan-dependent part. That
	 * order lets a null plan return early and still leave a well-formed section.
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, MovePlan plan, int skippedCount, String errorMsg, String lastError, DriftCheck lastDrift, String template, String rootDir, boolean saved, RenameTemplatePreview preview, List<MoveOperation> sampleMoves, List<SkippedTrack> sampleSkipped, List<Collision> sampleCollisions, Map<String, String> trackLabels, int moreMoves, int moreCollisions) {
		jteOutput.writeContent("\n<section class=\"rename-step rename-step-review\">\n");
		// The current and the last-apply errors are checked the same way, and null or empty ones
		// are skipped. Two identical messages still produce two alerts.
		for (String error : new String[] {errorMsg, lastError}) {
			if (error != null && !error.isEmpty()) {
				jteOutput.writeContent("    <div class=\"flash-error\" role=\"alert\">");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(error);
				jteOutput.writeContent("</div>\n");
			}
		}
		// Drift is listed only when it exists and is not clean. Each entry is one escaped line,
		// for example "t42 · tag: A → B".
		if (lastDrift != null && !lastDrift.isClean()) {
			jteOutput.writeContent("    <ul class=\"rename-drift\">\n");
			for (var d : lastDrift.entries()) {
				jteOutput.writeContent("        <li>");
				jteOutput.setContext("li", null);
				jteOutput.writeUserContent(d.trackId() + " · " + d.kind() + ": " + d.expected() + " → " + d.actual());
				jteOutput.writeContent("</li>\n");
			}
			jteOutput.writeContent("    </ul>\n");
		}
		jteOutput.writeContent("    ");
		// The config form is written before the plan check, so it appears even when there is no
		// plan yet.
		Jte_config_formGenerated.render(jteOutput, jteHtmlInterceptor, template, rootDir, preview, saved);
		jteOutput.writeContent("\n");
		if (plan == null) {
			jteOutput.writeContent("</section>\n");
			return;
		}
		// Each row pairs a fixed segment with a summary label. The segment is used as both the CSS
		// modifier and the review URL path. With 12 moves, the first label is tracks.n_tracks
		// formatted with 12. The collision label switches to the no-collisions message when the
		// list is empty.
		String[][] sections = {
				{"moves", Messages.t("tracks.n_tracks", plan.moves().size())},
				{"skipped", Messages.t("tracks.skipped") + " " + skippedCount},
				{"collisions", plan.collisions().isEmpty() ? Messages.t("rename.no_collisions") : Messages.t("rename.collisions_blocked") + " " + plan.collisions().size()}};
		for (String[] section : sections) {
			jteOutput.writeContent("    <details class=\"rename-review-");
			// The segments are fixed literals, so writeContent writes them unescaped.
			jteOutput.writeContent(section[0]);
			jteOutput.writeContent("\" hx-get=\"/cleanup/rename/review/");
			jteOutput.writeContent(section[0]);
			// "toggle once" fetches a section's rows on its first open only. "find" targets that
			// details element's own body div, so the three sections never overwrite one another.
			jteOutput.writeContent("\" hx-trigger=\"toggle once\" hx-target=\"find .rename-review-body\" hx-swap=\"innerHTML\" hx-select=\"unset\">\n        <summary>");
			jteOutput.setContext("summary", null);
			jteOutput.writeUserContent(section[1]);
			jteOutput.writeContent("</summary>\n        <div class=\"rename-review-body\"></div>\n    </details>\n");
		}
		jteOutput.writeContent("    <div class=\"form-actions\">\n");
		// Apply is offered only for a clean plan with at least one move. The reset form is always
		// written.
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
	/**
	 * plan uses plain get, so a missing key takes render down the early-return path. The other
	 * keys default to "", 0, false, null or empty collections.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (MovePlan)params.get("plan"), (int)params.getOrDefault("skippedCount", 0), (String)params.getOrDefault("errorMsg", ""), (String)params.getOrDefault("lastError", ""), (DriftCheck)params.getOrDefault("lastDrift", null), (String)params.getOrDefault("template", ""), (String)params.getOrDefault("rootDir", ""), (boolean)params.getOrDefault("saved", false), (RenameTemplatePreview)params.getOrDefault("preview", null), (List<MoveOperation>)params.getOrDefault("sampleMoves", List.of()), (List<SkippedTrack>)params.getOrDefault("sampleSkipped", List.of()), (List<Collision>)params.getOrDefault("sampleCollisions", List.of()), (Map<String, String>)params.getOrDefault("trackLabels", Map.of()), (int)params.getOrDefault("moreMoves", 0), (int)params.getOrDefault("moreCollisions", 0));
	}
}
