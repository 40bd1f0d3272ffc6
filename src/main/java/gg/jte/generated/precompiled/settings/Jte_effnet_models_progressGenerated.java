/*
 * Renders the progress block for the effnet models download, choosing its markup from the
 * snapshot's state. While RUNNING, it writes a div that htmx re-fetches every second from the
 * progress URL (with poll=1) and swaps in for itself via outerHTML, along with a progress bar, a
 * status line and a cancel form. FAILED shows an error built from the snapshot's message; every
 * other state writes an empty div. All branches keep the id effnet-models-progress. renderMap
 * casts "download" from the map and delegates to render.
 */
package gg.jte.generated.precompiled.settings;

import fr.zalritia.diggo.lib.web.EffnetModelsDownloadJob;
import fr.zalritia.diggo.lib.web.Messages;

import java.util.Map;

public final class Jte_effnet_models_progressGenerated {
	public static final String JTE_NAME = "settings/_effnet_models_progress.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,5,5,8,8,9,9,9,9,9,9,9,9,9,10,10,12,12,14,14,15,15,15,16,16,17,17,17,18,18,21,21,21,24,24,25,25,25,26,26,28,28,29,0,0,3,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, EffnetModelsDownloadJob.Snapshot download) {
		jteOutput.writeContent("\n");
		// The snapshot must be non-null, since state() is called on it directly; it may be called
		// twice when the state is not RUNNING.
		if (download.state() == EffnetModelsDownloadJob.State.RUNNING) {
			jteOutput.writeContent("\n<div id=\"effnet-models-progress\" class=\"effnet-progress\" hx-get=\"/settings/plugins/effnet/models/progress?poll=1\"\n     hx-trigger=\"every 1s\" hx-swap=\"outerHTML\" hx-target=\"this\" hx-select=\"unset\" hx-disinherit=\"*\">\n    ");
			// A negative percent means the progress is unknown, so the bar is written without a
			// value, which HTML shows as an indeterminate bar. A percent of 42 gives value="42".
			if (download.percent() >= 0) {
				jteOutput.writeContent("\n    <progress max=\"100\"");
				int __jte_attr_value_1 = download.percent();
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_attr_value_1)) {
					jteOutput.writeContent(" value=\"");
					jteOutput.setContext("progress", "value");
					jteOutput.writeUserContent(__jte_attr_value_1);
					jteOutput.setContext("progress", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("></progress>\n    ");
			} else {
				jteOutput.writeContent("\n    <progress max=\"100\"></progress>\n    ");
			}
			jteOutput.writeContent("\n    <span class=\"settings-hub-hint\">\n        ");
			// The same sign test picks the status text: with percent 42 the downloading message
			// gets 42 as its argument, while -1 uses downloading_unknown, which takes no argument.
			if (download.percent() >= 0) {
				jteOutput.writeContent("\n        ");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("settings.plugins.effnet.models.downloading", download.percent()));
				jteOutput.writeContent("\n        ");
			} else {
				jteOutput.writeContent("\n        ");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("settings.plugins.effnet.models.downloading_unknown"));
				jteOutput.writeContent("\n        ");
			}
			// hx-boost is false, so cancel is sent as an ordinary form POST with a full page load.
			jteOutput.writeContent("\n    </span>\n    <form method=\"post\" action=\"/settings/plugins/effnet/models/cancel\" hx-boost=\"false\">\n        <button class=\"btn-secondary\" type=\"submit\">");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(Messages.t("settings.plugins.effnet.models.cancel"));
			jteOutput.writeContent("</button>\n    </form>\n</div>\n");
		} else if (download.state() == EffnetModelsDownloadJob.State.FAILED) {
			jteOutput.writeContent("\n<div id=\"effnet-models-progress\" class=\"flash-error\">");
			jteOutput.setContext("div", null);
			jteOutput.writeUserContent(Messages.t("settings.plugins.effnet.models.failed", download.message()));
			jteOutput.writeContent("</div>\n");
		} else {
			// For any other state, an empty div with the same id is written.
			jteOutput.writeContent("\n<div id=\"effnet-models-progress\"></div>\n");
		}
		jteOutput.writeContent("\n");
	}
	/**
	 * A "download" value of the wrong type throws ClassCastException; a missing key passes null,
	 * which render then dereferences.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		fr.zalritia.diggo.lib.web.EffnetModelsDownloadJob.Snapshot download = (fr.zalritia.diggo.lib.web.EffnetModelsDownloadJob.Snapshot)params.get("download");
		render(jteOutput, jteHtmlInterceptor, download);
	}
}
