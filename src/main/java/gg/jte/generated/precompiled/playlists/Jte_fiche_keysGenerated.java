/*
 * Renders a playlist's key section: a localized heading and a Camelot wheel drawn by
 * CamelotWheelSvg in DISPLAY mode from stats.camelotCounts(), with the same localized label passed
 * as its last argument.
 */
package gg.jte.generated.precompiled.playlists;

import fr.zalritia.diggo.core.PlaylistStats;
import fr.zalritia.diggo.lib.stats.CamelotWheelSvg;
import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;
import java.util.Set;

public final class Jte_fiche_keysGenerated {
	public static final String JTE_NAME = "playlists/_fiche_keys.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,0,0,0,0,0,0,8,8,8,10,10,13,0,0,5,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, PlaylistStats stats) {
		jteOutput.writeContent("\n<div class=\"playlist-fiche-keys\">\n    <h3 class=\"detail-section-title\">");
		jteOutput.setContext("h3", null);
		jteOutput.writeUserContent(Messages.t("playlists.stats.keys"));
		jteOutput.writeContent("</h3>\n    <div class=\"camelot-wheel-host camelot-heat-wheel\">\n        ");
		// writeUnsafeContent emits the returned SVG string as raw markup rather than escaped text;
		// the two empty sets fill the wheel's remaining set-typed inputs.
		jteOutput.writeUnsafeContent(CamelotWheelSvg.render(
                CamelotWheelSvg.Mode.DISPLAY,
                stats.camelotCounts(),
                Set.of(),
                Set.of(),
                Messages.t("playlists.stats.keys")));
		jteOutput.writeContent("\n    </div>\n</div>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (PlaylistStats)params.get("stats"));
	}
}
