/*
 * Renders a row of cleanup tool buttons inside a cleanup-page-tools div, drawing each action in
 * list order through the tool button renderer.
 */
package gg.jte.generated.precompiled.cleanup;

import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public final class Jte_page_toolsGenerated {
	public static final String JTE_NAME = "cleanup/_page_tools.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,5,5,7,7,8,8,9,9,11,11,12,0,0,3,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, List<fr.zalritia.diggo.lib.web.ToolAction> tools) {
		jteOutput.writeContent("\n");
		// A null or empty list writes no wrapper div, only the two newlines, so no empty container
		// appears.
		if (tools != null && !tools.isEmpty()) {
			jteOutput.writeContent("\n<div class=\"cleanup-page-tools\">\n    ");
			for (var action : tools) {
				jteOutput.writeContent("\n    ");
				gg.jte.generated.precompiled.cleanup.Jte_tool_buttonGenerated.render(jteOutput, jteHtmlInterceptor, action);
				jteOutput.writeContent("\n    ");
			}
			jteOutput.writeContent("\n</div>\n");
		}
		jteOutput.writeContent("\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// tools has no default, and a missing key is covered by the null check in render.
		render(jteOutput, jteHtmlInterceptor, (List<fr.zalritia.diggo.lib.web.ToolAction>)params.get("tools"));
	}
}
