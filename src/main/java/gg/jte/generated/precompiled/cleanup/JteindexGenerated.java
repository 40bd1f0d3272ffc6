/*
 * Writes the cleanup page inside the shared layout. The body is the dashboard, given the sections,
 * counts, orphan toast and advice. After it come an inline script that defines a global messages
 * object and a deferred script loaded from /static. In renderMap, a missing totalTracks or
 * renamedCount throws on unboxing, while a missing section list or advice arrives as null. The
 * orphan count and toast default to 0 and an empty string.
 */
package gg.jte.generated.precompiled.cleanup;

public final class JteindexGenerated {
	public static final String JTE_NAME = "cleanup/index.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,0,0,0,0,0,0,12,12,12,13,19,22,22,22,26,26,26,27,0,0,5,6,7,8,9,10,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.List<fr.zalritia.diggo.lib.web.CleaningSection> cleaningSections, int totalTracks, int renamedCount, int orphansTrashedCount, String orphansTrashedToast, fr.zalritia.diggo.lib.web.CleanupAdviceView advice) {
		jteOutput.writeContent("\n");
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, fr.zalritia.diggo.lib.web.Messages.t("page.cleanup"), new gg.jte.html.HtmlContent() {
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n    ");
				gg.jte.generated.precompiled.cleanup.Jte_dashboardGenerated.render(jteOutput, jteHtmlInterceptor, cleaningSections, totalTracks, renamedCount, orphansTrashedCount, orphansTrashedToast, advice);
				jteOutput.writeContent("\n<script>\nwindow.DiggoLowBitrateDeezerMessages = {\n    clearedToast: ");
				jteOutput.setContext("script", null);
				// writeUnsafeContent skips output escaping, so whatever Messages.jsString returns
				// lands verbatim as the clearedToast value. Because this inline script runs before
				// the deferred script, the global is already defined when that script executes.
				jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.jsString(fr.zalritia.diggo.lib.web.Messages.t("cleanup.low_bitrate.cleared_ignores_toast")));
				jteOutput.writeContent("\n};\n</script>\n<script src=\"/static/low-bitrate-deezer.js\" defer></script>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		java.util.List<fr.zalritia.diggo.lib.web.CleaningSection> cleaningSections = (java.util.List<fr.zalritia.diggo.lib.web.CleaningSection>)params.get("cleaningSections");
		int totalTracks = (int)params.get("totalTracks");
		int renamedCount = (int)params.get("renamedCount");
		int orphansTrashedCount = (int)params.getOrDefault("orphansTrashedCount", 0);
		String orphansTrashedToast = (String)params.getOrDefault("orphansTrashedToast", "");
		fr.zalritia.diggo.lib.web.CleanupAdviceView advice = (fr.zalritia.diggo.lib.web.CleanupAdviceView)params.get("advice");
		render(jteOutput, jteHtmlInterceptor, cleaningSections, totalTracks, renamedCount, orphansTrashedCount, orphansTrashedToast, advice);
	}
}
