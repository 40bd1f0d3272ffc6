/*
 * Renders every entry of a snapshot in list order, handing each one, together with its zero-based
 * position and the plugin id, to the single-entry template.
 */
package gg.jte.generated.precompiled.settings;

public final class Jte_dev_try_entriesGenerated {
	public static final String JTE_NAME = "settings/_dev_try_entries.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,6,6,7,7,8,8,9,0,0,3,4,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.lang.String pluginId, fr.zalritia.diggo.lib.web.DevTryJob.Snapshot snapshot) {
		jteOutput.writeContent("\n");
		// The index is passed along with the entry because the entry template builds the element
		// id dev-try-<pluginId>-<index> from it; an empty entries list writes only the surrounding
		// newlines.
		for (int i : java.util.stream.IntStream.range(0, snapshot.entries().size()).toArray()) {
			jteOutput.writeContent("\n");
			gg.jte.generated.precompiled.settings.Jte_dev_try_entryGenerated.render(jteOutput, jteHtmlInterceptor, pluginId, i, snapshot.entries().get(i));
			jteOutput.writeContent("\n");
		}
		jteOutput.writeContent("\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (java.lang.String)params.get("pluginId"), (fr.zalritia.diggo.lib.web.DevTryJob.Snapshot)params.get("snapshot"));
	}
}
