/*
 * Wraps a plugin's dev try results in one scroll-keeping container. The status block is rendered
 * first, then the entry list inside #dev-try-entries, and both get the same pluginId and snapshot.
 */
package gg.jte.generated.precompiled.settings;

import java.util.Map;

public final class Jte_dev_try_resultsGenerated {
	public static final String JTE_NAME = "settings/_dev_try_results.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,6,6,8,8,11,0,0,2,3,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, String pluginId, fr.zalritia.diggo.lib.web.DevTryJob.Snapshot snapshot) {
		jteOutput.writeContent("\n<div id=\"dev-try-results\" data-keep-scroll>\n  ");
		gg.jte.generated.precompiled.settings.Jte_dev_try_statusGenerated.render(jteOutput, jteHtmlInterceptor, pluginId, snapshot);
		jteOutput.writeContent("\n  <div id=\"dev-try-entries\">\n    ");
		gg.jte.generated.precompiled.settings.Jte_dev_try_entriesGenerated.render(jteOutput, jteHtmlInterceptor, pluginId, snapshot);
		jteOutput.writeContent("\n  </div>\n</div>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// Parameters are read by key and cast, so an absent key passes null and a value of another
		// type throws ClassCastException.
		render(jteOutput, jteHtmlInterceptor, (String)params.get("pluginId"), (fr.zalritia.diggo.lib.web.DevTryJob.Snapshot)params.get("snapshot"));
	}
}
