/*
 * Renders the #alternatives-tail block below the alternatives matrix, and its shape depends on
 * whether the web lookup is still running. While the lookup runs, the div gets htmx attributes
 * that poll the tail URL every two seconds and replace the div with the response, and the body
 * stays empty. Once the lookup stops, those attributes are null and omitted. The body then lists
 * each seen-also group, with a link to the related track and its rows, and adds a restore button
 * when any alternatives are hidden. Editor mode adds a query flag to the request URLs and changes
 * the link markup.
 */
package gg.jte.generated.precompiled.tracks;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.WebAlternativesView;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.Map;

public final class Jte_alternatives_tailGenerated {
	public static final String JTE_NAME = "tracks/_alternatives_tail.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,8,8,10,10,10,10,10,10,10,10,10,11,11,11,11,11,11,11,11,11,12,12,12,12,12,12,12,12,12,13,13,13,13,13,13,13,13,13,14,14,14,14,14,14,14,14,14,15,15,16,16,19,19,20,20,20,20,20,20,20,20,20,20,20,20,20,20,20,20,21,21,22,22,22,22,22,22,22,23,23,26,26,27,27,28,28,31,31,32,32,33,33,33,33,33,33,33,33,33,33,33,34,34,35,35,37,0,0,4,5,6,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, WebAlternativesView web, int hiddenLocal, boolean editor) {
		jteOutput.writeContent("\n");
		
			// Query suffix that keeps editor mode on the tail and restore requests.
    String editorQuery = editor ? "?editor=1" : "";
    
	jteOutput.writeContent("\n<div class=\"alternatives-web-tail\" id=\"alternatives-tail\" data-keep-scroll\n    ");
	// Each htmx attribute value is null when the lookup is not running, and isAttributeRendered
	// then drops the attribute, so a finished tail that replaces this div carries no polling.
	String trailUrl = web.running() ? "/tracks/" + web.trackId() + "/alternatives/tail" + editorQuery : null;
	if (TemplateUtils.isAttributeRendered(trailUrl)) {
		jteOutput.writeContent(" hx-get=\"");
		// setContext tells the output which tag and attribute the next user value is written into,
		// so the value is escaped for that spot; the call with null returns to plain element
		// context.
		jteOutput.setContext("div", "hx-get");
		jteOutput.writeUserContent(trailUrl);
		jteOutput.setContext("div", null);
		jteOutput.writeContent("\"");
	}
	jteOutput.writeContent("\n    ");
	String trigger = web.running()
                    ? (editor ? "every 2s [window.DiggoTrackEditorVersions?.active()]" : "every 2s")
                    : null;
	if (TemplateUtils.isAttributeRendered(trigger)) {
		jteOutput.writeContent(" hx-trigger=\"");
		jteOutput.setContext("div", "hx-trigger");
		jteOutput.writeUserContent(trigger);
		jteOutput.setContext("div", null);
		jteOutput.writeContent("\"");
	}
	jteOutput.writeContent("\n    ");
	String target = web.running() ? "this" : null;
	if (TemplateUtils.isAttributeRendered(target)) {
		jteOutput.writeContent(" hx-target=\"");
		jteOutput.setContext("div", "hx-target");
		jteOutput.writeUserContent(target);
		jteOutput.setContext("div", null);
		jteOutput.writeContent("\"");
	}
	jteOutput.writeContent("\n    ");
	// outerHTML swaps the whole div for the response, and show:none keeps htmx from scrolling to
	// it.
	String swap = web.running() ? "outerHTML show:none" : null;
	if (TemplateUtils.isAttributeRendered(swap)) {
		jteOutput.writeContent(" hx-swap=\"");
		jteOutput.setContext("div", "hx-swap");
		jteOutput.writeUserContent(swap);
		jteOutput.setContext("div", null);
		jteOutput.writeContent("\"");
	}
	jteOutput.writeContent("\n    ");
	String select = web.running() ? "unset" : null;
	if (TemplateUtils.isAttributeRendered(select)) {
		jteOutput.writeContent(" hx-select=\"");
		jteOutput.setContext("div", "hx-select");
		jteOutput.writeUserContent(select);
		jteOutput.setContext("div", null);
		jteOutput.writeContent("\"");
	}
	jteOutput.writeContent(">\n    ");
	if (!web.running()) {
		jteOutput.writeContent("\n        ");
		// An empty seenAlso list writes nothing here, which leaves only the restore button if
		// anything is hidden.
		for (WebAlternativesView.SeenAlsoGroup group : web.seenAlso()) {
			jteOutput.writeContent("\n        <div class=\"alternatives-seen-also\">\n            <h5 class=\"alternatives-seen-heading\">\n                ");
			if (editor) {
				// The editor link opts out of htmx boosting and carries the related track id and
				// the versions tab in data-te-open-* attributes for page script to act on.
				jteOutput.writeContent("\n                <a href=\"/tracks/");
				jteOutput.setContext("a", "href");
				jteOutput.writeUserContent(group.relatedTrackId());
				jteOutput.setContext("a", null);
				jteOutput.writeContent("?tab=versions\" hx-boost=\"false\"");
				String relatedTrackAttr = group.relatedTrackId();
				if (TemplateUtils.isAttributeRendered(relatedTrackAttr)) {
					jteOutput.writeContent(" data-te-open-title=\"");
					jteOutput.setContext("a", "data-te-open-title");
					jteOutput.writeUserContent(relatedTrackAttr);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(" data-te-open-tab=\"versions\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(Messages.t("alternatives.seen_also", group.relatedTitle()));
				jteOutput.writeContent("</a>\n                ");
			} else {
				jteOutput.writeContent("\n                <a href=\"/tracks/");
				jteOutput.setContext("a", "href");
				jteOutput.writeUserContent(group.relatedTrackId());
				jteOutput.setContext("a", null);
				jteOutput.writeContent("?tab=versions\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(Messages.t("alternatives.seen_also", group.relatedTitle()));
				jteOutput.writeContent("</a>\n                ");
			}
			jteOutput.writeContent("\n            </h5>\n            <ul class=\"detail-alternatives\">\n                ");
			for (WebAlternativesView.Row row : group.rows()) {
				jteOutput.writeContent("\n                    ");
				Jte_web_alternative_rowGenerated.render(jteOutput, jteHtmlInterceptor, web, row, editor);
				jteOutput.writeContent("\n                ");
			}
			jteOutput.writeContent("\n            </ul>\n        </div>\n        ");
		}
		jteOutput.writeContent("\n        ");
		// The button appears when the local and web hidden counts add up to more than zero. For
		// example, 2 hidden local plus 1 hidden web gives a label built with 3, while 0 plus 0
		// writes no button.
		if ((hiddenLocal + web.hiddenCount()) > 0) {
			// The restore POST targets #track-alternatives, the outer div of the whole panel, so
			// the response replaces head, matrix and tail together, not just this tail.
			jteOutput.writeContent("\n        <button type=\"button\" class=\"alternatives-restore\" hx-post=\"/tracks/");
			jteOutput.setContext("button", "hx-post");
			jteOutput.writeUserContent(web.trackId());
			jteOutput.setContext("button", null);
			jteOutput.writeContent("/alternatives/restore");
			jteOutput.setContext("button", "hx-post");
			jteOutput.writeUserContent(editorQuery);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\" hx-target=\"#track-alternatives\" hx-swap=\"outerHTML show:none\" hx-select=\"unset\" data-keep-scroll>");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(Messages.t("alternatives.restore", hiddenLocal + web.hiddenCount()));
			jteOutput.writeContent("</button>\n        ");
		}
		jteOutput.writeContent("\n    ");
	}
	jteOutput.writeContent("\n</div>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// hiddenLocal defaults to 0 and editor to false; web has no default and is dereferenced
		// unconditionally.
		render(jteOutput, jteHtmlInterceptor, (WebAlternativesView)params.get("web"), (int)params.getOrDefault("hiddenLocal", 0), (boolean)params.getOrDefault("editor", false));
	}
}
