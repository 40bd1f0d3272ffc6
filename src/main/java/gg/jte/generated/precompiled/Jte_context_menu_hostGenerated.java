/*
 * Writes two hidden, empty containers with fixed ids, one for the context menu and one for its
 * playlist picker; there are no parameters, so the map passed to renderMap is ignored.
 */
package gg.jte.generated.precompiled;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

public final class Jte_context_menu_hostGenerated {
	public static final String JTE_NAME = "_context_menu_host.jte";
	public static final int[] JTE_LINE_INFO = {2,0,0,0,0,0,0,2,0,0,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor) {
		jteOutput.writeContent("<div id=\"diggo-context-menu\" class=\"diggo-cm\" hidden role=\"menu\" aria-hidden=\"true\"></div>\n<div id=\"diggo-cm-playlist-picker\" class=\"diggo-cm-picker-host\" hidden></div>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor);
	}
}
