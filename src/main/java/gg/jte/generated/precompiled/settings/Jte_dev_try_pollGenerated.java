/*
 * Renders an htmx poll reply: the status for the snapshot first, then only the entries the page
 * has not yet shown. since is the count the client already has. Entries from since to the end are
 * wrapped in a div with hx-swap-oob beforeend:#dev-try-entries, so htmx appends them out of band
 * to the existing list.
 */
package gg.jte.generated.precompiled.settings;

public final class Jte_dev_try_pollGenerated {
	public static final String JTE_NAME = "settings/_dev_try_poll.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,6,6,7,7,9,9,10,10,11,11,13,13,14,0,0,2,3,4,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.lang.String pluginId, fr.zalritia.diggo.lib.web.DevTryJob.Snapshot snapshot, int since) {
		jteOutput.writeContent("\n");
		gg.jte.generated.precompiled.settings.Jte_dev_try_statusGenerated.render(jteOutput, jteHtmlInterceptor, pluginId, snapshot);
		jteOutput.writeContent("\n");
		// With since 2 and 5 entries, this renders indices 2, 3 and 4; when since equals the size,
		// the wrapper is omitted and only the status is sent.
		if (since < snapshot.entries().size()) {
			jteOutput.writeContent("\n<div hx-swap-oob=\"beforeend:#dev-try-entries\">\n  ");
			for (int i : java.util.stream.IntStream.range(since, snapshot.entries().size()).toArray()) {
				jteOutput.writeContent("\n  ");
				gg.jte.generated.precompiled.settings.Jte_dev_try_entryGenerated.render(jteOutput, jteHtmlInterceptor, pluginId, i, snapshot.entries().get(i));
				jteOutput.writeContent("\n  ");
			}
			jteOutput.writeContent("\n</div>\n");
		}
		jteOutput.writeContent("\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (java.lang.String)params.get("pluginId"), (fr.zalritia.diggo.lib.web.DevTryJob.Snapshot)params.get("snapshot"), (int)params.get("since"));
	}
}
