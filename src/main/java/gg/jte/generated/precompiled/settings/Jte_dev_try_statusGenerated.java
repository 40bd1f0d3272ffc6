/*
 * Renders the status block of a plugin's dev try job from one snapshot. While the state is
 * RUNNING, the div polls the results URL every second and swaps itself out. It also shows progress
 * and a stop form that posts to the cancel URL and replaces the same #dev-try-status element. In
 * any other state the div has no hx-get, so the swap that returns it ends the polling, and it may
 * then show a none notice, a stopped notice, or neither.
 */
package gg.jte.generated.precompiled.settings;

import java.util.Map;

public final class Jte_dev_try_statusGenerated {
	public static final String JTE_NAME = "settings/_dev_try_status.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,6,6,7,7,7,7,7,7,7,7,9,9,9,10,10,10,10,10,10,10,12,12,14,14,15,15,15,16,16,17,17,18,18,18,19,19,21,21,22,0,0,3,4,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, String pluginId, fr.zalritia.diggo.lib.web.DevTryJob.Snapshot snapshot) {
		jteOutput.writeContent("\n");
		if (snapshot.state() == fr.zalritia.diggo.lib.web.DevTryJob.State.RUNNING) {
			jteOutput.writeContent("\n<div id=\"dev-try-status\" hx-get=\"/settings/plugins/");
			jteOutput.setContext("div", "hx-get");
			jteOutput.writeUserContent(pluginId);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("/try/results?since=");
			jteOutput.setContext("div", "hx-get");
			// The since value is the current entry count, so 4 entries give ?since=4 and each poll
			// tells the server how many entries this page already has.
			jteOutput.writeUserContent(snapshot.entries().size());
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\" hx-trigger=\"every 1s\"\n     hx-swap=\"outerHTML\" hx-target=\"this\" hx-select=\"unset\" hx-disinherit=\"*\">\n  <p class=\"settings-hub-hint\">");
			jteOutput.setContext("p", null);
			// Message keys are built per plugin: pluginId foo reads
			// settings.plugins.foo.dev.running, formatted with done, total and current in that
			// order.
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.plugins." + pluginId + ".dev.running", snapshot.done(), snapshot.total(), snapshot.current()));
			jteOutput.writeContent("</p>\n  <form hx-post=\"/settings/plugins/");
			jteOutput.setContext("form", "hx-post");
			jteOutput.writeUserContent(pluginId);
			jteOutput.setContext("form", null);
			jteOutput.writeContent("/try/cancel\" hx-target=\"#dev-try-status\" hx-swap=\"outerHTML\" hx-select=\"unset\" hx-disinherit=\"*\"><button class=\"btn-secondary\" type=\"submit\">");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.plugins." + pluginId + ".dev.stop"));
			jteOutput.writeContent("</button></form>\n</div>\n");
		} else {
			jteOutput.writeContent("\n<div id=\"dev-try-status\">\n  ");
			// The empty-result notice needs all three conditions: DONE state, no entries and no
			// cancel. A cancelled run with no entries shows only the stopped notice below.
			if (snapshot.state() == fr.zalritia.diggo.lib.web.DevTryJob.State.DONE && snapshot.entries().isEmpty() && !snapshot.cancelled()) {
				jteOutput.writeContent("\n  <p class=\"settings-hub-hint\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.plugins." + pluginId + ".dev.none"));
				jteOutput.writeContent("</p>\n  ");
			}
			jteOutput.writeContent("\n  ");
			if (snapshot.cancelled()) {
				jteOutput.writeContent("\n  <p class=\"settings-hub-hint\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.plugins." + pluginId + ".dev.stopped"));
				jteOutput.writeContent("</p>\n  ");
			}
			jteOutput.writeContent("\n</div>\n");
		}
		jteOutput.writeContent("\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (String)params.get("pluginId"), (fr.zalritia.diggo.lib.web.DevTryJob.Snapshot)params.get("snapshot"));
	}
}
