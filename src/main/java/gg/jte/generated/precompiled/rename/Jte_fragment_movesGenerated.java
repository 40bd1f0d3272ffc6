package gg.jte.generated.precompiled.rename;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.write.MoveOperation;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.List;
import java.util.Map;

/**
 * The planned moves of the review step (GET /cleanup/rename/review/moves): the first limit moves
 * as title, current path and new path, then how many more the plan holds.
 */
@SuppressWarnings("unchecked")
public final class Jte_fragment_movesGenerated {
	public static final String JTE_NAME = "rename/_fragment_moves.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,16,16,17,17,19,19,21,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, List<MoveOperation> moves, int total, int limit) {
		jteOutput.writeContent("\n<table class=\"rename-moves cleanup-list\">\n    <thead><tr><th>");
		jteOutput.setContext("th", null);
		jteOutput.writeUserContent(Messages.t("common.track"));
		jteOutput.writeContent("</th><th>");
		jteOutput.setContext("th", null);
		jteOutput.writeUserContent(Messages.t("cleanup.col.current_path"));
		jteOutput.writeContent("</th><th>");
		jteOutput.setContext("th", null);
		jteOutput.writeUserContent(Messages.t("cleanup.col.target_path"));
		jteOutput.writeContent("</th></tr></thead>\n    <tbody>\n");
		for (MoveOperation move : moves) {
			jteOutput.writeContent("        <tr><td><a href=\"/tracks/");
			jteOutput.setContext("a", "href");
			jteOutput.writeUserContent(move.trackId());
			jteOutput.setContext("a", null);
			jteOutput.writeContent("\">");
			jteOutput.setContext("a", null);
			jteOutput.writeUserContent((move.artist() == null ? "" : move.artist() + " — ") + (move.title() == null ? "" : move.title()));
			jteOutput.writeContent("</a></td><td><code>");
			jteOutput.setContext("code", null);
			jteOutput.writeUserContent(String.valueOf(move.source()));
			jteOutput.writeContent("</code></td><td><code>");
			jteOutput.setContext("code", null);
			jteOutput.writeUserContent(String.valueOf(move.target()));
			jteOutput.writeContent("</code></td></tr>\n");
		}
		jteOutput.writeContent("    </tbody>\n</table>\n");
		if (total > moves.size()) {
			jteOutput.writeContent("<p class=\"settings-hint\">+");
			jteOutput.writeUserContent(total - moves.size());
			jteOutput.writeContent("</p>\n");
		}
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (List<MoveOperation>)params.getOrDefault("moves", List.of()), (int)params.getOrDefault("total", 0), (int)params.getOrDefault("limit", 20));
	}
}
