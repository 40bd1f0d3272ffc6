package gg.jte.generated.precompiled.rename;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.write.Collision;
import fr.zalritia.diggo.lib.write.MoveOperation;
import fr.zalritia.diggo.lib.write.MovePlan;
import fr.zalritia.diggo.lib.write.SkipReason;
import fr.zalritia.diggo.lib.write.SkippedTrack;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The detail under the rename confirm summary (GET /cleanup/rename/confirm-detail): the sample
 * moves, the sample skipped tracks grouped by reason and the sample collisions, each through its
 * own fragment, with how many more of each the plan holds.
 */
@SuppressWarnings("unchecked")
public final class Jte_fragment_confirmGenerated {
	public static final String JTE_NAME = "rename/_fragment_confirm.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,5,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,24,24,25,25,27,27,29,29,31,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, MovePlan plan, int skippedCount, List<MoveOperation> sampleMoves, List<SkippedTrack> sampleSkipped, List<Collision> sampleCollisions, Map<String, String> trackLabels, int moreMoves, int moreCollisions) {
		jteOutput.writeContent("\n<div class=\"rename-confirm-detail\" id=\"rename-confirm-detail\">\n    <p class=\"stat-category-count\">");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(Messages.t("tracks.n_tracks", plan.moves().size()) + " · " + Messages.t("tracks.skipped") + " " + skippedCount);
		jteOutput.writeContent("</p>\n");
		if (!sampleMoves.isEmpty()) {
			Jte_fragment_movesGenerated.render(jteOutput, jteHtmlInterceptor, sampleMoves, sampleMoves.size() + moreMoves, sampleMoves.size());
		}
		if (!sampleSkipped.isEmpty()) {
			Map<SkipReason, List<SkippedTrack>> grouped = new LinkedHashMap<>();
			for (SkippedTrack s : sampleSkipped) {
				grouped.computeIfAbsent(s.reason(), r -> new ArrayList<>()).add(s);
			}
			Jte_fragment_skippedGenerated.render(jteOutput, jteHtmlInterceptor, grouped, skippedCount);
		}
		if (!sampleCollisions.isEmpty()) {
			Jte_fragment_collisionsGenerated.render(jteOutput, jteHtmlInterceptor, sampleCollisions);
			if (moreCollisions > 0) {
				jteOutput.writeContent("    <p class=\"settings-hint\">+");
				jteOutput.writeUserContent(moreCollisions);
				jteOutput.writeContent("</p>\n");
			}
		}
		jteOutput.writeContent("</div>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (MovePlan)params.get("plan"), (int)params.getOrDefault("skippedCount", 0), (List<MoveOperation>)params.getOrDefault("sampleMoves", List.of()), (List<SkippedTrack>)params.getOrDefault("sampleSkipped", List.of()), (List<Collision>)params.getOrDefault("sampleCollisions", List.of()), (Map<String, String>)params.getOrDefault("trackLabels", Map.of()), (int)params.getOrDefault("moreMoves", 0), (int)params.getOrDefault("moreCollisions", 0));
	}
}
