/*
 * Renders the cue-point tab of the track editor. It writes an intro note, then either a table of
 * cue rows or an empty note, depending on view.cues().hasCues(). Each row puts its position in
 * milliseconds on both the table row and its play button as data-te-cue-play, shows the label as
 * the button text, and fills the position, loop-end and comment columns. renderMap reads the view
 * from a parameter map and hands it to render.
 */
package gg.jte.generated.precompiled.tracks.editor;

import gg.jte.runtime.TemplateUtils;

import java.util.Map;

public final class Jte_cuesGenerated {
	public static final String JTE_NAME = "tracks/editor/_cues.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,6,6,6,7,7,11,11,11,12,12,12,13,13,13,14,14,14,18,18,19,19,19,19,19,19,19,19,19,20,20,20,20,20,20,20,20,20,20,20,20,20,20,20,20,20,20,20,20,20,20,20,20,21,21,21,22,22,22,22,22,23,23,23,25,25,28,28,29,29,29,30,30,31,0,0,4,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, fr.zalritia.diggo.lib.web.TrackEditorView view) {
		jteOutput.writeContent("\n<p class=\"te-note te-cues__intro\">");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("track_editor.cues.intro"));
		jteOutput.writeContent("</p>\n");
		// Only hasCues decides between the table and the empty note. If hasCues is true but rows
		// is empty, the result is a table with a header and no rows.
		if (view.cues().hasCues()) {
			jteOutput.writeContent("\n<table class=\"te-cues__table\">\n    <thead>\n        <tr>\n            <th scope=\"col\">");
			jteOutput.setContext("th", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("common.cue"));
			jteOutput.writeContent("</th>\n            <th scope=\"col\">");
			jteOutput.setContext("th", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("common.position"));
			jteOutput.writeContent("</th>\n            <th scope=\"col\">");
			jteOutput.setContext("th", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("track_editor.cues.loop_end"));
			jteOutput.writeContent("</th>\n            <th scope=\"col\">");
			jteOutput.setContext("th", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("common.comment"));
			jteOutput.writeContent("</th>\n        </tr>\n    </thead>\n    <tbody>\n        ");
			for (var r : view.cues().rows()) {
				jteOutput.writeContent("\n        <tr class=\"te-cue-row\"");
				// positionMs is read twice, once for the row here and once for the play button
				// below, and both get the same data-te-cue-play attribute.
				var jte0 = r.positionMs();
				if (TemplateUtils.isAttributeRendered(jte0)) {
					jteOutput.writeContent(" data-te-cue-play=\"");
					jteOutput.setContext("tr", "data-te-cue-play");
					jteOutput.writeUserContent(jte0);
					jteOutput.setContext("tr", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n            <td><span class=\"te-cue-swatch\" style=\"--cue-color:");
				// The colour is written in the span's style context as the value of the custom
				// property --cue-color. The swatch is aria-hidden, so only the button label names
				// the cue for assistive tools.
				jteOutput.setContext("span", "style");
				jteOutput.writeUserContent(r.color());
				jteOutput.setContext("span", null);
				jteOutput.writeContent("\" aria-hidden=\"true\"></span><button type=\"button\" class=\"te-cue-play\"");
				var jte1 = r.positionMs();
				if (TemplateUtils.isAttributeRendered(jte1)) {
					jteOutput.writeContent(" data-te-cue-play=\"");
					jteOutput.setContext("button", "data-te-cue-play");
					jteOutput.writeUserContent(jte1);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				var jte2 = fr.zalritia.diggo.lib.web.Messages.t("track_editor.cues.play_from");
				if (TemplateUtils.isAttributeRendered(jte2)) {
					jteOutput.writeContent(" title=\"");
					jteOutput.setContext("button", "title");
					jteOutput.writeUserContent(jte2);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(r.label());
				jteOutput.writeContent("</button></td>\n            <td class=\"te-cue-time\">");
				jteOutput.setContext("td", null);
				jteOutput.writeUserContent(r.positionText());
				jteOutput.writeContent("</td>\n            <td class=\"te-cue-time\">");
				// The loop-end cell is always written and filled only when loopEndText is
				// non-null, so every row keeps four cells that line up with the four headers.
				if (r.loopEndText() != null) {
					jteOutput.setContext("td", null);
					jteOutput.writeUserContent(r.loopEndText());
				}
				jteOutput.writeContent("</td>\n            <td>");
				jteOutput.setContext("td", null);
				// Unlike the loop end, the comment is written without a null check.
				jteOutput.writeUserContent(r.comment());
				jteOutput.writeContent("</td>\n        </tr>\n        ");
			}
			jteOutput.writeContent("\n    </tbody>\n</table>\n");
		} else {
			jteOutput.writeContent("\n<p class=\"te-note te-cues__empty\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("track_editor.cues.empty"));
			jteOutput.writeContent("</p>\n");
		}
		jteOutput.writeContent("\n");
	}
	/**
	 * A missing "view" passes null, and render then throws at its first call to view.cues().
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		fr.zalritia.diggo.lib.web.TrackEditorView view = (fr.zalritia.diggo.lib.web.TrackEditorView)params.get("view");
		render(jteOutput, jteHtmlInterceptor, view);
	}
}
