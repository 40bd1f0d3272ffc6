/*
 * Writes one translated greeting line formatted with the track count and escaped as HTML content.
 */
package gg.jte.generated.precompiled;

import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

public final class Jte_hello_fragmentGenerated {
	public static final String JTE_NAME = "_hello_fragment.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,3,3,3,4,0,0,1,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, long trackCount) {
		jteOutput.writeContent("\n");
		jteOutput.setContext("html", null);
		jteOutput.writeUserContent(Messages.t("hello.htmx", trackCount));
		jteOutput.writeContent("\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// The cast to Long and unboxing into a long mean the map must hold a Long under
		// trackCount; a missing key throws NullPointerException and an Integer throws
		// ClassCastException.
		Long trackCount = (Long)params.get("trackCount");
		render(jteOutput, jteHtmlInterceptor, trackCount);
	}
}
